/*
 * A base activity that runs UI work on the main thread through its own coroutine scope. Its show
 * and dismiss methods share one lazily created loading dialog, and activity results go to a single
 * stored callback. Showing sets up and displays the dialog inside a launched coroutine. Dismissing
 * cancels any pending dismiss job and schedules a new delayed cancel, so only the latest dismiss
 * request takes effect. Each start-for-result call bumps a counter, stores one of two listener
 * kinds and clears the other, and results reach those listeners only when their request code
 * matches the latest counter value.
 */
package com.selnolix.securityphone.base

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.githang.statusbar.StatusBarCompat
import com.selnolix.securityphone.R
import com.selnolix.securityphone.utils.ResourceUtil
import com.selnolix.securityphone.widget.MyToast
import com.selnolix.securityphone.widget.dialog.LoadingDialog
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

open class BaseActivity : AppCompatActivity(), CoroutineScope {

    /**
     * Holds the pending delayed dismissal so that a newer dismiss call can cancel it before
     * scheduling its own.
     */
    private var dismissJob: Job? = null
    /**
     * Incremented before every start-for-result launch, and only its current value is matched on
     * return. After two launches it is 2, so a late result carrying code 1 fires no listener.
     */
    private var requestCode = 0
    /**
     * At most one of this and the next listener is set at a time, because each start method clears
     * the other one.
     */
    private var onActivityResultListener: ((Int) -> Unit)? = null
    private var onActivityResultDataListener: ((Int, Intent) -> Unit)? = null

    /**
     * 加载中dialog
     */
    protected val loadingDialog by lazy { LoadingDialog(this) }

    /**
     * The scope's whole context is Dispatchers.Main, so every launch in this class runs its block
     * on the main thread.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main

    override fun onCreate(savedInstanceState: Bundle?) {
        // The superclass always receives a bundle, which is an empty one on first creation.
        super.onCreate(savedInstanceState ?: Bundle())
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        // The first child of the content frame is the inflated layout, and if it is not a
        // ViewGroup nothing is changed.
        val rootView = findViewById<ViewGroup>(android.R.id.content)
        (rootView.getChildAt(0) as? ViewGroup)?.apply {
            clipToPadding = true
            fitsSystemWindows = true
        }

        StatusBarCompat.setStatusBarColor(this, ResourceUtil.getColor(R.color.white))

    }

    /**
     * 吐丝(主线程)
     */
    fun toast(message: String) {
        // Dispatching to the main scope lets this be called from any thread.
        launch {
            MyToast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 普通跳转
     */
    fun startActivity(clazz: Class<*>) {
        startActivity(Intent(this, clazz))
    }


    /**
     * 显示进度条
     */
    fun showLoading(
        message: String,
        cancelable: Boolean = true,
        isComplete: Boolean = false
    ) {
        // The cast selects the OnDismissListener overload, since a bare null would be ambiguous
        // against the lambda overload.
        showLoading(message, cancelable, isComplete, null as DialogInterface.OnDismissListener?)
    }

    /**
     * 显示进度条
     */
    fun showLoading(
        message: String,
        cancelable: Boolean,
        isComplete: Boolean = false,
        dismissListener: () -> Unit
    ) {
        launch {
            loadingDialog.setCancelable(cancelable)
            loadingDialog.showDialog(message, isComplete)
            // The dismiss listener is set each time, replacing whichever listener an earlier show
            // call installed.
            loadingDialog.setOnDismissListener { dismissListener() }
        }
    }

    /**
     * 显示进度条
     */
    fun showLoading(
        message: String,
        cancelable: Boolean,
        isComplete: Boolean = false,
        onDismissListener: DialogInterface.OnDismissListener?
    ) {
        launch {
            loadingDialog.setCancelable(cancelable)
            loadingDialog.showDialog(message, isComplete)
            loadingDialog.setOnDismissListener(onDismissListener)
        }
    }

    /**
     * 隐藏进度条
     */
    fun dismissLoadingDialog() {
        dismissLoadingDialog(0L)
    }

    /**
     * 隐藏进度条
     */
    fun dismissLoadingDialog(delayTime: Long, onCancelListener: (() -> Unit)? = null) {
        // The cancel listener is replaced on every call, so a call without a handler removes the
        // previous one.
        loadingDialog.setOnCancelListener { onCancelListener?.invoke() }
        // Calling dismissLoadingDialog(2000) and then dismissLoadingDialog() closes the dialog at
        // once, and the first delayed cancel never runs.
        dismissJob?.cancel()
        dismissJob = launch {
            delay(delayTime)
            // cancel() is used, so the cancel listener set above runs on close.
            loadingDialog.cancel()
        }
    }

    /**
     * 隐藏进度条
     */
    fun dismissLoadingDialog(
        delayTime: Long,
        onCancelListener: DialogInterface.OnCancelListener?
    ) {
        loadingDialog.setOnCancelListener(onCancelListener)
        dismissJob?.cancel()
        dismissJob = launch {
            delay(delayTime)
            loadingDialog.cancel()
        }
    }

    /**
     * 带返回参数跳转
     */
    fun startActivityForResult(
        cls: Class<*>,
        bundle: Bundle? = null,
        onActivityResultListener: ((resultCode: Int) -> Unit)?
    ) {
        // Clearing the data listener keeps an older callback from also firing for this launch's
        // result.
        this.onActivityResultDataListener = null
        this.onActivityResultListener = onActivityResultListener
        Intent(this, cls).apply {
            bundle?.let {
                this.putExtras(bundle)
            }
            // This refers to the activity's counter, and the Intent is started with the new value.
            requestCode++
            startActivityForResult(this, requestCode)
        }
    }

    /**
     * 带返回参数跳转
     */
    fun startActivityForResult(
        cls: Class<*>,
        bundle: Bundle? = null,
        onActivityResultListener: ((resultCode: Int, data: Intent) -> Unit)?
    ) {
        this.onActivityResultListener = null
        this.onActivityResultDataListener = onActivityResultListener
        Intent(this, cls).apply {
            bundle?.let {
                this.putExtras(bundle)
            }
            requestCode++
            startActivityForResult(this, requestCode)
        }
    }

    /**
     * 带返回参数跳转
     */
    fun startActivityForResult(
        intent: Intent,
        onActivityResultListener: ((resultCode: Int) -> Unit)?
    ) {
        this.onActivityResultDataListener = null
        this.onActivityResultListener = onActivityResultListener
        requestCode++
        startActivityForResult(intent, requestCode)
    }


    /**
     * 带返回参数跳转
     */
    fun startActivityForResult(intent: Intent, onActivityResultListener: ((resultCode: Int, data: Intent) -> Unit)?) {
        this.onActivityResultListener = null
        this.onActivityResultDataListener = onActivityResultListener
        requestCode++
        startActivityForResult(intent, requestCode)
    }

    /**
     * 跳转结束
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == this.requestCode) {
            onActivityResultListener?.invoke(resultCode)
            // A null result Intent is replaced with an empty one, so the data listener always
            // receives a non-null Intent.
            onActivityResultDataListener?.invoke(resultCode, data ?: Intent())
        }
    }

}
