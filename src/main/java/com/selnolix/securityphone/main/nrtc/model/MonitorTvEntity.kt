/*
 * Wraps a TvEntity with a mutable isUnbind flag, false by default.
 */
package com.selnolix.securityphone.main.nrtc.model

import com.selnolix.securityphone.network.entity.TvEntity

class MonitorTvEntity(val tvInfo: TvEntity,
                      var isUnbind: Boolean = false)
