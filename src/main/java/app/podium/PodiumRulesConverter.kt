/*
 * Turns podium rules keyed by action name into rules keyed by PureLiveAction, for name-keyed maps
 * and for the rules file bundled as a raw resource.
 */
package app.podium

import android.content.Context
import com.calnevia.live.core.model.PureLiveAction
import com.calnevia.live.podium.entity.StageContainer
import com.google.gson.reflect.TypeToken
import res.R
import utils.FileUtils

object PodiumRulesConverter {

    /**
     * Rules keyed by action name; names of no action are dropped.
     */
    fun convert(podiumRules: Map<String, StageContainer>): Map<PureLiveAction, StageContainer> =
        podiumRules.mapNotNull { (name, rules) -> PureLiveAction.values().firstOrNull { it.name == name }?.to(rules) }.toMap()

    /**
     * The rules the SDK ships with, read through the same adapters as remote ones.
     */
    fun defaultRules(context: Context): Map<PureLiveAction, StageContainer> =
        context.resources.openRawResource(R.raw.podium_rules).reader().use {
            // The shared Gson reads a name-keyed map first, so convert then drops unknown names;
            // use closes the reader.
            convert(FileUtils.gson.fromJson(it, RulesType().type))
        }

    /**
     * A subclass, so the full generic map type reaches Gson despite erasure.
     */
    class RulesType : TypeToken<Map<String, StageContainer>>()
}
