/*
 * Builds a liveness controller for a given screen, and nothing more.
 */
package session

import contract.LivenessScreen

internal object LivenessControllerFactory {
    fun create(screen: LivenessScreen) = LivenessController(screen)
}
