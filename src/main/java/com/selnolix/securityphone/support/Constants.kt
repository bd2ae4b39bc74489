package com.selnolix.securityphone.support

/**
 * refreshTime is read at each poll, so a new value takes effect from the next round.
 */
object Constants {
    /**
     * How often DeviceManager refreshes the bound TV list: 5 s while a TV is watched, 15 s
     * otherwise.
     */
    var refreshTime = 15 * 1000L

    /**
     * A TV's QR code in URL form carries this address, followed by "?sn=<sn>&key=<time>".
     */
    const val QR_CODE_NEW_SIGN = "https://qr.service.example/securitycamera"
}
