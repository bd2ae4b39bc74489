/*
 * Pairs a MonitorInfo with its ViewBtnInfo voice, record and call state.
 */
package com.selnolix.securityphone.main.nrtc.model

class MonitorFragmentInfo(
    val monitorInfo: MonitorInfo,
    val viewBtnInfo: ViewBtnInfo)
