/*
 * Reads one JSON string and returns the UnionOperator whose key matches it, or null when no key
 * matches or when the reader itself is null.
 */
package com.calnevia.live.podium.entity

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

class UnionOperatorAdapter : TypeAdapter<UnionOperator>() {

    override fun read(reader: JsonReader?): UnionOperator? {
        val unionOperator = reader?.nextString()

        return UnionOperator.values().firstOrNull { it.key == unionOperator }
    }

    override fun write(writer: JsonWriter?, value: UnionOperator?) {}
}
