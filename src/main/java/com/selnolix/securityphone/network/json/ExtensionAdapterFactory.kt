package com.selnolix.securityphone.network.json

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken

/**
 * Serves every enum that implements ValueEnum through ValueEnumAdapter, so it travels as its
 * integer value.
 */
class ExtensionAdapterFactory : TypeAdapterFactory {
    @Suppress("UNCHECKED_CAST")
    override fun <T> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
        val rawType = type.rawType
        // Returning null lets Gson ask the next factory, so other types, and enums without
        // ValueEnum, keep their default handling.
        if (!rawType.isEnum || !ValueEnum::class.java.isAssignableFrom(rawType)) return null
        return ValueEnumAdapter(rawType as Class<Nothing>) as TypeAdapter<T>
    }
}
