/*
 * Each callback has a lowercase key; PodiumCallbacksAdapter finds constants by that key, not by
 * name.
 */
package com.calnevia.live.podium.entity

/**
 * What a stage asks of its session, by the key the rules name.
 */
enum class PodiumCallback(val key: String) {
    HINT("hint"),
    WARNING("warning"),
    NOTICE("notice"),
    READY("ready"),
    FAIL("fail"),
    RESET("reset"),
    FINISH("finish"),
}
