/*
 * Sends a new nickname, paired with the openId held in UserPreference, to AccountService and
 * reports the result to its ModifyView. The interface declares the one call the activity makes.
 * The nested implementation builds the request, sends success to updateSuccess and shows any
 * failure message as a toast.
 */
package com.selnolix.securityphone.main.about.modifyuserinfo;

import android.util.Log;

import androidx.lifecycle.Lifecycle;

import com.selnolix.securityphone.base.IPresenter;
import com.selnolix.securityphone.network.response.ApiResponse;
import com.selnolix.securityphone.network.service.AccountService;
import com.selnolix.securityphone.support.ApiHttpObserver;
import com.selnolix.securityphone.support.UserPreference;

public interface ModifyPresenter extends IPresenter<ModifyView> {
    class ModifyPresenterImpl extends BasePresenter<ModifyView> implements ModifyPresenter {
        private static final String TAG = "ModifyPresenter";

        /**
         * Kept alongside the view handed to BasePresenter so the observer callbacks can reach it
         * directly.
         */
        private ModifyView modifyView ;

        protected ModifyPresenterImpl(ModifyView modifyView, Lifecycle lifecycle) {
            super(modifyView, lifecycle);
            this.modifyView = modifyView ;
        }

        @Override
        public void modifyUserNickName(String nickName) {
            // An error is logged and its message, if any, shown to the user. The local copy of the
            // name is saved by the activity in updateSuccess, not here.
            AccountService.INSTANCE.updateUserInfo(UserPreference.INSTANCE.getOpenId(),nickName).subscribe(new ApiHttpObserver<ApiResponse>(this) {
                @Override
                public void onRequestError(String code, String message, Throwable e) {
                    Log.d(TAG,"onRequestError code:"+code+",message:"+message);
                    if (message != null) {
                        modifyView.toast(message);
                    }
                }

                @Override
                public void onRequestSuccess() {
                    modifyView.updateSuccess();
                }
            });
        }
    }

    /**
     * Called with text the activity has already checked; this method does no validation of its
     * own.
     */
    void modifyUserNickName(String nickName);
}
