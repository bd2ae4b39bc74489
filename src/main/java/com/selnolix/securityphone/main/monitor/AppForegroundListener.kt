/*
 * Declares a listener with separate callbacks for exiting and entering the app.
 */
package com.selnolix.securityphone.main.monitor

interface AppForegroundListener {
    fun onExitApp()
    fun onEnterApp()
}
