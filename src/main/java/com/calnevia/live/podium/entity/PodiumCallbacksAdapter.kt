/*
 * Gson adapter that reads a JSON array of keys into PodiumCallback constants, in array order.
 */
package com.calnevia.live.podium.entity

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

class PodiumCallbacksAdapter : TypeAdapter<List<PodiumCallback>>() {

    override fun read(reader: JsonReader): List<PodiumCallback> {
        // The sequence stops at the supplier's first null; endArray then expects the reader at the
        // array's close.
        reader.beginArray()
        // Unknown keys are dropped, and order is kept.
        val list = generateSequence(NextStringSupplier(reader))
            .mapNotNull { key -> PodiumCallback.values().firstOrNull { it.key == key } }
            .toList()
        reader.endArray()
        return list
    }

    override fun write(writer: JsonWriter, value: List<PodiumCallback>?) {
        // Not implemented
    }
}
