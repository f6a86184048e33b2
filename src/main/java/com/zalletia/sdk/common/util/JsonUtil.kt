package com.zalletia.sdk.common.util

import java.lang.reflect.Modifier
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

object JsonUtil {
    /**
     * Any value as JSON. Maps become objects (keys by toString), iterables and arrays become arrays,
     * enums their names, and any other object an object of its own declared fields, in order.
     */
    fun toJson(value: Any?): JsonElement = when (value) {
        null -> JsonNull
        is JsonElement -> value
        is String -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        is Char -> JsonPrimitive(value.toString())
        is Enum<*> -> JsonPrimitive(value.name)
        is Map<*, *> -> JsonObject(value.entries.associate { it.key.toString() to toJson(it.value) })
        is Iterable<*> -> JsonArray(value.map(::toJson))
        is Array<*> -> JsonArray(value.map(::toJson))
        else -> JsonObject(
            value.javaClass.declaredFields
                .filter { !Modifier.isStatic(it.modifiers) && !it.isSynthetic && '$' !in it.name }
                .associate { field ->
                    field.isAccessible = true
                    field.name to toJson(field.get(value))
                }
        )
    }

    /** The plain Kotlin value of [element]: null, String, Boolean, Long, Double, List or Map. */
    fun toValue(element: JsonElement): Any? = when (element) {
        is JsonNull -> null
        is JsonPrimitive -> if (element.isString) {
            element.content
        } else {
            element.booleanOrNull ?: element.longOrNull ?: element.doubleOrNull ?: element.content
        }
        is JsonArray -> element.map(::toValue)
        is JsonObject -> element.mapValues { toValue(it.value) }
    }

    /** The text of a string, number or boolean; null for null, arrays and objects. */
    fun asString(element: JsonElement?): String? =
        (element as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

    fun toLong(element: JsonElement?): Long? = (element as? JsonPrimitive)?.longOrNull

    fun getObject(obj: JsonObject, key: String): JsonObject? = obj[key] as? JsonObject

    fun getArray(obj: JsonObject, key: String): JsonArray? = obj[key] as? JsonArray

    /** Only a JSON string counts. */
    fun getString(obj: JsonObject, key: String): String? =
        (obj[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    fun getLong(obj: JsonObject, key: String): Long? = toLong(obj[key])

    fun getBoolean(obj: JsonObject, key: String): Boolean? = (obj[key] as? JsonPrimitive)?.booleanOrNull
}

/** A line for the error log: [label], then the throwable. */
fun Throwable.describe(label: String): String = "$label,$this"
