/*
 * View callback the presenter calls once a nickname update succeeds.
 */
package com.selnolix.securityphone.main.about.modifyuserinfo;

import com.selnolix.securityphone.base.IView;

public interface ModifyView extends IView {
    void updateSuccess();
}
