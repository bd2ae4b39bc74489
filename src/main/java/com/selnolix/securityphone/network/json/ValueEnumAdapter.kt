/*
 * Converts enums that implement ValueEnum to and from JSON by integer value. Writing emits the
 * value as a string, and a null enum as "". Reading accepts numbers or digit strings and returns
 * the matching constant, or null when none matches.
 */
package com.selnolix.securityphone.network.json

import android.text.TextUtils
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

class ValueEnumAdapter<T : Enum<T>>(enumType: Class<T>) : TypeAdapter<T>() {

    private val mConstants: Array<T> = enumType.enumConstants

    override fun write(out: JsonWriter, value: T?) {
        if (null == value) {
            // need check null string ""
            out.value("")
        } else {
            out.value((value as ValueEnum).value.toString())
        }
    }

    override fun read(reader: JsonReader): T? {
        val token: JsonToken? = reader.peek()
        reader.run {
            when(token) {
                JsonToken.NULL ->  { nextNull(); return null }
                JsonToken.NUMBER -> { return findByValue(nextInt()) }
                JsonToken.STRING -> {
                    val strValue = nextString()
                    // Empty or non-digit strings such as "" (which write emits for null) or "-1"
                    // become null rather than throwing.
                    return if (strValue.isNotEmpty() && TextUtils.isDigitsOnly(strValue))
                        findByValue(strValue.toInt()) else null
                }
                else -> {
                    throw IllegalStateException("Expected NUMBER but was ${token} " + reader.path)
                }
            }
        }
    }

    /**
     * Scans the constants in declaration order, so if two share a value the earlier one is
     * returned.
     */
    private fun findByValue(number: Int): T? {
        mConstants.forEach {
            if ((it as ValueEnum).value == number)
                return it
        }
        return null
    }
}
