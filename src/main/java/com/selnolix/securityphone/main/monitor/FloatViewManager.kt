/*
 * Declares an empty singleton object that has no members or behavior.
 */
package com.selnolix.securityphone.main.monitor

object FloatViewManager{}
