/*
 * Reads a JSON array of key strings into Transformation entries and silently drops unknown keys,
 * e.g. ["abs", "x", "min"] gives [ABS, MIN].
 */
package com.calnevia.live.podium.entity

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

class TransformationsAdapter : TypeAdapter<List<Transformation>>() {

    override fun read(reader: JsonReader): List<Transformation> {
        val list = mutableListOf<Transformation>()

        reader.beginArray()

        // The sequence stops when NextStringSupplier returns null at the array's end, which leaves
        // the closing bracket for endArray to consume.
        generateSequence(NextStringSupplier(reader))
            .map(TransformationByKey)
            .filterNotNull()
            .forEach { list.add(it) }

        reader.endArray()

        return list
    }

    override fun write(writer: JsonWriter, value: List<Transformation>?) {
        // Not implemented
    }
}
