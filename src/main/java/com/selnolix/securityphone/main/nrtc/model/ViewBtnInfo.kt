/*
 * Groups TvMicState, RecordInfo and CallInfo; the latter two stay mutable inside.
 */
package com.selnolix.securityphone.main.nrtc.model

import com.selnolix.securityphone.main.nrtc.TvMicState

class ViewBtnInfo(
    val voiceState: TvMicState,
    val recordInfo: RecordInfo,
    val callInfo: CallInfo)
