/*
 * Shows TVs in a RecyclerView, one row per TvEntity in the adapter's own list. Each row shows the
 * name, a monitoring label when that TV is the one being watched, and, with showAdmin, an arrow
 * and an admin badge. A tap reports the row position, which getData maps back to the entity.
 */
package com.selnolix.securityphone.main.device

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selnolix.securityphone.R
import com.selnolix.securityphone.main.monitor.permission.MonitorDeviceManager
import com.selnolix.securityphone.main.nrtc.MonitorManager
import com.selnolix.securityphone.main.nrtc.model.MonitorState
import com.selnolix.securityphone.network.entity.TvEntity
import com.selnolix.securityphone.support.OnItemClickListener
import com.selnolix.securityphone.utils.ResourceUtil

class DeviceAdapter(val context: Context, private val showAdmin: Boolean = false) : RecyclerView.Adapter<DeviceAdapter.DeviceHolder>() {

    var onItemClickListener: OnItemClickListener? = null


    private val data = arrayListOf<TvEntity>()

    /**
     * Returns null instead of throwing when position is at or past the end of the list.
     */
    open fun getData(position:Int) : TvEntity?{
        if(position<data.size){
            return data[position]
        }
        return null
    }

    fun setData(data: List<TvEntity>) {
        // Copies the entries, so later changes to the caller's list do not reach the adapter until
        // setData is called again.
        this.data.clear()
        this.data.addAll(data)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceHolder {
        return DeviceHolder(LayoutInflater.from(context).inflate(R.layout.item_rv_device, parent, false))
    }

    override fun getItemCount() = data.size

    override fun onBindViewHolder(holder: DeviceHolder, position: Int) {
        val tv = data[position]
        holder.tvName.text = tv.name

        // True only when monitoring is in the NORMAL state and the current TV's serial equals this
        // row's serial.
        val watching = MonitorManager.getMonitorInfo().monitorState == MonitorState.NORMAL && MonitorDeviceManager.currentTv?.tvInfo?.sn == tv.sn
        Log.e("tracer","onBindViewHolder-watching:"+watching+", sn:"+tv.sn)
        // The empty string clears a label left over from a recycled row.
        holder.tvSubMessage.text= if(watching) ResourceUtil.getString(R.string.text_monitoring) else ""
        if (showAdmin) {
            if (holder.icArrow.visibility != View.VISIBLE) {
                holder.icArrow.visibility = View.VISIBLE
            }
            val isAdmin = tv.isAdmin
            // Changes visibility only on a mismatch. For example, a GONE icon with isAdmin true
            // gives false != true, so the icon becomes VISIBLE.
            if (holder.icAdmin.visibility == View.VISIBLE != isAdmin) {
                holder.icAdmin.visibility = if (isAdmin) View.VISIBLE else View.GONE
            }
        }

        holder.itemView.setOnClickListener {
            onItemClickListener?.onClick(position)
        }
    }

    inner class DeviceHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icArrow = view.findViewById<View>(R.id.ic_arrow)
        val tvName = view.findViewById<TextView>(R.id.tv_name)
        val tvSubMessage = view.findViewById<TextView>(R.id.tv_sub_message)
        val icAdmin = view.findViewById<View>(R.id.ic_admin)
    }

}
