package com.selnolix.securityphone.utils

/**
 * A folder holding pictures: its name and its path.
 */
data class AlbumEntity(val name: String, val path: String)
