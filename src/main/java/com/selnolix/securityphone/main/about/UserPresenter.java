package com.selnolix.securityphone.main.about;

import com.selnolix.securityphone.base.IPresenter;

/**
 * Presenter contract of the "me" tab.
 */
public interface UserPresenter extends IPresenter<UserView> {
}
