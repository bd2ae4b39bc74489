/*
 * Four monitoring states used by MonitorInfo.monitorState, from IDLE to EXCEPTION.
 */
package com.selnolix.securityphone.main.nrtc.model

enum class MonitorState {
    IDLE,
    PREPARING,
    NORMAL,
    EXCEPTION
}
