package emulator

import android.hardware.camera2.CameraCharacteristics
import logging.JournalLogger

/**
 * Looks for signs that the camera is not a real device's.
 */
fun interface EmulatorChecker {
    /** The names of the checks that found such a sign. */
    fun analyze(characteristics: CameraCharacteristics, logger: JournalLogger): List<String>
}
