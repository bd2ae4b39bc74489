/*
 * Callbacks TvMessageReceiver makes for the current TV's camera, mic and meeting-start reports.
 */
package com.selnolix.securityphone.main.monitor.tvmessage

interface TvReportListener {
    fun onTvCameraConflict()
    fun onTvCameraClosed()
    fun onTvStartMeeting(meetingType: MeetingType, roomId: String)
    fun onTvWithoutCamera()
    fun onTvMicUsable()
    fun onTvMicConflict()
}
