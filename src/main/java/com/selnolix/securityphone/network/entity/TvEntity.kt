/*
 * A TV record keyed by serial: name and flags come along, but equality and hashing use sn alone.
 */
package com.selnolix.securityphone.network.entity

import com.google.gson.annotations.SerializedName

/**
 *  文件描述：电视信息.
 */
data class TvEntity(
    @SerializedName("name")
    val name: String,
    @SerializedName("sn")
    val sn: String,
    /**
     * 标识用户端是否允许打开电视
     */
    @SerializedName("isPermiss")
    val isPermitted: Boolean = true,

    /**
     * 标识电视端是否允许用户端控制打开
     */
    @SerializedName("tvIsPermiss")
    val isTvOpenPermission: Boolean = true,
    @SerializedName("isAdmin")
    val isAdmin: Boolean = false
) {
    /**
     * A TvEntity or String is equal when its value matches sn; any other type falls back to
     * identity.
     */
    override fun equals(other: Any?): Boolean {
        if (other is TvEntity) {
            return sn == other.sn
        } else if (other is String) {
            return sn == other
        }
        return super.equals(other)
    }

    /**
     * Hash from sn only, consistent with equals.
     */
    override fun hashCode(): Int = sn.hashCode()
}
