/*
 * Binds a list of TV entities to rows that show each device's name, inflating the same row layout
 * for every item.
 */
package com.selnolix.securityphone.main.about;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.selnolix.securityphone.R;
import com.selnolix.securityphone.network.entity.TvEntity;

import java.util.List;

public class UserDeviceAdapter extends RecyclerView.Adapter<UserDeviceAdapter.ViewHolder> {
    private List<TvEntity> tvEntityList;

    /**
     * Keeps the given list itself; item count and bindings read it on each call, so the caller
     * must notify the adapter after changing it.
     */
    public UserDeviceAdapter(List<TvEntity> tvEntityList) {
        this.tvEntityList = tvEntityList;
    }

    @NonNull
    @Override
    public UserDeviceAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_deviceinfo_item,parent,false);
        return new UserDeviceAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull UserDeviceAdapter.ViewHolder holder, int position) {
        // position stays within 0 to size minus 1, as reported by getItemCount, so get stays in
        // range while the list is unchanged.
        TvEntity tv = tvEntityList.get(position);
        holder.deviceName.setText(tv.getName());
    }

    @Override
    public int getItemCount() {
        return tvEntityList.size();
    }
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView deviceName;
        ImageView administorIcon;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            deviceName = itemView.findViewById(R.id.user_device_name);
            administorIcon = itemView.findViewById(R.id.user_administor_ic);
        }

        /**
         * Hiding uses INVISIBLE rather than GONE, so the row keeps room for the icon and names
         * stay aligned either way.
         */
        public void iconShow(boolean show) {
            if (show) {
                administorIcon.setVisibility(View.VISIBLE);
            } else {
                administorIcon.setVisibility(View.INVISIBLE);
            }
        }
    }
}
