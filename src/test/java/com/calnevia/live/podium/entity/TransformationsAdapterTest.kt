/*
 * Parses a condition with Gson and checks that its transformation list keeps known names in order
 * and drops unknown ones. It then applies them to one output.
 */
package com.calnevia.live.podium.entity

import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Test

class TransformationsAdapterTest {

    @Test
    fun readsKnownKeysInOrderAndAppliesThem() {
        val condition = Gson().fromJson(
            """{"output": "eyes", "transformations": ["diff", "unknown", "abs", "degrees"]}""",
            Stage.Condition::class.java,
        )
        assertEquals(listOf(Transformation.DIFF, Transformation.ABS, Transformation.DEGREES), condition.transformations)
        // |0.2 - 0.7| * 80
        assertEquals(40f, condition.value(listOf(mapOf("eyes" to AnalysisOutput.Value(0.2f, 0.7f))))!!, 1e-4f)
    }
}
