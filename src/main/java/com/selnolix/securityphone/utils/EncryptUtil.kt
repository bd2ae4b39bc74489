package com.selnolix.securityphone.utils

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * The TV password travels as Base64 of AES (ECB, PKCS5 padding) under the key shared with the
 * API server.
 */
object EncryptUtil {
    private const val KEY = "selnolix-tv-pass"

    /**
     * Returns "" when the text is not a password encrypted under the shared key.
     */
    fun decrypt(text: String): String = try {
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        // The key string's bytes are used as they are; AES takes only 16, 24 or 32 bytes, else
        // init throws and "" is returned.
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(KEY.toByteArray(), "AES"))
        // Bad Base64, a wrong key or a failed padding check all end in "".
        String(cipher.doFinal(Base64.decode(text, Base64.NO_WRAP)))
    } catch (e: Exception) {
        ""
    }
}
