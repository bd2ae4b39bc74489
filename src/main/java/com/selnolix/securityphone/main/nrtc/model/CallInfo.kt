/*
 * Holds a mutable CallState together with a mutable callTime value.
 */
package com.selnolix.securityphone.main.nrtc.model

import com.selnolix.securityphone.main.nrtc.CallState

class CallInfo(
    var callState: CallState,
    var callTime: Long)
