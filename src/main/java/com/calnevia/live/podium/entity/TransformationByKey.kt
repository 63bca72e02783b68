/*
 * Scans the Transformation entries in declaration order for a case-sensitive exact key match,
 * returning null for an unknown key.
 */
package com.calnevia.live.podium.entity

object TransformationByKey : (String) -> Transformation? {

    override fun invoke(key: String): Transformation? {
        return Transformation
            .values()
            .firstOrNull { it.key == key }
    }
}
