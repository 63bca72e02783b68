/*
 * Checks how SDK init handles licence sources. It tries each source and records a refusal for
 * every one that fails, then throws one LicenseException that joins them all. Afterwards,
 * LicenseManager.license() throws with init's message embedded. Licence files are written into a
 * TemporaryFolder, which the rule removes after the test.
 */
package license

import android.util.Base64
import com.calnevia.live.PureLiveLivenessSDK
import license.errors.LicenseException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LicenseLoadingTest {

    @get:Rule
    val folder = TemporaryFolder()

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Writes the text into a new file in the temporary folder and returns that file's path.
     */
    private fun licenseFile(name: String, text: String) = folder.newFile(name).apply { writeText(text) }.path

    /** A well-formed licence; its signature is not one the verifier accepts. */
    private fun licenseFile(name: String, expires: String, appId: String) = licenseFile(
        name,
        """{"payloadB64": "${Base64.encodeToString("""{"expires": "$expires", "appIds": ["$appId"]}""".toByteArray(), Base64.NO_WRAP)}", "signature": "c2lnbmF0dXJl"}""",
    )

    @Test
    fun initTriesFileSourcesFirstAndKeepsEveryRefusal() {
        // With no sources at all, init fails before trying anything.
        val noSource = assertThrows(LicenseException::class.java) { PureLiveLivenessSDK.init(app, emptyList()) }
        assertEquals("App must have a license", noSource.message)

        val missing = folder.root.resolve("missing.json").path
        val badJson = licenseFile("bad.json", "{not json")
        val expired = licenseFile("expired.json", "2020-01-01", app.packageName)
        val otherApp = licenseFile("other.json", "2999-12-31", "com.example.other")
        val wellFormed = licenseFile("wellformed.json", "2999-12-31", app.packageName)
        // The raw resource comes first in this list, yet the expected order below has every file's
        // refusal before the final "License not found".
        val sources = listOf(LicenseSource.RawResource(0)) +
            listOf(missing, badJson, expired, otherApp, wellFormed).map { LicenseSource.FileSource(it) }

        val error = assertThrows(LicenseException::class.java) { PureLiveLivenessSDK.init(app, sources) }
        val refusals = listOf(
            "License error. License at $missing not found, ",
            "License error. Cannot parse license at $badJson, invalid format (",
            "License error. License at $expired has expired, ",
            "License error. Bundle ${app.packageName} is not in the list allowed by license, ",
            "License error. Cannot parse license at $wellFormed, invalid format, ",
            "License error. License not found",
        ).map { error.message!!.indexOf(it) }
        // indexOf gives -1 for any message not found. Dropping those and sorting matches the full
        // list only if every message is present and appears in this order; for example, [5, -1]
        // filters to [5], which does not equal [5, -1].
        assertEquals(refusals.filter { it >= 0 }.sorted(), refusals)

        // Any use of the licence after a failed init throws, carrying init's whole message in
        // parentheses.
        val later = assertThrows(LicenseException::class.java) { LicenseManager.license().hasOnlineLicense }
        assertEquals("License is not initialized (${error.message})", later.message)
    }
}
