/*
 * Manages one device, identified by a serial string: it lists the accounts bound to it, lets an
 * admin switch each account's permission or unbind it, sets the device password, and unbinds the
 * current user. The intent extras read in initData decide the mode. Admins get the user list and
 * password loaded, and non-admins have those rows hidden. User actions become presenter requests,
 * and the results come back through the DeviceManageView callbacks this activity implements, which
 * update the adapter and views. The adapter's isEditing flag is shared by the long press, the edit
 * button and updateItemState.
 */
package com.selnolix.securityphone.main.about.device_manage

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selnolix.securityphone.R
import com.selnolix.securityphone.base.BaseActivity
import com.selnolix.securityphone.network.entity.UserEntity
import com.selnolix.securityphone.support.UserPreference
import com.selnolix.securityphone.utils.EncryptUtil
import com.selnolix.securityphone.utils.ResourceUtil
import com.selnolix.securityphone.utils.UMEventStatistics
import com.selnolix.securityphone.widget.TitleBar
import com.selnolix.securityphone.widget.dialog.CommonDialog
import kotlinx.coroutines.launch

class DeviceManageActivity : BaseActivity(), DeviceManageView {

    companion object {
        private const val SN = "sn"
        private const val NAME = "name"
        private const val IS_ADMIN = "is-admin"
        private const val IS_PERMITTED = "is-permitted"
        /**
         * Packs the four extras that initData reads back; if a string is missing it becomes empty,
         * and a missing flag defaults to false.
         */
        fun getIntent(context: Context, sn: String, name: String, isAdmin: Boolean, isPermitted: Boolean): Intent {
            return Intent(context, DeviceManageActivity::class.java)
                .putExtra(SN, sn)
                .putExtra(NAME, name)
                .putExtra(IS_ADMIN, isAdmin)
                .putExtra(IS_PERMITTED, isPermitted)
        }
    }

    /**
     * Built in a field initializer with this activity as the view and its lifecycle, so it exists
     * before onCreate runs.
     */
    private val presenter: DeviceManagePresenter = DeviceManagePresenter.Impl(this, lifecycle)

    private val titleBar by lazy { findViewById<TitleBar>(R.id.title_bar) }
    private val rvUser by lazy { findViewById<RecyclerView>(R.id.rv_user) }
    private val itemSetPassword by lazy { findViewById<ConstraintLayout>(R.id.item_set_tv_password) }
    private val tvPassword by lazy { findViewById<TextView>(R.id.tv_password) }
    private val tvSetPassword by lazy { findViewById<TextView>(R.id.tv_set_password) }
    private val btnUnbindTv by lazy { findViewById<Button>(R.id.item_unbind_tv) }
    private val layoutRvTitle by lazy { findViewById<LinearLayout>(R.id.layout_rv_title) }
    private val btnEdit by lazy { findViewById<TextView>(R.id.btn_edit) }

    private val adapter by lazy { BoundUserAdapter(this) }

    private var isAdmin = false
    private var isPermitted = false
    /**
     * Assigned in initData before any listener can fire; reading them earlier would throw.
     */
    private lateinit var sn: String
    private lateinit var name: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_manage)

        // initData must come first because it attaches the adapter to rvUser before initListener
        // wires the adapter callbacks.
        initData()
        initListener()
    }

    private fun initData() {
        sn = intent.getStringExtra(SN) ?: ""
        name = intent.getStringExtra(NAME) ?: ""
        isAdmin = intent.getBooleanExtra(IS_ADMIN, false)
        isPermitted = intent.getBooleanExtra(IS_PERMITTED, false)
        titleBar.setTitle(name)

        if (isAdmin) {
            rvUser.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
            rvUser.adapter = adapter
            // Only admins request the bound users and user info; the answers arrive through the
            // view callbacks such as onGetBoundUser and onGetPassword.
            presenter.getBoundUser(sn)
            presenter.getUserInfo(sn, isAdmin)
        } else {
            // Hides the password row, the user list and its title for non-admins; takeIf sets
            // isGone only when the view is currently visible.
            itemSetPassword.isVisible.takeIf { it }?.apply { itemSetPassword.isGone = true }
            rvUser.isVisible.takeIf { it }?.apply { rvUser.isGone = true }
            layoutRvTitle.isVisible.takeIf { it }?.apply { layoutRvTitle.isGone = true }
        }
    }

    private fun initListener() {
        // Reads adapter.isEditing after a long press so the button label and the disabled rows
        // match the adapter's state, as the edit button does.
        adapter.onLongClickListener = {
            btnEdit.text = ResourceUtil.getString(if (adapter.isEditing) R.string.complete else R.string.edit)
            updateItemState()
        }

        // Passes the row position so the success or failure callback can update that same row; the
        // loading dialog stays up until one of them dismisses it.
        adapter.onSwitchClickListener = { pos, isPermitted ->
            presenter.updateAccountAuthority(sn, adapter.data[pos].userId, isPermitted, pos)
            showLoading(ResourceUtil.getString(R.string.requesting), true)
        }

        // In the message template, "yy" is replaced by the account's nickname and "xxx" by the
        // device name.
        adapter.onDeleteClickListener = { pos ->
            val entity = adapter.data[pos]
            val message = ResourceUtil
                .getString(R.string.unbind_message_account)
                .replace("yy", entity.nickName)
                .replace("xxx", name)
            unbind(sn, entity.isAdmin, entity.userId, message)
        }

        btnEdit.setOnClickListener {
            adapter.isEditing = !adapter.isEditing
            btnEdit.text = ResourceUtil.getString(if (adapter.isEditing) R.string.complete else R.string.edit)
            updateItemState()
        }

        btnUnbindTv.setOnClickListener {
            val resId = if (isAdmin) R.string.unbind_message_manager else R.string.unbind_message
            val message = ResourceUtil.getString(resId).replace("xxx", name)
            // Unbinding yourself sends UserPreference.openId as the user id; onUnbindUserSuccess
            // recognises that id and closes the screen.
            unbind(sn, isAdmin, UserPreference.openId, message)
        }

        itemSetPassword.setOnClickListener {
            val intent = SetPasswordActivity.getIntent(this, name, sn, tvPassword.text.toString())
            // Only RESULT_OK updates the shown password; any other result leaves it unchanged.
            startActivityForResult(intent, { resultCode, data ->
                when (resultCode) {
                    RESULT_OK -> {
                        val password = data.getStringExtra(SetPasswordActivity.PASSWORD) ?: ""
                        tvPassword.text = password
                    }
                }
            })
        }
    }

    override fun onUpdatePasswordSuccess(password: String) {
        tvPassword.text = password
        finish()
    }

    private fun unbind(sn: String, isAdmin: Boolean, userId: Int, message: String) {
        CommonDialog(btnUnbindTv.context)
            .setTitle(ResourceUtil.getString(R.string.unbind_title))
            .setMessage(message)
            .setPositiveClickListener {
                it.dismiss()
                // The dialog closes before the request starts, and the loading indicator stays
                // until a result callback dismisses it.
                presenter.unbindUser(sn, isAdmin, userId)
                showLoading(ResourceUtil.getString(R.string.unbinding))
            }
            .show()
    }

    override fun onGetBoundUser(userList: List<UserEntity>) {
        // Runs the list update through the activity's coroutine launch; the list is cleared and
        // refilled, never merged.
        launch {
            adapter.data.clear()
            // An admin does not list their own account
            adapter.data.addAll(userList.mapNotNull {
                if (isAdmin && it.userId == UserPreference.openId)
                    null
                else
                    it
            })
            adapter.notifyDataSetChanged()
            // Shows the title row only when at least one other account remains; for example, an
            // admin who is the only bound user gets an empty list and a hidden title.
            if (layoutRvTitle.isVisible != adapter.data.isNotEmpty()) {
                layoutRvTitle.isVisible = adapter.data.isNotEmpty()
            }
        }
    }

    override fun onUnbindUserSuccess(userId: Int) {
        dismissLoadingDialog()
        // Another user's id means the unbind succeeded and the list is reloaded. Your own id means
        // this device is gone, so RESULT_OK is returned and the screen closes.
        if (userId != UserPreference.openId) {
            UMEventStatistics.event(this, "unbind_user")
            toast(ResourceUtil.getString(R.string.unbind_success))
            presenter.getBoundUser(sn)
        } else {
            UMEventStatistics.event(this, "unbind_tv")
            setResult(RESULT_OK)
            finish()
        }
    }

    override fun onUpdateAuthoritySuccess(isPermitted: Boolean, position: Int) {
        if (!isPermitted) UMEventStatistics.event(this, "forbid_monitor")
        // Stores the confirmed state on the item so later redraws show it; "yy" becomes the
        // nickname and "xxx" the localized open or close word.
        adapter.data[position].isPermitted = isPermitted
        dismissLoadingDialog()
        val message = ResourceUtil.getString(R.string.already_change_permission)
            .replace("yy", adapter.data[position].nickName)
            .replace("xxx", ResourceUtil.getString(if (isPermitted) R.string.open else R.string.close))
        toast(message)
    }

    /**
     * Writes the value to restore (the presenter passes the state before the tap) back onto the
     * item and asks the adapter to turn back, so the switch returns to the state it had before it.
     */
    override fun onUpdateAuthorityFailed(isPermitted: Boolean, position: Int, message: String?, t: Throwable?) {
        dismissLoadingDialog()
        adapter.data[position].isPermitted = isPermitted
        adapter.turnBack()
        // Redraws only the affected row after the value is restored.
        adapter.notifyItemChanged(position)
    }

    override fun onGetPassword(password: String) {
        // The password arrives encrypted and is shown decrypted; that plain text is what gets
        // passed to SetPasswordActivity.
        tvPassword.text = EncryptUtil.decrypt(password)
    }

    override fun onRequestError(message: String?, t: Throwable?) {
        dismissLoadingDialog()
        toast(ResourceUtil.getString(R.string.network_request_error))
    }

    /**
     * While editing, unbinding and setting the password are disabled, and the password label turns
     * gray to show it.
     */
    private fun updateItemState() {
        btnUnbindTv.isEnabled = !adapter.isEditing
        itemSetPassword.isEnabled = !adapter.isEditing
        tvSetPassword.setTextColor(ResourceUtil.getColor(if (adapter.isEditing) R.color.mid_gray else R.color.black))
    }
}
