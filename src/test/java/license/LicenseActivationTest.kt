/*
 * Checks online licence activation and meter-attribute increments over HTTP. Most tests point
 * ApiFactory.baseUrl at a MockWebServer whose queued answers decide the outcome; one starts
 * LicenseServer on a free port instead. activate builds a licensed manager with the given online
 * licence, awaits activation and returns the failure as an AnalysisException. Each server answer
 * is expected to map to one errorCode.
 */
package license

import app.network.ApiFactory
import app.util.Prefs
import com.calnevia.live.network.model.MeterAttribute
import com.calnevia.live.security.model.LicensePayload
import kotlinx.coroutines.runBlocking
import license.errors.AnalysisException
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.LicenseServer
import testing.initLicensed

@RunWith(RobolectricTestRunner::class)
class LicenseActivationTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own server, and shutDown
     * closes it afterwards.
     */
    private val server = MockWebServer()

    @After
    fun shutDown() = server.shutdown()

    /**
     * A successful activation leaves exceptionOrNull as null, and the cast then throws, failing
     * the test.
     */
    private fun activate(onlineLicense: LicensePayload.OnlineLicense = LicensePayload.OnlineLicense("product", "key")) =
        runBlocking {
            initLicensed(configs = LicensePayload.Configs(onlineLicense = onlineLicense)).activateOnlineLicenseAsync().await()
        }.exceptionOrNull() as AnalysisException

    @Test
    fun eachServerRefusalGivesItsCode() {
        // baseUrl is global, so every test sets it before any network call.
        ApiFactory.baseUrl = server.url("/").toString()
        // Each triple gives the status, the body and the expected errorCode. For example, a 400
        // with a known code maps to its own number, while a 400 with an unknown code and a 502
        // both give 25. Statuses from 401 to 500 in this list give 15.
        val answers = listOf(
            Triple(400, """{"code": "INVALID_LICENSE_KEY"}""", 19),
            Triple(400, """{"code": "REVOKED_LICENSE"}""", 18),
            Triple(400, """{"code": "INVALID_PRODUCT_ID"}""", 17),
            Triple(400, """{"code": "ACTIVATION_LIMIT_REACHED"}""", 32),
            Triple(400, """{"code": "METER_ATTRIBUTE_USES_LIMIT_REACHED"}""", 22),
            Triple(400, """{"message": "The Key field is required."}""", 14),
            Triple(400, """{"code": "SOMETHING_ELSE"}""", 25),
            Triple(401, "{}", 15),
            Triple(403, "{}", 15),
            Triple(404, "{}", 15),
            Triple(409, "{}", 15),
            Triple(429, "{}", 15),
            Triple(500, "{}", 15),
            Triple(502, "{}", 25),
            Triple(200, """{"activationToken": "no-payload"}""", 27),
            Triple(200, """{"activationToken": "head.%%%.signature"}""", 24),
        )
        answers.forEach { (status, body, code) ->
            server.enqueue(MockResponse().setResponseCode(status).setBody(body))
            // The assertion message names the status and body, so a failure shows which answer was
            // mapped wrongly.
            assertEquals("$status $body", code, activate().errorCode)
        }
        // takeRequest returns the first recorded request only; every activation above sends to the
        // same path with the same licence, so that one stands for them all.
        val request = server.takeRequest()
        assertEquals("/licenses/activate", request.path)
        val body = request.body.readUtf8()
        // The online licence's product goes out as licEmail and its key as licKey.
        assertTrue(body, body.contains(""""licEmail":"product","licKey":"key""""))
    }

    @Test
    fun theLicenceServerStandInRefusesActivation() {
        // Port 0 lets the server pick a free port, which address.port then reports.
        val standIn = LicenseServer.start(0)
        ApiFactory.baseUrl = "http://localhost:${standIn.address.port}/"
        try {
            val invalidKey = activate()
            assertEquals(19, invalidKey.errorCode)
            assertEquals("The license key is invalid. Please contact us.", invalidKey.message)
            // A null key is refused with 14, the same code as the 400 answer that says the Key
            // field is required.
            val noKey = activate(LicensePayload.OnlineLicense("product", null))
            assertEquals(14, noKey.errorCode)
            assertEquals("Invalid request to the online license server. Please contact us.", noKey.message)
        } finally {
            // Stopping in finally frees the port even when an assertion above fails.
            standIn.stop(0)
        }
    }

    @Test
    fun incrementingADevicesAttributeCallsTheServerAndMarksTheDevice() {
        ApiFactory.baseUrl = server.url("/").toString()
        // An empty MockResponse answers 200 with no body.
        server.enqueue(MockResponse())
        val manager = initLicensed()
        val incremented = "com.calnevia.live.KEY_DEVICE_METER_ATTRIBUTE_INCREMENTED"
        // The flag is cleared first, so finding it true afterwards shows that this call set it.
        Prefs.putBoolean(incremented, false)

        val attribute = MeterAttribute("devices-1", MeterAttribute.Type.DEVICES, totalUses = 0, allowedUses = 1)
        // incrementDelay of 0 sends the request at once, and join waits for the job to finish
        // before the request is read.
        runBlocking { manager.incrementMeterAttributeAsync("aid-1", "product", attribute, incrementDelay = 0).join() }

        val request = server.takeRequest()
        // The attribute's id goes into the path.
        assertEquals("/meter-attributes/devices-1/increment", request.path)
        assertEquals(
            """{"aid":"aid-1","productId":"product","appId":"00000000-0000-0000-0000-000000000000"}""",
            request.body.readUtf8(),
        )
        assertTrue(Prefs.getBoolean(incremented))
    }
}
