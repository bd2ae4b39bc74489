/*
 * Lists the users bound to a device. Each row shows the nickname and user name, plus either a
 * permission switch or, in edit mode, a delete button. Taps are reported by adapter position
 * through the three listener fields. A long press toggles edit mode, which rebinds every row. When
 * a switch tap is reported, its holder is kept so that turnBack can flip that switch back and
 * recolor the nickname.
 */
package com.selnolix.securityphone.main.about.device_manage

import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selnolix.securityphone.R
import com.selnolix.securityphone.network.entity.UserEntity
import com.selnolix.securityphone.utils.CommonUtil
import com.selnolix.securityphone.utils.ResourceUtil
import com.suke.widget.SwitchButton

class BoundUserAdapter(private val context: Context) : RecyclerView.Adapter<BoundUserAdapter.BoundUserViewHolder>() {

    /**
     * Receives the adapter position, not a user id, of the row whose delete button was tapped.
     */
    var onDeleteClickListener: ((Int) -> Unit)? = null

    var onSwitchClickListener: ((Int, Boolean) -> Unit)? = null

    var onLongClickListener: ((Int) -> Unit)? = null

    /**
     * Holder of the most recent reported switch tap, read only by turnBack; it is null until the
     * first tap.
     */
    private var clickHolder: BoundUserViewHolder? = null

    /**
     * Setting it rebinds all rows, so each row swaps its switch for the delete button or back
     * again.
     */
    var isEditing: Boolean = false
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    val data = ArrayList<UserEntity>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BoundUserViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_rv_bound_user, parent, false)
        return BoundUserViewHolder(view)
    }

    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(holder: BoundUserViewHolder, position: Int) {
        val entity = data[position]
        holder.tvNickName.text = entity.nickName
        holder.tvUserName.text = entity.userName
        // The old listener is removed before the checked state is set, so a recycled holder does
        // not report it for the user it showed before.
        holder.switchMonitor.setOnCheckedChangeListener(null)
        holder.switchMonitor.isChecked = entity.isPermitted
        val isShow = !isEditing
        // Visibility is written only when it differs, so rows already in the right state are left
        // as they are.
        if ((holder.switchMonitor.visibility == View.VISIBLE) != isShow) {
            holder.switchMonitor.visibility = if (isShow) View.VISIBLE else View.GONE
        }
        val isVisible = isEditing
        if ((holder.btnDelete.visibility == View.VISIBLE) != isVisible) {
            holder.btnDelete.visibility = if (isVisible) View.VISIBLE else View.GONE
        }
        holder.btnDelete.setOnClickListener {
            onDeleteClickListener?.invoke(position)
        }
        holder.switchMonitor.setOnCheckedChangeListener { view, isChecked ->
            holder.setColor(isChecked)
            // The switch also reports a state set above once its animation ends; only a change
            // from the user's current permission is a tap.
            if (isChecked == entity.isPermitted) return@setOnCheckedChangeListener
            clickHolder = holder
            onSwitchClickListener?.invoke(position, isChecked)
        }
        holder.itemView.setOnLongClickListener {
            CommonUtil.vibrate(100)
            // Edit mode flips before the listener runs. Returning false marks the long press as
            // not consumed.
            isEditing = !isEditing
            onLongClickListener?.invoke(position)
            false
        }
        // Mirrors the row's touch on the delete icon's pressed state. Returning false leaves the
        // event to the click and long-click handling.
        holder.itemView.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                holder.icDelete.isPressed = true
            }
            if (event.action == MotionEvent.ACTION_UP) {
                holder.icDelete.isPressed = false
            }
            false
        }
    }

    fun turnBack() {
        clickHolder?.switchMonitor?.setOnCheckedChangeListener(null)
        // Sets the switch to the opposite of its current state, so checked becomes unchecked and
        // unchecked becomes checked. The listener was removed just before, so this change is never
        // reported as a tap.
        clickHolder?.switchMonitor?.isChecked = clickHolder != null && clickHolder?.switchMonitor != null && clickHolder?.switchMonitor?.isChecked == false
        // Matches the nickname color to the new switch state: black when on, mid gray when off.
        clickHolder?.setColor(clickHolder?.switchMonitor != null && clickHolder?.switchMonitor?.isChecked == true)
    }

    inner class BoundUserViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val tvNickName: TextView = view.findViewById(R.id.tv_nick_name)

        val tvUserName: TextView = view.findViewById(R.id.tv_user_name)

        val switchMonitor: SwitchButton = view.findViewById(R.id.switch_monitor)

        val btnDelete: FrameLayout = view.findViewById(R.id.btn_delete)

        val icDelete: View = view.findViewById(R.id.ic_delete)

        fun setColor(isOpen: Boolean) {
            tvNickName.setTextColor(
                ResourceUtil.getColor(
                    if (isOpen) R.color.black else R.color.mid_gray
                )
            )
        }

    }

}
