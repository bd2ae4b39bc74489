/*
 * Tracks which TV the monitor screen watches and reports changes to one registered
 * PermissionListener. start stores the listener, picks a TV from DataCache.deviceList and
 * subscribes to RefreshDeviceEvent on the default EventBus; stop clears both. Each refresh event
 * either picks a first TV or compares the current one against the new list, turning the result
 * into unbind, rebind, denied, switch-off or emptied callbacks. Setting currentTv saves its sn
 * and, when the sn changes, fetches the manager nickname in the background.
 */
package com.selnolix.securityphone.main.monitor.permission

import com.selnolix.securityphone.NRtcApplication
import com.selnolix.securityphone.entity.event.RefreshDeviceEvent
import com.selnolix.securityphone.main.nrtc.model.MonitorTvEntity
import com.selnolix.securityphone.network.entity.TvEntity
import com.selnolix.securityphone.network.entity.TvManagerEntity
import com.selnolix.securityphone.network.response.DataResponse
import com.selnolix.securityphone.network.service.AccountService
import com.selnolix.securityphone.support.DataCache
import com.selnolix.securityphone.utils.KkLog
import com.selnolix.securityphone.utils.Util

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

object MonitorDeviceManager {

    var currentTv: MonitorTvEntity? = null
        /**
         * Assigning a TV with the same sn only saves it again, so list refreshes don't refetch the
         * manager; assigning null clears the nickname.
         */
        private set(value) {
            if (value != null) {
                Util.saveLastTv(value.tvInfo.sn, NRtcApplication.global)
                if (value.tvInfo.sn != currentTv?.tvInfo?.sn) {
                    getTvManager(value.tvInfo.sn)
                }
            }
            if (value == null) {
                currentTvManagerNickName = ""
            }
            // The field is written last, so the sn comparison above still sees the previous TV.
            field = value
        }

    private var currentTvManagerNickName: String = ""

    fun getCurrentTvManagerNickName() = currentTvManagerNickName

    fun setCurrentTvManagerNickName(nickName: String) {
        currentTvManagerNickName = nickName
    }

    private var permissionListener: PermissionListener? = null

    /**
     * Calling start again replaces the listener and reruns selection; the isRegistered check keeps
     * EventBus from rejecting a second registration.
     */
    fun start(listener: PermissionListener) {
        permissionListener = listener
        initCurrentTv()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    fun stop() {
        permissionListener = null
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * 监控入口获取当前电视，监听变回调当前电视
     */
    fun autoSetCurrentTv() {
        KkLog.d("kcq", "MonitorDeviceManager-autoSetCurrentTv-currentTv:${currentTv?.tvInfo?.sn}-listener:$permissionListener")
        currentTv?.run {
            // A TV that checkCurrentTv marked unbound stays current but is not handed to the
            // listener.
            if (!isUnbind) {
                permissionListener?.setMonitorTv(tvInfo)
            }
        }
    }

    /**
     * 设置当前电视
     */
    fun selectTv(tvEntity: TvEntity) {
        // A user choice reports changeMonitorTv, while initCurrentTv reports onDeviceFound and
        // setMonitorTv.
        currentTv = MonitorTvEntity(tvEntity)
        currentTv?.run {
            permissionListener?.changeMonitorTv(tvInfo)
        }
    }

    /**
     * 传入空时重新回调当前电视
     */
    fun setCurrentTv(tvEntity: TvEntity?) {
        // A non-null argument is ignored.
        if (tvEntity == null) {
            currentTv?.run {
                permissionListener?.setMonitorTv(tvInfo)
            }
        }
    }

    /**
     * 服务器电视列表更新后通知本地更新列表
     */
    @Subscribe
    fun onDeviceEvent(refreshEvent: RefreshDeviceEvent) {
        KkLog.d("kk", "MonitorDeviceManager-onDeviceEvent-")
        // The logout callback doesn't stop processing; the list check below still runs.
        if (!DataCache.isLogin) {
            permissionListener?.onUserLogout()
        }
        if (currentTv == null) {
            initCurrentTv()
        } else {
            checkCurrentTv()
        }
    }

    /**
     * 获取当前电视
     * 远程电视列表为空时获取不到，否则按已有/上次/默认顺序选择当前电视
     */
    private fun findCurrentTv(): TvEntity? {
        if (DataCache.deviceList.isEmpty()) {
            KkLog.d("kcq", "MonitorDeviceManager-getCurrentTv-list null")
            return null
        }
        // The list's own instance is returned, so the current TV picks up fresh fields such as
        // permissions.
        if (currentTv != null && DataCache.deviceList.contains(currentTv!!.tvInfo)) {
            val tvEntity = DataCache.deviceList.find { it == currentTv!!.tvInfo }
            KkLog.d("kcq", "MonitorDeviceManager-getCurrentTv-contain:$tvEntity")
            return tvEntity
        }
        // Example: current sn "A" is gone and saved sn "B" is listed, so "B" is chosen; if "B" is
        // missing too, the first entry wins.
        var lastTv = Util.loadLastTvSn(NRtcApplication.global)
        KkLog.d("kcq", "MonitorDeviceManager-getCurrentTv-lastTv:$lastTv")
        if (lastTv != null) {
            val tvEntity = DataCache.deviceList.find { it.sn == lastTv }
            if (tvEntity != null) {
                return tvEntity
            }
        }
        return DataCache.deviceList[0]
    }

    /**
     * 初始化时获取监控电视，成功后回调
     */
    private fun initCurrentTv() {
        KkLog.d("kcq", "MonitorDeviceManager-initCurrentTv-currentTv:$currentTv")
        // An empty list leaves currentTv unchanged and sends no callback.
        findCurrentTv()?.let {
            KkLog.d("kcq", "MonitorDeviceManager-initCurrentTv-it:$it")
            currentTv = MonitorTvEntity(it)
            permissionListener?.onDeviceFound(it)
            permissionListener?.setMonitorTv(it)
        }
    }

    /**
     * 刷新电视列表时更新当前电视
     * 电视变更为本地同步，状态变更回调
     */
    private fun checkCurrentTv() {
        if (!DataCache.deviceList.isNullOrEmpty()) {
            currentTv?.run {
                val tvEntity = DataCache.deviceList.find { tvInfo.sn == it.sn }
                if (tvEntity != null) {
                    refreshCurrentTv(tvEntity)
                } else {
                    // The TV stays current with isUnbind set, so a later list that contains it
                    // again leads to onUserRebind.
                    isUnbind = true
                    permissionListener?.onUserUnbind()
                }
            }
        } else {
            KkLog.d("kcq", "MonitorDeviceManager-checkCurrentTv-列表空")
            // The toast callback fires only when a TV was known before; onDeviceEmptied follows
            // either way.
            if (currentTv != null) {
                permissionListener?.onUserUnbindToast()
            }
            currentTv = null
            permissionListener?.onDeviceEmptied()
        }
    }

    /**
     * 根据变更通知回调处理
     * curTv 原来的当前电视，用于判断是否从解绑到绑定变化
     */
    private fun refreshCurrentTv(tvEntity: TvEntity) {
        // The old entity is held so its unbound flag can still be read after currentTv is
        // replaced.
        val curTv = currentTv
        currentTv = MonitorTvEntity(tvEntity)
        // At most one callback fires, in this order of priority: rebind, denied, switched off.
        // Example: an unbound TV that comes back not permitted reports only onUserRebind.
        if (curTv?.isUnbind == true) {
            currentTv?.isUnbind = false
            permissionListener?.onUserRebind()
        } else if (!tvEntity.isPermitted) {
            permissionListener?.onUserDenied()
        } else if (!tvEntity.isTvOpenPermission) {
            permissionListener?.onTvSwitchOff()
        }
    }

    /**
     * 获取电视管理员信息
     */
    private fun getTvManager(sn: String) {
        // Clearing first keeps the previous TV's manager name from showing while the request is
        // pending; on error it stays empty.
        currentTvManagerNickName = ""
        AccountService.getTvManagerInfo(sn).subscribe(object :
            Observer<DataResponse<List<TvManagerEntity>>> {
            override fun onComplete() {
            }

            override fun onSubscribe(d: Disposable) {
            }

            override fun onNext(t: DataResponse<List<TvManagerEntity>>) {
                // A late answer for a TV that is no longer current is dropped.
                if ("0" == t.resultInfo.code && sn == currentTv?.tvInfo?.sn) {
                    // Only the first manager in the list is used; a TV without one has none.
                    val tvManager: TvManagerEntity? = t.data?.firstOrNull()
                    KkLog.d("kcq", "MonitorDeviceManager-onNext-tvManager:${tvManager?.nickName}")
                    setCurrentTvManagerNickName(tvManager?.nickName ?: "")
                }
            }

            override fun onError(e: Throwable) {
                KkLog.d("kcq", "MonitorDeviceManager-onError-${e.message}")
            }
        })
    }
}
