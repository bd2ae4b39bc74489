/*
 * View contract adding a single start callback, onFragmentStart, to IView.
 */
package com.selnolix.securityphone.main.about;

import com.selnolix.securityphone.base.IView;

public interface UserView extends IView {
    void onFragmentStart();
}
