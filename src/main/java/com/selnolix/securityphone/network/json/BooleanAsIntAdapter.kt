/*
 * Lets Gson read a boolean that arrives as a JSON boolean, number or string. It always writes a
 * JSON true/false or null.
 */
package com.selnolix.securityphone.network.json

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

class BooleanAsIntAdapter : TypeAdapter<Boolean>() {
    override fun write(out: JsonWriter, value: Boolean?) {
        if (value == null) {
            out.nullValue()
        } else {
            out.value(value)
        }
    }

    override fun read(reader: JsonReader): Boolean? {
        val token: JsonToken? = reader.peek()

        return reader.run {
            when (token) {
                JsonToken.NULL -> { nextNull(); null }
                JsonToken.BOOLEAN -> nextBoolean()
                // Any nonzero integer counts as true, so 2 and -1 both read as true. nextInt fails
                // on a fractional number such as 0.5.
                JsonToken.NUMBER -> nextInt() != 0
                // The string "1" is true; otherwise toBoolean is true only for "true" in any
                // letter case, so "0" or "yes" read as false.
                JsonToken.STRING -> { val string = nextString(); ("1" == string) || string.toBoolean() }
                else -> throw IllegalStateException("Expected BOOLEAN or NUMBER but was ${token} " + path)
            }
        }
    }
}
