package app.weldenia.license

import app.weldenia.AppTest
import app.weldenia.data.license.AccessState
import app.weldenia.data.license.AccessStatusDto
import app.weldenia.data.license.LicenseCache
import app.weldenia.data.license.LicenseRepository.LoadResult
import app.weldenia.data.license.LicenseState
import app.weldenia.data.license.NetErrors
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import retrofit2.Response

@RunWith(RobolectricTestRunner::class)
class LicenseRepositoryTest : AppTest() {

    @Test
    fun loadFallsBackToCacheOrReportsUnavailable() = runBlocking {
        val repo = app.container.licenseRepository
        license.stop()
        try {
            // With no server and no cache the result is Unavailable, state stays null and offline
            // stays false.
            val none = repo.load()
            assertTrue(none is LoadResult.Unavailable)
            assertNull(repo.state.value)
            assertFalse(repo.offline.value)

            LicenseCache(app).put(AccessStatusDto("dev-1", "ACTIVE", true))
            // With a cached ACTIVE status the result is Offline, and its state is also published.
            val cached = repo.load() as LoadResult.Offline
            assertEquals(AccessState.ACTIVE, cached.state.access)
            assertEquals(cached.state, repo.state.value)
            assertTrue(repo.offline.value)
        } finally {
            license.start()
        }
        val online = repo.load() as LoadResult.Online
        assertEquals(AccessState.EXPIRED, online.state.access)
        assertFalse(repo.offline.value)
        // The fresh answer replaces the cached one.
        assertEquals("EXPIRED", LicenseCache(app).get()?.access)
    }

    @Test
    fun netErrorsMapEachFailureToItsMessage() {
        // A 503 with an empty body, so only the status code can show in the message.
        val http = HttpException(Response.error<Any>(503, "".toResponseBody()))
        val expected = mapOf(
            UnknownHostException() to "Pas de connexion",
            SocketTimeoutException() to "trop de temps",
            ConnectException() to "injoignable",
            SSLException("x") to "TLS",
            http to "(503)",
            IOException() to "Erreur réseau",
            IllegalStateException() to "Une erreur est survenue",
        )
        // The four IOException subclasses must each get their own text rather than the generic
        // IOException one, and an exception outside IOException gets the catch-all message.
        expected.forEach { (e, text) -> assertTrue(text, NetErrors.friendly(e).contains(text)) }
    }

    @Test
    fun licenseStateFromMapsAccessAndCanPlay() {
        fun state(access: String) = LicenseState.from(AccessStatusDto("d", access, false))
        assertTrue(state("TRIAL").canPlay)
        assertTrue(state("ACTIVE").canPlay)
        assertFalse(state("EXPIRED").canPlay)
        // SUSPENDED maps to EXPIRED.
        assertEquals(AccessState.EXPIRED, state("SUSPENDED").access)
    }
}
