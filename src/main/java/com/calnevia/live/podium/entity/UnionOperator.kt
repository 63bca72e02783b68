/*
 * Two join modes, AND and OR, each carrying a lowercase key.
 */
package com.calnevia.live.podium.entity

/**
 * How a stage joins its conditions.
 */
enum class UnionOperator(val key: String) {
    AND("and"),
    OR("or"),
}
