/*
 * Names the two meeting kinds a TV can report starting, each passed with a room id.
 */
package com.selnolix.securityphone.main.monitor.tvmessage

/**
 * 将要发起的会议类型
 */
enum class MeetingType {
    NetEase,
    SeeU
}
