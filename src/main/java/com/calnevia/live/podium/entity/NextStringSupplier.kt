/*
 * Returns the reader's next value as a string until the current JSON array or object has no more
 * items, then returns null, which ends a generateSequence built on it.
 */
package com.calnevia.live.podium.entity

import com.google.gson.stream.JsonReader

class NextStringSupplier(private val reader: JsonReader) : () -> String? {

    override fun invoke(): String? {
        return if (reader.hasNext())
            reader.nextString()
        else null
    }
}
