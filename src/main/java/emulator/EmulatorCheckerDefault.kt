/*
 * Tests the device against six fixed signs, three from Build strings and three from the camera's
 * characteristics. It returns the names of the signs that match and logs each one. When nothing
 * matches, the result is an empty list.
 */
package emulator

import android.hardware.camera2.CameraCharacteristics
import android.os.Build
import logging.JournalLogger

/**
 * Emulator signs in the build and in the camera's characteristics.
 */
class EmulatorCheckerDefault : EmulatorChecker {

    override fun analyze(characteristics: CameraCharacteristics, logger: JournalLogger): List<String> {
        val physicalSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)
        // A missing physical size counts as a sign, as does a zero or negative sensor side. A
        // missing or empty focal-length array also counts. mapOf keeps insertion order, so matches
        // come back in this order.
        val checks = mapOf(
            "build_fingerprint" to (Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")),
            "build_hardware" to (Build.HARDWARE in listOf("goldfish", "ranchu")),
            "build_model" to (Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")),
            "camera_legacy" to (characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL) ==
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY),
            "camera_sensor_size" to (physicalSize == null || physicalSize.width <= 0f || physicalSize.height <= 0f),
            "camera_focal_lengths" to (characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)?.isEmpty() ?: true),
        )
        val found = checks.filterValues { it }.keys.toList()
        found.forEach { logger.log("EmulatorChecker", "emulator sign: $it") }
        return found
    }
}
