package app.weldenia.stubs

import app.weldenia.data.license.AccessStatusDto
import app.weldenia.data.license.CheckoutRequest
import app.weldenia.data.license.CheckoutResponse
import app.weldenia.data.license.GoogleVerifyRequest
import app.weldenia.data.license.PricingDto
import app.weldenia.data.license.ProviderInfo
import app.weldenia.data.license.ProvidersResponse
import app.weldenia.data.license.RedeemRequest
import app.weldenia.data.license.RegisterRequest
import app.weldenia.data.license.TransferCreateRequest
import app.weldenia.data.license.TransferCreateResponse
import app.weldenia.data.license.TransferRedeemRequest
import app.weldenia.data.license.TransferRedeemResponse
import app.weldenia.data.license.VerifyRequest
import app.weldenia.data.license.VerifyResponse
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * STAND-IN for the licence server (the app's LicenseApi), which can't be had here. It serves every
 * LicenseApi endpoint over HTTP on 127.0.0.1 and always refuses a licence: register and status
 * answer EXPIRED and unlicensed; verify, Google verify and redeem answer not activated. Pricing
 * and payment methods come from its settings file license-server.json; a checkout gets an id and
 * a payment URL that never completes. Transfer create/redeem do the real work: the config is kept
 * under a fresh code and given back once; an unknown code is a 404.
 */
class LicenseServer(private var port: Int = 0) {

    @Serializable
    private class Settings(val pricing: PricingDto, val providers: List<ProviderInfo>)

    private val json = Json { ignoreUnknownKeys = true }
    private val settings = json.decodeFromString<Settings>(
        LicenseServer::class.java.getResource("/license-server.json")!!.readText(),
    )
    private val devices = ConcurrentHashMap<String, String>() // fingerprint -> device id
    private val transfers = ConcurrentHashMap<String, String>() // code -> config
    private val calls = ConcurrentHashMap<String, AtomicInteger>()
    private var server: HttpServer? = null

    val baseUrl: String get() = "http://127.0.0.1:$port"

    /** How many requests reached [path] (e.g. "payments/verify"). */
    fun count(path: String): Int = calls[path]?.get() ?: 0

    /** Starts listening; after [stop], starts again on the same port. */
    fun start(): LicenseServer {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/api/v1/") { ex -> try { handle(ex) } finally { ex.close() } }
        s.start()
        port = s.address.port
        server = s
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.removePrefix("/api/v1/")
        val body = ex.requestBody.readBytes().decodeToString()
        calls.getOrPut(if (path.endsWith("/status")) "devices/status" else path) { AtomicInteger() }.incrementAndGet()
        val answer: String? = when {
            path == "devices/register" -> {
                val req = json.decodeFromString<RegisterRequest>(body)
                val id = devices.getOrPut(req.fingerprint) { "dev-" + UUID.randomUUID() }
                json.encodeToString(refused(id))
            }
            path.startsWith("devices/") && path.endsWith("/status") -> {
                val id = path.removePrefix("devices/").removeSuffix("/status")
                if (id in devices.values) json.encodeToString(refused(id)) else null
            }
            path == "payments/pricing" -> json.encodeToString(settings.pricing)
            path == "payments/providers" -> json.encodeToString(ProvidersResponse(settings.providers))
            path == "payments/checkout" -> {
                json.decodeFromString<CheckoutRequest>(body)
                val id = UUID.randomUUID().toString()
                json.encodeToString(CheckoutResponse(id, "$baseUrl/pay/$id"))
            }
            path == "payments/verify" -> notActivated(json.decodeFromString<VerifyRequest>(body).deviceId)
            path == "payments/google/verify" -> notActivated(json.decodeFromString<GoogleVerifyRequest>(body).deviceId)
            path == "payments/redeem" -> notActivated(json.decodeFromString<RedeemRequest>(body).deviceId)
            path == "transfer/create" -> {
                val req = json.decodeFromString<TransferCreateRequest>(body)
                var code: String
                do code = (1..6).map { CODE_CHARS.random() }.joinToString("") while (transfers.putIfAbsent(code, req.config) != null)
                json.encodeToString(TransferCreateResponse(code, 600))
            }
            path == "transfer/redeem" -> transfers.remove(json.decodeFromString<TransferRedeemRequest>(body).code)
                ?.let { json.encodeToString(TransferRedeemResponse(it, licenseTransferred = false)) }
            else -> null
        }
        val bytes = (answer ?: """{"error":"not found"}""").toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(if (answer != null) 200 else 404, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun refused(deviceId: String) = AccessStatusDto(deviceId = deviceId, access = "EXPIRED", licensed = false)

    private fun notActivated(deviceId: String) = json.encodeToString(VerifyResponse(activated = false, status = refused(deviceId)))

    private companion object {
        const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    }
}
