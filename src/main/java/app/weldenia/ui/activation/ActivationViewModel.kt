package app.weldenia.ui.activation

import android.app.Activity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.weldenia.billing.BillingManager
import app.weldenia.data.license.LicenseRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Orchestration du paiement sur l'écran d'activation.
 *
 *  1. L'utilisateur choisit d'abord le palier (`single` / `household`) — cf. [UiState.TierPick].
 *  2. Puis le mode de paiement ([UiState.Picker]) ou l'achat Google Play.
 *  3. Ou bien il saisit un code d'accès ([UiState.Redeem]).
 */
class ActivationViewModel(
    private val repo: LicenseRepository,
    private val billing: BillingManager,
) : ViewModel() {

    data class Method(val name: String, val label: String, val kind: String)

    sealed interface UiState {
        /** Chargement du tarif + listing des méthodes. */
        data object Loading : UiState
        /** Choix du palier (localisé par tarif : single / household). */
        data class TierPick(
            val single: String,
            val household: String,
            val householdSeats: Int,
        ) : UiState
        /** Choix du mode de paiement. */
        data class Picker(val methods: List<Method>) : UiState
        data object Creating : UiState
        /** Paiement en attente : [url] mène à la page de paiement ; le serveur est interrogé jusqu'à l'activation. */
        data class AwaitingPayment(val provider: String, val url: String) : UiState
        /** Achat via Google Play en cours de règlement / vérification serveur. */
        data object Processing : UiState
        /** Saisie d'un code d'accès. */
        data class Redeem(val code: String, val error: String?, val submitting: Boolean) : UiState
        data class Activated(val code: String?, val seats: Int) : UiState
        data class Error(val message: String) : UiState
    }

    private var methods: List<Method> = DEFAULT_METHODS

    private var selectedTier: String = TIER_SINGLE
    private var householdSeats: Int = DEFAULT_HOUSEHOLD_SEATS

    var ui: UiState by mutableStateOf<UiState>(UiState.Loading)
        private set

    private var pollJob: Job? = null

    init {
        // Les résultats d'achat Google Play arrivent via le flux du gestionnaire de facturation.
        viewModelScope.launch { billing.results.collect { handleBillingResult(it) } }
        loadInitial()
    }

    fun loadInitial() {
        viewModelScope.launch {
            ui = UiState.Loading
            var single = DEFAULT_SINGLE_PRICE
            var household = DEFAULT_HOUSEHOLD_PRICE
            // If pricing fails, both labels keep their defaults and householdSeats keeps its
            // previous value.
            runCatching { repo.getPricing() }.getOrNull()?.let { p ->
                single = formatPrice(p.single.amountCents)
                household = formatPrice(p.household.amountCents)
                householdSeats = p.household.maxDevices
            }
            // A failed or empty provider list falls back to DEFAULT_METHODS, so the picker is
            // never empty.
            methods = runCatching { repo.listProviders().map { Method(it.name, it.label, it.kind) } }
                .getOrDefault(emptyList())
                .ifEmpty { DEFAULT_METHODS }
            ui = UiState.TierPick(single, household, householdSeats)
        }
    }

    /** Palier choisi → choix du mode de paiement. */
    fun chooseTier(tier: String) { selectedTier = tier; ui = UiState.Picker(methods) }

    /**
     * Going back reloads pricing and providers instead of reusing the cached values.
     */
    fun backToTier() { pollJob?.cancel(); loadInitial() }

    fun backToPicker() { pollJob?.cancel(); ui = UiState.Picker(methods) }

    /**
     * Crée le checkout pour le fournisseur choisi et le palier sélectionné, affiche l'URL de paiement
     * puis interroge le serveur jusqu'à l'activation.
     */
    fun startCheckout(provider: String) {
        pollJob?.cancel()
        viewModelScope.launch {
            ui = UiState.Creating
            try {
                val co = repo.createCheckout(provider, selectedTier)
                ui = UiState.AwaitingPayment(provider, co.url)
                // The poll runs as a child of this coroutine and is kept in pollJob, so
                // backToPicker, backToTier, a new checkout or onCleared can stop it.
                pollJob = launch { poll(provider, co.checkoutId) }
            } catch (e: Exception) {
                ui = UiState.Error(e.message ?: "Impossible de créer le paiement")
            }
        }
    }

    /**
     * Achat Google Play : le plan choisi (household → produit household, sinon lifetime) →
     * [BillingManager.launchPurchase] lance l'achat Play ; le résultat est traité par
     * [handleBillingResult]. Affiche « Processing » pendant le traitement.
     */
    fun startGoogle(activity: Activity) {
        // Any tier other than household buys the lifetime product.
        val productId = if (selectedTier == TIER_HOUSEHOLD) "household" else "lifetime"
        viewModelScope.launch {
            ui = UiState.Processing
            billing.launchPurchase(activity, productId)
        }
    }

    /** Ouvre l'écran de saisie d'un code d'accès. */
    fun openRedeem() { ui = UiState.Redeem("", null, false) }

    fun onRedeemCodeChange(value: String) {
        val s = ui
        // Edits are ignored outside Redeem, and typing clears the previous error.
        if (s is UiState.Redeem) ui = s.copy(code = value, error = null)
    }

    /** Soumet le code → palier activé → l'écran Activated. */
    fun submitRedeem() {
        val s = ui as? UiState.Redeem ?: return
        if (s.code.isBlank()) return
        // Setting submitting before the launch lets the screen block a second submit while the
        // request runs.
        ui = s.copy(submitting = true, error = null)
        viewModelScope.launch {
            // The code is sent trimmed, but the state keeps what was typed. Any exception is
            // treated as refused and shows the same message.
            val granted = runCatching { val r = repo.redeem(s.code.trim()); r.activated || r.status.access == "ACTIVE" }.getOrDefault(false)
            // Redeem returns no activation code or seat count here, so Activated gets null and 0.
            ui = if (granted) UiState.Activated(null, 0) else UiState.Redeem(s.code, "Code invalide ou déjà utilisé", false)
        }
    }

    /**
     * Traite le résultat d'un achat Google Play (cf. [BillingManager.results]). En cas de
     * succès : vérifie le jeton côté serveur, puis affiche [UiState.Activated] ou
     * [UiState.Error] selon la confirmation serveur.
     */
    private suspend fun handleBillingResult(r: BillingManager.PurchaseResult) {
        when (r) {
            // A canceled purchase returns to the payment method picker.
            BillingManager.PurchaseResult.Canceled -> ui = UiState.Picker(methods)
            is BillingManager.PurchaseResult.Error -> ui = UiState.Error(r.message)
            is BillingManager.PurchaseResult.Success -> {
                ui = UiState.Processing
                val status = runCatching {
                    val res = repo.verifyGoogle(r.productId, r.purchaseToken)
                    if (res.activated || res.status.access == "ACTIVE") res.status else null
                }.getOrNull()
                if (status != null) {
                    ui = UiState.Activated(status.activationCode, status.seatsUsed)
                } else {
                    ui = UiState.Error("Paiement Google Play non confirmé")
                }
            }
        }
    }

    private suspend fun poll(provider: String, checkoutId: String) {
        // If no tick confirms within MAX_TICKS, polling ends without changing ui, so
        // AwaitingPayment stays shown.
        repeat(MAX_TICKS) {
            // The delay comes before each check, so the first verify runs 4 s after the checkout
            // is created.
            delay(POLL_INTERVAL_MS)
            // A failed request counts as a used tick, like a non-activated answer. Access is
            // granted when either activated or an ACTIVE status is reported.
            val v = runCatching { val res = repo.verify(checkoutId, provider); if (res.activated || res.status.access == "ACTIVE") res.status else null }.getOrNull()
            if (v != null) {
                ui = UiState.Activated(v.activationCode, v.seatsUsed)
                return
            }
        }
    }

    /**
     * For example, 1500 gives "15 $" and 1499 gives "14.99 $" or "14,99 $" depending on the
     * default locale's decimal separator.
     */
    private fun formatPrice(cents: Int): String =
        if (cents % 100 == 0) "${cents / 100} $" else "%.2f $".format(Locale.getDefault(), cents / 100.0)

    override fun onCleared() {
        pollJob?.cancel()
    }

    private companion object {
        const val DEFAULT_SINGLE_PRICE = "9,99 $"
        const val DEFAULT_HOUSEHOLD_PRICE = "14,99 $"
        const val DEFAULT_HOUSEHOLD_SEATS = 3
        const val TIER_SINGLE = "single"
        const val TIER_HOUSEHOLD = "household"
        const val POLL_INTERVAL_MS = 4_000L
        // 150 × 4 s ≈ 10 min d'attente maximale.
        const val MAX_TICKS = 150

        // Menu par défaut si la liste des fournisseurs est vide ou indisponible.
        val DEFAULT_METHODS = listOf(
            Method("gumroad", "Carte bancaire (Gumroad)", "qr"),
            Method("crypto", "Cryptomonnaie", "qr"),
        )
    }
}
