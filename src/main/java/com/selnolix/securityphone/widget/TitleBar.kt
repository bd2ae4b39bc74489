/*
 * Implements a title bar that inflates its own layout with a back button, a back icon and a title.
 * XML attributes are read once in init, and setTransparent changes the style later. updateView
 * turns the stored title and the transparency and cancel-icon flags into the icon, the background
 * and the text colour. A back tap runs the stored lambda if one is set, otherwise it calls
 * NrtcActivityManager.finishCurrentActivity().
 */
package com.selnolix.securityphone.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.selnolix.securityphone.NrtcActivityManager
import com.selnolix.securityphone.R
import com.selnolix.securityphone.utils.ResourceUtil

class TitleBar : ConstraintLayout {

    /**
     * Lazy lookups resolve only when first touched. init touches them only after inflating the
     * layout, so the views always exist by then.
     */
    private val btnBack by lazy { findViewById<FrameLayout>(R.id.btn_back) }

    private val tvTitle by lazy { findViewById<TextView>(R.id.tv_title) }

    private val icBack by lazy { findViewById<ImageView>(R.id.iv_back) }

    private val rootView by lazy { findViewById<ConstraintLayout>(R.id.root_view) }

    private var title: String = ""

    private var background = -1

    private var backIcon = R.drawable.ic_back_arrow

    private var isCancelIcon = false

    private var isTransparent = false

    /**
     * Separate from View's own click listener, since it only decides what the back button does. It
     * is read at tap time, so setting it after construction still takes effect.
     */
    private var onClickListener: (() -> Unit)? = null

    constructor(context: Context) : super(context) {
        init(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        init(context, attrs)
    }

    fun getOnClickListener(): (() -> Unit)? {
        return onClickListener
    }

    fun setOnClickListener(onClickListener: (() -> Unit)?) {
        this.onClickListener = onClickListener
    }

    /**
     * The layout must be inflated first because the click wiring and updateView below use the lazy
     * views. Attributes missing from XML leave an empty title and false flags.
     */
    private fun init(context: Context, attrs: AttributeSet?) {
        LayoutInflater.from(context).inflate(R.layout.view_title_bar, this)
        btnBack.setOnClickListener {
            if (onClickListener == null) {
                NrtcActivityManager.finishCurrentActivity()
            } else {
                onClickListener?.invoke()
            }
        }
        attrs?.let {
            val array = context.obtainStyledAttributes(it, R.styleable.TitleBar)
            title = array.getString(
                R.styleable.TitleBar_titleText
            ) ?: ""
            isCancelIcon = array.getBoolean(R.styleable.TitleBar_isCancelIcon, false)
            isTransparent = array.getBoolean(R.styleable.TitleBar_isTransparent, false)
            array.recycle()
        }
        updateView()
    }

    fun setTransparent(isTransparent: Boolean) {
        this.isTransparent = isTransparent
        updateView()
    }

    /**
     * Visibility is written only when it would change, and hiding uses GONE so the button takes no
     * space. An INVISIBLE button is left as it is by showBack(false).
     */
    fun showBack(isShow: Boolean) {
        if ((btnBack.visibility == View.VISIBLE) != isShow) {
            btnBack.visibility = if (isShow) View.VISIBLE else View.GONE
        }
    }

    /**
     * The two flags pick one of four icons: transparent with cancel gives ic_back_cancel,
     * transparent alone ic_back_arrow, opaque with cancel ic_back_cancel_dark, and opaque alone
     * ic_back_arrow_dark. The title text is rewritten from the stored field on each call.
     */
    private fun updateView() {
        if (isTransparent) {
            backIcon =
                if (isCancelIcon) R.drawable.ic_back_cancel else R.drawable.ic_back_arrow
            background = Color.TRANSPARENT
            tvTitle.setTextColor(ResourceUtil.getColor(R.color.white))
        } else {
            backIcon =
                if (isCancelIcon) R.drawable.ic_back_cancel_dark else R.drawable.ic_back_arrow_dark
            background = Color.WHITE
            tvTitle.setTextColor(ResourceUtil.getColor(R.color.black))
        }
        // The icon is set as the ImageView's background, not as its image source.
        icBack.setBackgroundResource(backIcon)
        setBackgroundColor(background)
        tvTitle.text = title
    }

    /**
     * Updates the shown text and the stored title, so a later setTransparent call, which reruns
     * updateView, keeps it.
     */
    fun setTitle(title: String) {
        this.title = title
        tvTitle.text = title
    }
}
