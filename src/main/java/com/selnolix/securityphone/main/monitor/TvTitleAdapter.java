/*
 * Builds each row as a plain TextView in code, with no layout file, and binds it to the TvEntity
 * at that position of the list given to the constructor. The list is kept by reference, so changes
 * to it show only after the caller notifies the adapter.
 */
package com.selnolix.securityphone.main.monitor;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.selnolix.securityphone.R;
import com.selnolix.securityphone.network.entity.TvEntity;
import com.selnolix.securityphone.utils.ResourceUtil;

import java.util.List;

/**
 * One row per TV name in the title popup; a tap hands the row's TvEntity to the listener.
 */
public class TvTitleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<TvEntity> titles;
    private final TvTitleItemListener listener;

    public TvTitleAdapter(List<TvEntity> titles, TvTitleItemListener listener) {
        this.titles = titles;
        this.listener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView textView = new TextView(parent.getContext());
        // 12 dp vertically and twice that, 24 dp, at the sides.
        int padding = ResourceUtil.INSTANCE.dp2px(12f);
        textView.setPadding(padding * 2, padding, padding * 2, padding);
        textView.setTextColor(ResourceUtil.INSTANCE.getColor(R.color.black));
        return new RecyclerView.ViewHolder(textView) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        TvEntity tvEntity = titles.get(position);
        ((TextView) holder.itemView).setText(tvEntity.getName());
        // The lambda captures this row's entity, so a tap reports the TV that was last bound to
        // this holder.
        holder.itemView.setOnClickListener(v -> listener.onTvTitleItemClickListener(tvEntity));
    }

    @Override
    public int getItemCount() {
        return titles.size();
    }
}
