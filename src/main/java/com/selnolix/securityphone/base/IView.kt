/*
 * Lets a view show a short text message via toast.
 */
package com.selnolix.securityphone.base

interface IView {
    fun toast(message: String)
}
