/*
 * Declares a one-method callback that hands a TvEntity to an implementer.
 */
package com.selnolix.securityphone.main.monitor;

import com.selnolix.securityphone.network.entity.TvEntity;

public interface TvTitleItemListner {
    /**
     * Implementations define the response; no null rule is imposed here.
     */
    public void onTvTitleItemClickListner(TvEntity tvEntity);
}
