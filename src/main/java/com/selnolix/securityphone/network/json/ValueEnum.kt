/*
 * Marks an enum whose JSON form is its integer value, as used by ValueEnumAdapter.
 */
package com.selnolix.securityphone.network.json

interface ValueEnum {
    val value: Int
}
