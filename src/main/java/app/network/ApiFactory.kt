/*
 * Declares the Retrofit service for licence activation, meter increments and analysis upload, and
 * builds a fresh client each time createApiService runs. The address is read from the system
 * property once, when the object loads, and a value the host sets later is used by every client
 * built after that.
 */
package app.network

import com.calnevia.live.network.model.ActivationResponse
import com.calnevia.live.network.model.AnalysisResponse
import com.calnevia.live.network.model.IncrementAttributesRequest
import com.calnevia.live.network.model.LicenseActivationRequest
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

/**
 * The licence and analysis API. Its address is a setting: the system property calnevia.api.url,
 * or baseUrl set by the host.
 */
object ApiFactory {
    var baseUrl: String? = System.getProperty("calnevia.api.url")

    /**
     * Fails with IllegalStateException when no address is set; Retrofit also rejects a base URL
     * whose path does not end in a slash.
     */
    fun createApiService(): ApiService = Retrofit.Builder()
        .baseUrl(checkNotNull(baseUrl) { "No API address: set calnevia.api.url" })
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ApiService::class.java)
}

interface ApiService {
    @POST("licenses/activate")
    suspend fun activateLicense(@Body body: LicenseActivationRequest): Response<ActivationResponse>

    @POST("meter-attributes/{id}/increment")
    suspend fun incrementAttributes(@Path("id") id: String, @Body body: IncrementAttributesRequest): Response<Unit>

    /**
     * payload and metadata travel as named JSON parts, while each media part brings its own name.
     */
    @Multipart
    @POST("analyses")
    suspend fun upload(
        @Part("payload") payload: RequestBody,
        @Part("metadata") metadata: RequestBody,
        @Part media: List<MultipartBody.Part>,
    ): Response<AnalysisResponse>
}
