/*
 * Gives fragments a shared base: a cached root view, main-thread toasts and one lazily built
 * loading dialog. Dialog show and dismiss calls are launched on the main dispatcher, so callers
 * need not be on the main thread. Subclasses build their view in createContentView and then get
 * onContentViewCreated, after the time isAnimationFinish uses is recorded.
 */
package com.selnolix.securityphone.base

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.selnolix.securityphone.widget.MyToast
import com.selnolix.securityphone.widget.dialog.LoadingDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 *  Fragment基类
 */
abstract class BaseFragment : Fragment(), CoroutineScope {

    protected var rootView: View? = null
    /**
     * Built on first use with a non-null context, so the first show or dismiss call must come
     * while the fragment is attached; every later call reuses this one dialog.
     */
    private val loadingDialog: LoadingDialog by lazy { LoadingDialog(context!!) }
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main

    fun toast(message: String) {
        // Runs on the main dispatcher so callers off the main thread can toast; nothing is shown
        // if the fragment has no context.
        launch {
            context?.applicationContext?.let { context ->
                MyToast.makeText(context, message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun startActivity(clazz: Class<*>) {
        startActivity(Intent(context, clazz))
    }

    fun showLoading(message: String, cancelable: Boolean = false, isComplete: Boolean = false) {
        // The cast null makes the call resolve to the listener overload instead of the lambda one.
        showLoading(message, cancelable, isComplete, null as DialogInterface.OnDismissListener?)
    }

    fun showLoading(message: String, cancelable: Boolean, isComplete: Boolean = false, dismissListener: () -> Unit) {
        launch {
            loadingDialog.setCancelable(cancelable)
            loadingDialog.showDialog(message, isComplete)
            loadingDialog.setOnDismissListener {
                dismissListener.invoke()
            }
        }
    }

    fun showLoading(message: String, cancelable: Boolean, isComplete: Boolean = false, onDismissListener: DialogInterface.OnDismissListener?) {
        launch {
            loadingDialog.setCancelable(cancelable)
            loadingDialog.showDialog(message, isComplete)
            loadingDialog.setOnDismissListener(onDismissListener)
        }
    }

    private var dismissJob: Job? = null

    fun dismissLoadingDialog() {
        dismissLoadingDialog(0)
    }

    fun dismissLoadingDialog(delayTime: Long, onCancelListener: (() -> Unit)? = null) {
        // Each call replaces the cancel listener, so only the last one given runs.
        loadingDialog.setOnCancelListener {
            onCancelListener?.invoke()
        }
        // Cancels any pending delayed dismiss so only the latest timer acts:
        // dismissLoadingDialog(1000) then dismissLoadingDialog(0) cancels the dialog at once and
        // the first timer never fires.
        dismissJob?.cancel()
        dismissJob = launch {
            delay(delayTime)
            loadingDialog.cancel()
        }
    }

    fun dismissLoadingDialog(delayTime: Long, onCancelListener: DialogInterface.OnCancelListener?) {
        loadingDialog.setOnCancelListener(onCancelListener)
        dismissJob?.cancel()
        dismissJob = launch {
            delay(delayTime)
            loadingDialog.cancel()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The root view is built once and kept across view recreation; on later calls it is first
        // detached from its old parent, since a view that has a parent cannot be added to another.
        if (rootView == null) {
            rootView = createContentView(inflater, container, savedInstanceState)
        } else {
            (rootView?.parent as ViewGroup?)?.removeView(rootView)
        }
        return rootView
    }

    protected abstract fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View

    protected abstract fun onContentViewCreated(view: View, savedInstanceState: Bundle?)

    private var showTime: Long = System.currentTimeMillis()
    /**
     * True once more than 250 ms have passed since onViewCreated, e.g. false at 200 ms, true at
     * 300 ms.
     */
    fun isAnimationFinish() = System.currentTimeMillis() - showTime > 250

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        showTime = System.currentTimeMillis()
        onContentViewCreated(view, savedInstanceState)
    }
}
