package app.weldenia.data.license

import app.weldenia.BuildConfig
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/** Client du serveur de licence : Retrofit sur OkHttp, JSON kotlinx-serialization. */
object Network {
    /**
     * JVM system property naming another licence server (e.g. this machine's stand-in); without it
     * BuildConfig.LICENSE_BASE_URL is used.
     */
    const val LICENSE_URL_PROPERTY = "weldenia.license.url"

    private val json = Json { ignoreUnknownKeys = true }

    fun createLicenseApi(): LicenseApi {
        val base = System.getProperty(LICENSE_URL_PROPERTY) ?: BuildConfig.LICENSE_BASE_URL
        val client = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
        // The trailing slash keeps the base path when Retrofit resolves the relative endpoints.
        return Retrofit.Builder()
            .baseUrl(base.trimEnd('/') + "/")
            .client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(LicenseApi::class.java)
    }
}
