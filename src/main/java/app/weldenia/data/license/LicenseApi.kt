/*
 * Declares the license server's endpoints as Retrofit suspend functions covering device
 * registration and status, pricing, payment checkout and verification, code redemption and
 * transfers; the paths have no leading slash, so they resolve under the base URL's path.
 */
package app.weldenia.data.license

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/** Endpoints exposés par le serveur de licence (préfixe `/api/v1/`). */
interface LicenseApi {
    @POST("api/v1/devices/register")
    suspend fun register(@Body body: RegisterRequest): AccessStatusDto

    /**
     * Retrofit URL-encodes deviceId before placing it in the path segment.
     */
    @GET("api/v1/devices/{id}/status")
    suspend fun status(@Path("id") deviceId: String): AccessStatusDto

    @GET("api/v1/payments/pricing")
    suspend fun pricing(): PricingDto

    @GET("api/v1/payments/providers")
    suspend fun providers(): ProvidersResponse

    @POST("api/v1/payments/checkout")
    suspend fun checkout(@Body body: CheckoutRequest): CheckoutResponse

    @POST("api/v1/payments/verify")
    suspend fun verify(@Body body: VerifyRequest): VerifyResponse

    /**
     * verify, verifyGoogle and redeem all return VerifyResponse, so callers can handle their
     * results the same way.
     */
    @POST("api/v1/payments/google/verify")
    suspend fun verifyGoogle(@Body body: GoogleVerifyRequest): VerifyResponse

    @POST("api/v1/payments/redeem")
    suspend fun redeem(@Body body: RedeemRequest): VerifyResponse

    @POST("api/v1/transfer/create")
    suspend fun transferCreate(@Body body: TransferCreateRequest): TransferCreateResponse

    @POST("api/v1/transfer/redeem")
    suspend fun transferRedeem(@Body body: TransferRedeemRequest): TransferRedeemResponse
}
