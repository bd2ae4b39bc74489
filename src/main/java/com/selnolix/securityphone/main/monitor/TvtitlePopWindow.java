/*
 * Builds a popup listing TvEntity entries in a vertical RecyclerView inflated from pop_tvtiles,
 * and passes the listener to TvTitleAdapter so that item choices reach the caller. The popup sizes
 * itself to its content and closes on outside taps. The caller still has to show it.
 */
package com.selnolix.securityphone.main.monitor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selnolix.securityphone.R;
import com.selnolix.securityphone.network.entity.TvEntity;

import java.util.List;

public class TvtitlePopWindow extends PopupWindow {
    public TvtitlePopWindow(Context context, List<TvEntity> titles, TvTitleItemListener listener){
     super(context);
     setOutsideTouchable(true);
     setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
     setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
     // Inflating with a null root drops the layout root's own params, so the popup's WRAP_CONTENT
     // size applies instead.
     View view = LayoutInflater.from(context).inflate(R.layout.pop_tvtiles,null, false);
     RecyclerView recyclerView = view.findViewById(R.id.rv_tvtitle);
     recyclerView.setAdapter(new TvTitleAdapter(titles,listener));
     recyclerView.setLayoutManager(new LinearLayoutManager(context));
     setBackgroundDrawable(context.getResources().getDrawable(R.drawable.bg_pop_tvtitle));
     setContentView(view);
    }
}
