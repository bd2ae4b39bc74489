/*
 * View callbacks for the TV permission check and the TV manager lookup.
 */
package com.selnolix.securityphone.main.monitor;

import com.selnolix.securityphone.base.IView;

public interface MonitorViewOld extends IView {
    void checkResult(boolean permitted);
    void gotTvAdminInfo(String adminInfo);
}
