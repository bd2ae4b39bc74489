/*
 * Builds one shared Gson instance that reads primitive and boxed Booleans through
 * BooleanAsIntAdapter and also uses ExtensionAdapterFactory. The parse and toJson helpers all go
 * through that instance.
 */
package com.selnolix.securityphone.network.json

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.util.ArrayList

@Suppress("NOTHING_TO_INLINE")
object Json {
    val instance: Gson
    private val BOOLEAN_AS_INT_ADAPTER = BooleanAsIntAdapter()

    init {

        // Both the primitive and the boxed Boolean type are registered, because Gson looks up
        // adapters by exact type.
        instance = GsonBuilder()
            .registerTypeAdapter(Boolean::class.javaPrimitiveType, BOOLEAN_AS_INT_ADAPTER)
            .registerTypeAdapter(Boolean::class.java, BOOLEAN_AS_INT_ADAPTER)
            .registerTypeAdapterFactory(ExtensionAdapterFactory())
            .create()
    }

    inline fun <reified T> parseArray(json: String, cls: Class<*>): ArrayList<T> {
        // The element type comes from cls, so UserEntity::class.java gives ArrayList<UserEntity>
        // as the target type.
        val listType = TypeToken.getParameterized(ArrayList::class.java, cls).type
        return instance.fromJson(json, listType)
    }

    fun <T> parseObject(json: String, cls: Class<T>): T = instance.fromJson(json, cls)

    inline fun <reified T> toJson(entity: T): String {
        return instance.toJson(entity)
    }
}
