package com.selnolix.securityphone.main.nrtc.event

/**
 * Posted by the monitor when the watched TV goes away (isDeviceNull) or is set again.
 */
class SetDeviceEvent(val isDeviceNull: Boolean)
