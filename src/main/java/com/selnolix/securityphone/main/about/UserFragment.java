/*
 * Builds the user page: profile header, bound-device list, add-device button, and rows for
 * privacy, version and logout. Screen state follows the login flag in DataCache.
 * initAccordingToLogin rebuilds it on start, when the fragment is shown again, after a successful
 * login and on each RefreshDeviceEvent. The device list comes from DataCache when that is filled;
 * otherwise the presenter fetches it, and onGetBoundTvDevice writes the result back into the
 * cache. EventBus registration lasts from onResume to onPause, and device row taps go to an
 * optional outside listener.
 */
package com.selnolix.securityphone.main.about;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selnolix.securityphone.R;
import com.selnolix.securityphone.base.BaseActivity;
import com.selnolix.securityphone.base.BaseFragment;
import com.selnolix.securityphone.entity.event.RefreshDeviceEvent;
import com.selnolix.securityphone.login.LoginActivity;
import com.selnolix.securityphone.main.PrivacyActivity;
import com.selnolix.securityphone.main.about.modifyuserinfo.ModifyUserInfoActivity;
import com.selnolix.securityphone.main.about.version.VersionActivity;
import com.selnolix.securityphone.main.device.DeviceAdapter;
import com.selnolix.securityphone.main.device.DevicePresenter;
import com.selnolix.securityphone.main.device.DeviceView;
import com.selnolix.securityphone.main.device.newScan.NewScanActivity;
import com.selnolix.securityphone.network.entity.TvEntity;
import com.selnolix.securityphone.network.entity.TvManagerEntity;
import com.selnolix.securityphone.support.DataCache;
import com.selnolix.securityphone.support.ImageLoader;
import com.selnolix.securityphone.support.UserPreference;
import com.selnolix.securityphone.utils.ResourceUtil;
import com.selnolix.securityphone.utils.UMEventStatistics;
import com.selnolix.securityphone.widget.dialog.CommonDialog;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class UserFragment extends BaseFragment implements DeviceView, View.OnClickListener {
    private DeviceAdapter adapter;
    private ImageView ivHead;
    private RecyclerView rvDevice;
    private Button btnLogin;
    private LinearLayout itemVersion;
    private LinearLayout itemPrivacy;
    private LinearLayout itemLoginOut;
    private TextView tvUserNickName;
    private TextView tvUserTelNum;
    private TextView btnAddDevice;
    private ConstraintLayout itemUserHead;
    private UserPresenter userPresenter;
    /**
     * Created with the field, receiving this fragment as its view and the fragment's lifecycle;
     * results come back through the DeviceView callbacks below.
     */
    private DevicePresenter presenter = new DevicePresenter.Impl(this, getLifecycle());

    private static final String TAG = "UserFragment";

    /**
     * Optional; when null, device row taps are ignored.
     */
    private OnItemClickListener onItemClickListener;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user, container, false);
    }

    /**
     * Only finds views and wires listeners; contents are filled later by initAccordingToLogin from
     * onStart, so nothing here depends on login state.
     */
    @Override
    protected void onContentViewCreated(View view, Bundle savedInstanceState) {
        adapter = new DeviceAdapter(view.getContext(), true);
        ivHead = view.findViewById(R.id.iv_head);
        rvDevice = view.findViewById(R.id.rv_device);
        btnLogin = view.findViewById(R.id.btn_login);
        itemPrivacy = view.findViewById(R.id.item_user_privacy);
        itemVersion = view.findViewById(R.id.item_user_version);
        tvUserNickName = view.findViewById(R.id.tv_user_nick_name);
        tvUserTelNum = view.findViewById(R.id.tv_user_telnum);
        itemUserHead = view.findViewById(R.id.item_user_head);
        itemLoginOut = view.findViewById(R.id.item_user_login_out);
        btnAddDevice = view.findViewById(R.id.btn_add_device);
        btnLogin.setOnClickListener(this);
        itemPrivacy.setOnClickListener(this);
        itemVersion.setOnClickListener(this);
        itemUserHead.setOnClickListener(this);
        itemLoginOut.setOnClickListener(this);

        rvDevice.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        rvDevice.setAdapter(adapter);
        initListener();
    }

    /**
     * Called from several places, so it sets each affected view for both login states instead of
     * relying on earlier state. Logged in, it fills the device list, name, phone number and round
     * avatar, with the default head on load error. Logged out, it shows login prompts, hides the
     * list and shows the default head.
     */
    private void initAccordingToLogin() {
        if (DataCache.INSTANCE.isLogin()) {
            btnLogin.setVisibility(View.GONE);
            itemLoginOut.setVisibility(View.VISIBLE);
            initRvDevice();
            tvUserNickName.setText(UserPreference.INSTANCE.getNickName());
            Log.d(TAG, "initAccordingToLogin nickName:" + UserPreference.INSTANCE.getNickName());
            tvUserTelNum.setText(UserPreference.INSTANCE.getUserName());

            ImageLoader.Companion.get(getContext())
                    .setCircle(true)
                    .setErrorRes(R.mipmap.src_user_head)
                    .load(ivHead
                            ,UserPreference.INSTANCE.getUserAvatar()
                            , 2);

            Log.d("homekonkaimage", "url:" + UserPreference.INSTANCE.getUserAvatar());
        } else {
            btnLogin.setVisibility(View.VISIBLE);
            itemLoginOut.setVisibility(View.GONE);
            tvUserNickName.setText(R.string.login);
            tvUserTelNum.setText(R.string.login_please);
            btnAddDevice.setText(ResourceUtil.INSTANCE.getString(R.string.scan_to_bind));
            rvDevice.setVisibility(View.GONE);
            ImageLoader.Companion.get(getContext())
                    .setCircle(true)
                    .load(ivHead,R.mipmap.src_user_head)
                    ;
        }
    }

    /**
     * An empty cache triggers a fetch and shows the empty state for now; when the presenter
     * answers, onGetBoundTvDevice makes the same visibility choice with the fresh list. A filled
     * cache is shown directly, so no fetch happens while the cache holds entries.
     */
    private void initRvDevice() {
        if (DataCache.INSTANCE.getDeviceList().isEmpty()) {
            presenter.getBoundDeviceList(false);
            btnAddDevice.setText(ResourceUtil.INSTANCE.getString(R.string.scan_to_bind));
            rvDevice.setVisibility(View.GONE);
        } else {
            adapter.setData(DataCache.INSTANCE.getDeviceList());
            btnAddDevice.setText(ResourceUtil.INSTANCE.getString(R.string.add_tv));
            rvDevice.setVisibility(View.VISIBLE);
        }
    }

    private void initListener() {
        adapter.setOnItemClickListener(position -> {
            // A null entity for the tapped position is dropped before reaching the listener.
            TvEntity entity = adapter.getData(position);
            if (entity == null) {
                return;
            }
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(entity);
            }
        });

        btnAddDevice.setOnClickListener(v -> {
            // Logged-out users are sent to login first; on RESULT_OK the device list is fetched,
            // and the rows update through onGetBoundTvDevice. The cast requires the context to be
            // a BaseActivity.
            if (!DataCache.INSTANCE.isLogin() && getContext() != null) {
                ((BaseActivity)getContext()).
                        startActivityForResult(LoginActivity.class, null, (code) -> {
                    if (code == Activity.RESULT_OK) {
                        presenter.getBoundDeviceList(true);
                    }

                    return null;

                });
            } else {
                // Reached when logged in or when there is no context; opens the scanner and passes
                // a callback that shows a toast about the camera permission.
                NewScanActivity.Companion.startNewScanActivity(getActivity(),
                        () -> {
                            toast("未获得使用摄像头权限，将会导致系统某些功能无法运行，请在 设置-应用-权限 中授予");
                            return null;
                        },
                        true);
            }
        });
    }

    @Override
    public void onGetBoundTvDevice(List<TvEntity> deviceList, boolean isOnline) {
        // Clears and refills the cached list in place rather than replacing it, so every holder of
        // that list object sees the new devices. Example: a cache of 3 and a result of 2 give a
        // cache of 2, the add_tv text and a visible list; a result of 0 gives scan_to_bind and a
        // hidden list.
        DataCache.INSTANCE.getDeviceList().clear();
        DataCache.INSTANCE.getDeviceList().addAll(deviceList);
        adapter.setData(DataCache.INSTANCE.getDeviceList());

        if (deviceList.isEmpty()) {
            btnAddDevice.setText(ResourceUtil.INSTANCE.getString(R.string.scan_to_bind));
            rvDevice.setVisibility(View.GONE);
        } else {
            btnAddDevice.setText(ResourceUtil.INSTANCE.getString(R.string.add_tv));
            rvDevice.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onGetBoundTvDeviceError(String errorMessage, Throwable e) {
        // Shows the message only when present; the current rows and cache stay as they were.
        if (errorMessage != null) {
            toast(errorMessage);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    private void onItemUserHeadClick() {
        if (DataCache.INSTANCE.isLogin()) {
            startActivity(new Intent(getContext(), ModifyUserInfoActivity.class));
        }else {
            enterLogin();
        }
    }

    private void enterLogin() {
        ((BaseActivity)getActivity()).startActivityForResult(new Intent(getContext(),LoginActivity.class), new Function1<Integer, Unit>() {
            @Override
            public Unit invoke(Integer code) {
                if (code == Activity.RESULT_OK) {
                    initAccordingToLogin();
                }
                return null;
            }
        });
    }
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_login: {
                enterLogin();
                break;
            }
            case R.id.item_user_privacy: {
                startActivity(new Intent(getContext(), PrivacyActivity.class));
                break;
            }
            case R.id.item_user_version: {
                startActivity(new Intent(getContext(), VersionActivity.class));
                break;
            }
            case R.id.item_user_head: {
                onItemUserHeadClick();
                break;
            }
            case R.id.item_user_login_out: {
                onLoginOutClick();
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause; EventBus throws when an already registered
        // subscriber registers again, so the two must stay balanced.
        EventBus.getDefault().register(this);
    }

    @Subscribe
    public void onRefreshEvent(RefreshDeviceEvent event) {
        initAccordingToLogin();
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    public static UserFragment newInstance() {
        return new UserFragment();
    }

    private void onLoginOutClick() {
        new CommonDialog(getContext())
                .setTitle(getString(R.string.login_out))
                .setMessage(getString(R.string.logout_notify))
                .setPositiveClickListener(dialog -> {
                    UMEventStatistics.event(getContext(), "logout");

                    dialog.dismiss();
                    // Order matters: the cache is logged out before initAccordingToLogin reads
                    // isLogin, so the screen switches to the logged-out state. The event then
                    // tells other subscribers, and this fragment too while it is registered.
                    DataCache.INSTANCE.logout();
                    initAccordingToLogin();
                    EventBus.getDefault().post(new RefreshDeviceEvent());

                    return null;
                })
                .setNegativeClickListener(dialog -> {
                    dialog.dismiss();
                    return null;
                })
                .show();
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onUserFragmentStart");
        super.onStart();
        // Runs on each start so login or profile changes made in other activities appear on
        // return.
        initAccordingToLogin();
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Refreshes only when becoming visible; being hidden needs no update.
        if (!hidden) {
            initAccordingToLogin();
        }
    }


    @Override
    public void onGetTvManager(@Nullable TvManagerEntity entity, String errorMessage) {

    }

    public interface OnItemClickListener {
        void onItemClick(TvEntity entity);
    }
}
