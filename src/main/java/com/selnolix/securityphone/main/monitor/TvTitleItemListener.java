/*
 * Callback that receives the TV entity whose title item was clicked.
 */
package com.selnolix.securityphone.main.monitor;

import com.selnolix.securityphone.network.entity.TvEntity;

public interface TvTitleItemListener {
    void onTvTitleItemClickListener(TvEntity tvEntity);
}
