/*
 * Mutable recording status: whether recording is active, plus a recordTime value.
 */
package com.selnolix.securityphone.main.nrtc.model

class RecordInfo(var isRecording: Boolean,
                 var recordTime: Long)
