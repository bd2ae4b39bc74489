/*
 * Fetches two kinds of TV information through AccountService and passes the results to a
 * MonitorViewOld. checkTvSwitch reports whether access to the given TV is permitted. getAdminInfo
 * reports the TV's first manager as a single string. Each call subscribes a DataHttpObserver built
 * with this presenter, and the view is looked up with getView only when a reply arrives.
 */
package com.selnolix.securityphone.main.monitor;

import android.util.Log;

import androidx.lifecycle.Lifecycle;

import com.selnolix.securityphone.base.IPresenter;
import com.selnolix.securityphone.network.entity.TvAuthInfoEntity;
import com.selnolix.securityphone.network.entity.TvManagerEntity;
import com.selnolix.securityphone.network.service.AccountService;
import com.selnolix.securityphone.support.DataHttpObserver;

import java.util.List;

public interface MonitorPresenterOld  extends IPresenter<MonitorViewOld> {
    class MonitorPresenterOldImpl extends BasePresenter<MonitorViewOld> implements MonitorPresenterOld{
        private static final String TAG = "kcq";

        public MonitorPresenterOldImpl(MonitorViewOld monitorViewOld, Lifecycle lifecycle) {
            super(monitorViewOld, lifecycle);
        }

        @Override
        public void checkTvSwitch(String tvId) {
            // A failed request is only logged, so checkResult is not called and the view keeps its
            // previous state.
            AccountService.INSTANCE.getTvAuthInfo(tvId).subscribe(new DataHttpObserver<TvAuthInfoEntity>(this) {
                @Override
                public void onRequestSuccess(TvAuthInfoEntity entity) {
                    Log.d(TAG, "onRequestSuccess: "+entity.isPermitted());
                    getView().checkResult(entity.isPermitted());
                }

                @Override
                public void onRequestError(String code, String message, Throwable e) {
                    Log.d(TAG, "onRequestError: "+e.getMessage());
                }
            });
        }

        @Override
        public void getAdminInfo(String tvId) {
            AccountService.INSTANCE.getTvManagerInfo(tvId).subscribe(new DataHttpObserver<List<TvManagerEntity>>(this) {
                @Override
                public void onRequestSuccess(List<TvManagerEntity> managerEntityList) {
                    // Only the first manager is shown, as "nickname username"; a TV without a
                    // manager shows none.
                    getView().gotTvAdminInfo(managerEntityList.isEmpty() ? "" : managerEntityList.get(0).getNickName()+" "+managerEntityList.get(0).getUserName());
                }

                // Errors are ignored; gotTvAdminInfo is called only on success, so the view keeps
                // its last text.
                @Override
                public void onRequestError(String code, String message, Throwable e) {

                }
            });
        }
    }

    /**
     * The TV id goes to the server unchanged; the answer arrives later through checkResult.
     */
    void checkTvSwitch(String tvId);

    void getAdminInfo(String tvId);
}
