/*
 * Two helpers: one merges rules into LiveSettings' podium rules, the other encodes any value as
 * JSON with the shared Gson.
 */
package app.common

import app.customization.LiveSettings
import com.calnevia.live.core.model.PureLiveAction
import com.calnevia.live.podium.entity.StageContainer
import utils.FileUtils

/**
 * Rules given here replace the settings' rules for the same actions.
 */
internal fun LiveSettings.applyPodiumRules(rules: Map<PureLiveAction, StageContainer>) {
    // A new map is assigned rather than the old one changed.
    podiumRules = podiumRules + rules
}

/**
 * The value as JSON under the key, for Prefs.putValues.
 */
internal fun jsonValue(key: String, value: Any?): Pair<String, String> = key to FileUtils.gson.toJson(value)
