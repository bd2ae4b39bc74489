package com.selnolix.securityphone.main.monitor

import com.selnolix.securityphone.R
import com.selnolix.securityphone.utils.KkLog
import com.selnolix.securityphone.utils.ResourceUtil
import com.selnolix.securityphone.utils.Util
import com.selnolix.securityphone.widget.dialog.CommonDialog

/**
 * Result handler for the communicate permission request; the flag is true only when every
 * requested permission was granted.
 */
internal class CommunicatePermissionCallback(
    private val fragment: MonitorFragment
) : (Boolean) -> Unit {

    override fun invoke(allGranted: Boolean) {
        KkLog.d("kcq", "MonitorFragment-onCommunicateClick-checkPermission:" + allGranted)
        if (allGranted) {
            val reminderConfirmed =
                Util.loadsharedboolean(Util.IS_FIRST_COMCNT, fragment.context!!, false)
            // The reminder dialog is shown until the user confirms it once
            if (!reminderConfirmed) {
                fragment.comcntDialog = CommonDialog(fragment.context!!)
                fragment.comcntDialog!!.setNegativeText(ResourceUtil.getString(R.string.use_comcnt))
                    .setPositiveText(ResourceUtil.getString(R.string.back))
                    .setTitle(ResourceUtil.getString(R.string.comcnt_remind))
                    .setMessage(ResourceUtil.getString(R.string.msg_comcnt))
                    .setPositiveClickListener {
                        it.dismiss()
                    }
                    .setNegativeClickListener {
                        // Re-reads the fragment context at click time, because the dialog can
                        // outlive the moment it was built.
                        // Saving the flag before starting the call means this reminder is never
                        // shown again after one confirmation.
                        Util.saveshareddata(Util.IS_FIRST_COMCNT, true, fragment.context!!)
                        it.dismiss()
                        // The call starts only from the confirm button; the back button just
                        // dismisses.
                        fragment.monitorPresenter.callFun()
                    }
                    .show()
            } else {
                // The reminder was already confirmed, so the call starts at once.
                fragment.monitorPresenter.callFun()
            }
        } else {
            // On a refused permission no call is attempted, only a toast.
            fragment.toast(ResourceUtil.getString(R.string.permission_record_audio))
        }
    }
}
