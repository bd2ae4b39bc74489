/*
 * A callback that receives the position of the item the user clicked.
 */
package com.selnolix.securityphone.support

interface OnItemClickListener {
    fun onClick(position: Int)
}
