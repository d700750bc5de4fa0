package app.weldenia.billing

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import kotlin.coroutines.resume
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Achat Google Play (Play Billing Library). Les résultats arrivent sur [results] ; un achat réussi
 * doit encore être vérifié par le serveur de licence.
 */
class BillingManager(context: Context, private val productId: String) : PurchasesUpdatedListener {

    sealed interface PurchaseResult {
        data object Canceled : PurchaseResult
        data class Error(val message: String) : PurchaseResult
        data class Success(val productId: String, val purchaseToken: String) : PurchaseResult
    }

    /** Buffered, so a result emitted from a billing callback is never dropped for want of a collector. */
    private val _results = MutableSharedFlow<PurchaseResult>(extraBufferCapacity = 8)
    val results: SharedFlow<PurchaseResult> = _results.asSharedFlow()

    private val client: BillingClient = BillingClient.newBuilder(context.applicationContext)
        .setListener(this)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .build()

    /** Connecte le client si besoin, récupère le produit puis lance le parcours d'achat Play. */
    suspend fun launchPurchase(activity: Activity, productId: String = this.productId) {
        val setup = connect()
        if (setup.responseCode != BillingClient.BillingResponseCode.OK) return fail(setup)
        val query = QueryProductDetailsParams.newBuilder()
            .setProductList(
                listOf(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build(),
                ),
            )
            .build()
        val (result, details) = suspendCancellableCoroutine { cont ->
            client.queryProductDetailsAsync(query) { r, list -> if (cont.isActive) cont.resume(r to list) }
        }
        if (result.responseCode != BillingClient.BillingResponseCode.OK) return fail(result)
        val product = details.firstOrNull()
            ?: return emit(PurchaseResult.Error("Produit Google Play introuvable : $productId"))
        val flow = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(
                listOf(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product).build()),
            )
            .build()
        val launched = client.launchBillingFlow(activity, flow)
        // The purchase itself arrives later, in onPurchasesUpdated.
        if (launched.responseCode != BillingClient.BillingResponseCode.OK) fail(launched)
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        when (result.responseCode) {
            BillingClient.BillingResponseCode.OK -> purchases.orEmpty()
                .filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                .forEach { p -> emit(PurchaseResult.Success(p.products.firstOrNull() ?: productId, p.purchaseToken)) }
            BillingClient.BillingResponseCode.USER_CANCELED -> emit(PurchaseResult.Canceled)
            else -> fail(result)
        }
    }

    private suspend fun connect(): BillingResult {
        if (client.isReady) return BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
        return suspendCancellableCoroutine { cont ->
            client.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(result: BillingResult) {
                    if (cont.isActive) cont.resume(result)
                }

                override fun onBillingServiceDisconnected() {
                    if (cont.isActive) {
                        cont.resume(
                            BillingResult.newBuilder()
                                .setResponseCode(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
                                .build(),
                        )
                    }
                }
            })
        }
    }

    private fun fail(result: BillingResult) =
        emit(PurchaseResult.Error("Google Play indisponible (code ${result.responseCode}). Choisis un autre mode de paiement."))

    private fun emit(r: PurchaseResult) {
        _results.tryEmit(r)
    }
}
