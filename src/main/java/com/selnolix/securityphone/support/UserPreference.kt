/*
 * Exposes the signed-in user's fields as properties that read from and write straight to one
 * SharedPreferences file. init must run first, because preferences is lateinit and any earlier
 * access throws. Writes use apply, so a value reads back at once while reaching disk in the
 * background.
 */
package com.selnolix.securityphone.support

import android.app.Application
import android.content.Context
import android.content.SharedPreferences

/**
 * The signed-in user, kept in the "user" preferences file so it survives a restart; openId -1
 * means nobody is signed in.
 */
object UserPreference {
    private lateinit var preferences: SharedPreferences

    fun init(application: Application) {
        preferences = application.getSharedPreferences("user", Context.MODE_PRIVATE)
    }

    /**
     * Reads -1 before any sign-in and again after clear().
     */
    var openId: Int
        get() = preferences.getInt("openId", -1)
        set(value) = preferences.edit().putInt("openId", value).apply()

    /**
     * A missing string reads as empty, never null. The same holds for the string properties below.
     */
    var userName: String
        get() = preferences.getString("userName", "") ?: ""
        set(value) = preferences.edit().putString("userName", value).apply()

    var userAvatar: String
        get() = preferences.getString("userAvatar", "") ?: ""
        set(value) = preferences.edit().putString("userAvatar", value).apply()

    var nickName: String
        get() = preferences.getString("nickName", "") ?: ""
        set(value) = preferences.edit().putString("nickName", value).apply()

    var seeUUid: String
        get() = preferences.getString("seeUUid", "") ?: ""
        set(value) = preferences.edit().putString("seeUUid", value).apply()

    /**
     * Removes every key, so openId reads -1 again and each string reads empty.
     */
    fun clear() = preferences.edit().clear().apply()
}
