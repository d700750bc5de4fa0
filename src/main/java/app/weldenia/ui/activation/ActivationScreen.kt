/*
 * Drives an activation flow in which the view model's `ui` state decides everything the screen
 * shows. `ActivationScreen` reads `vm.ui` and picks one sub-view for each state. It wires each
 * view's buttons back to view-model methods, so every step change happens in the view model and
 * the screen only redraws the new state. Payment methods of kind "native" get the hosting Activity
 * found by walking the context chain. Every other method goes to a web checkout by its name, and
 * the resulting URL is shown as a QR code with a tappable link. The screen is left through
 * `onActivated`, either at once or after the user has seen a household code and pressed Continue.
 */
package app.weldenia.ui.activation

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.weldenia.R

/**
 * Écran de déblocage : choix du palier (Solo / Famille / j'ai un code) →
 * méthode de paiement → Google OU QR de paiement web.
 */
@Composable
fun ActivationScreen(
    vm: ActivationViewModel,
    trialExpired: Boolean = false,
    onActivated: () -> Unit,
) {
    // The state is read once per composition, so the `LaunchedEffect` key and the `when` branch
    // below always work on the same value.
    val ui = vm.ui
    // The context is captured here because `LocalContext.current` can only be read in composable
    // code, not inside the click lambda that later needs the Activity.
    val context = LocalContext.current

    // Activation réussie sans code à afficher → on quitte.
    LaunchedEffect(ui) {
        // The effect is keyed on the state object, so it reruns each time `ui` changes. When an
        // `Activated` state carries a code, nothing happens here, and the user leaves through the
        // Continue button in `ActivatedView` instead.
        if (ui is ActivationViewModel.UiState.Activated && ui.code == null) onActivated()
    }

    // `verticalScroll` lets the taller states, such as the QR code plus URL or the household code
    // with its help text, fit on small screens. The padding comes after the scroll modifier, so it
    // scrolls with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The expired-trial heading appears only when the caller passes `trialExpired`, and the
        // unlock title below adjusts its top spacing to match.
        if (trialExpired) {
            Text(
                stringResource(R.string.trial_expired_title),
                color = MaterialTheme.colorScheme.onBackground,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.headlineSmall,
            )
        }
        // The top padding is 8dp only when the expired heading sits above this title and 0dp
        // otherwise, so the title never gets a gap above it when it is the first text.
        Text(
            stringResource(R.string.unlock_title),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(top = if (trialExpired) 8.dp else 0.dp, bottom = 24.dp),
        )

        // Each state maps to exactly one view. `Loading` and `Creating` share the same bare
        // spinner, with no way back while it shows.
        when (ui) {
            ActivationViewModel.UiState.Loading,
            ActivationViewModel.UiState.Creating -> {
                CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
            }
            is ActivationViewModel.UiState.TierPick -> {
                TierPicker(
                    state = ui,
                    onPickTier = vm::chooseTier,
                    onHaveCode = vm::openRedeem,
                )
            }
            is ActivationViewModel.UiState.Picker -> {
                MethodPicker(
                    methods = ui.methods,
                    onPick = { method ->
                        if (method.kind == "native") {
                            // `startGoogle` receives the Activity returned by `findActivity`. When
                            // the context chain holds no Activity, `let` skips the call and the
                            // click has no visible effect.
                            context.findActivity()?.let(vm::startGoogle)
                        } else {
                            // Any kind other than "native", including an unknown one, is treated
                            // as a web checkout identified by the method's name.
                            vm.startCheckout(method.name)
                        }
                    },
                    onBack = vm::backToTier,
                )
            }
            is ActivationViewModel.UiState.AwaitingPayment -> {
                // Only the checkout URL reaches the view. The single way out offered here is
                // `backToPicker`, which returns to the method list rather than the tier step.
                QrPaymentView(
                    url = ui.url,
                    onChangeMethod = vm::backToPicker,
                )
            }
            ActivationViewModel.UiState.Processing -> {
                // `Processing` shows only a spinner and text with no buttons, so the user has no
                // way to leave from here.
                ProcessingView()
            }
            is ActivationViewModel.UiState.Activated -> {
                // Continue is wired to `onActivated` here; it is displayed only when a code is
                // present, matching the effect above that exits automatically when there is none.
                ActivatedView(code = ui.code, onContinue = onActivated)
            }
            is ActivationViewModel.UiState.Redeem -> {
                // The field is controlled by state. Typing goes to `onRedeemCodeChange`, and the
                // text shown comes back from `state.code`, so the view model owns the value.
                RedeemView(
                    state = ui,
                    onChange = vm::onRedeemCodeChange,
                    onSubmit = vm::submitRedeem,
                    onBack = vm::backToTier,
                )
            }
            is ActivationViewModel.UiState.Error -> {
                // The error view offers a single Back button that always returns to the tier step,
                // whatever step failed.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        ui.message,
                        color = MaterialTheme.colorScheme.error,
                        textAlign = TextAlign.Center,
                    )
                    Button(
                        onClick = vm::backToTier,
                        modifier = Modifier.padding(top = 16.dp),
                        contentPadding = PaddingValues(horizontal = 24.dp, vertical = 12.dp),
                    ) { Text(stringResource(R.string.back)) }
                }
            }
        }
    }
}

/**
 * Sends one of two fixed tier strings, "single" or "household", to the caller. The prices and seat
 * count in the labels come from the `TierPick` state.
 */
@Composable
private fun TierPicker(
    state: ActivationViewModel.UiState.TierPick,
    onPickTier: (String) -> Unit,
    onHaveCode: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Button(
            onClick = { onPickTier("single") },
            modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
            contentPadding = PaddingValues(horizontal = 24.dp, vertical = 14.dp),
        ) { Text(stringResource(R.string.tier_single, state.single)) }
        Button(
            onClick = { onPickTier("household") },
            modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
            contentPadding = PaddingValues(horizontal = 24.dp, vertical = 14.dp),
        ) {
            // The seat count is passed before the household value, so the placeholders in
            // `tier_household` must follow the same order.
            Text(
                stringResource(
                    R.string.tier_household,
                    state.householdSeats,
                    state.household,
                ),
            )
        }
        TextButton(onClick = onHaveCode, modifier = Modifier.padding(top = 8.dp)) {
            Text(stringResource(R.string.have_code))
        }
    }
}

/**
 * Lays out one full-width button per method, in list order. An empty list leaves only the heading
 * and the Back button.
 */
@Composable
private fun MethodPicker(
    methods: List<ActivationViewModel.Method>,
    onPick: (ActivationViewModel.Method) -> Unit,
    onBack: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            stringResource(R.string.choose_payment_method),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(bottom = 16.dp),
        )
        methods.forEach { method ->
            Button(
                onClick = { onPick(method) },
                modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                contentPadding = PaddingValues(horizontal = 24.dp, vertical = 14.dp),
            ) { Text(method.label) }
        }
        TextButton(onClick = onBack, modifier = Modifier.padding(top = 8.dp)) {
            Text(stringResource(R.string.back))
        }
    }
}

/**
 * Shows a small inline spinner with a status line and no actions.
 */
@Composable
private fun ProcessingView() {
    Row(verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = MaterialTheme.colorScheme.primary,
        )
        Text(
            stringResource(R.string.activation_processing),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(start = 12.dp),
        )
    }
}

/**
 * With a null code, only the done title appears and there is no button; `ActivationScreen`'s
 * effect leaves the screen in that case. With a code, the code and its help text are shown, and
 * Continue calls `onContinue`.
 */
@Composable
private fun ActivatedView(code: String?, onContinue: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            stringResource(R.string.activation_done),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.titleMedium,
        )
        if (code != null) {
            Text(
                stringResource(R.string.household_code_title),
                color = MaterialTheme.colorScheme.onBackground,
                modifier = Modifier.padding(top = 24.dp),
            )
            Text(
                code,
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.headlineSmall,
                modifier = Modifier.padding(vertical = 8.dp),
            )
            Text(
                stringResource(R.string.household_code_help),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 8.dp),
            )
            Button(
                onClick = onContinue,
                modifier = Modifier.padding(top = 24.dp),
                contentPadding = PaddingValues(horizontal = 24.dp, vertical = 12.dp),
            ) { Text(stringResource(R.string.continue_label)) }
        }
    }
}

/**
 * Any error is shown under the field and also marks the field itself as in error through
 * `isError`.
 */
@Composable
private fun RedeemView(
    state: ActivationViewModel.UiState.Redeem,
    onChange: (String) -> Unit,
    onSubmit: () -> Unit,
    onBack: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            stringResource(R.string.redeem_title),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(bottom = 16.dp),
        )
        OutlinedTextField(
            value = state.code,
            onValueChange = onChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.redeem_hint)) },
            singleLine = true,
            isError = state.error != null,
        )
        if (state.error != null) {
            Text(
                state.error,
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.padding(top = 8.dp),
            )
        }
        // Submit is enabled only while no request is running and the code has a non-whitespace
        // character. For example, "   " keeps it disabled, while " AB " enables it.
        Button(
            onClick = onSubmit,
            enabled = !state.submitting && state.code.isNotBlank(),
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
            contentPadding = PaddingValues(horizontal = 24.dp, vertical = 14.dp),
        ) { Text(stringResource(R.string.redeem_submit)) }
        TextButton(onClick = onBack, modifier = Modifier.padding(top = 8.dp)) {
            Text(stringResource(R.string.back))
        }
    }
}

/**
 * `remember(url)` rebuilds the QR bitmap only when the URL changes, not on every recomposition. If
 * `QrCode.generate` returns null, the image is skipped and the URL link below still lets the user
 * pay.
 */
@Composable
private fun QrPaymentView(url: String, onChangeMethod: () -> Unit) {
    val uriHandler = LocalUriHandler.current
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        val qr = remember(url) { QrCode.generate(url) }
        if (qr != null) {
            // The white surface with black content keeps the code dark on light whatever the app
            // theme is.
            Surface(color = Color.White, contentColor = Color.Black) {
                Image(
                    bitmap = qr,
                    contentDescription = "QR code de paiement",
                    modifier = Modifier.padding(12.dp).size(260.dp),
                )
            }
        }
        Text(
            stringResource(R.string.activation_scan),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 16.dp),
        )
        Text(
            stringResource(R.string.activation_tap_link),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(top = 12.dp),
        )
        // Tapping the URL hands it to `LocalUriHandler`, giving a way to pay from the same device
        // without scanning.
        Text(
            url,
            color = MaterialTheme.colorScheme.primary,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .padding(horizontal = 16.dp, vertical = 4.dp)
                .clickable { uriHandler.openUri(url) },
        )
        // This row only signals waiting. The move out of `AwaitingPayment` comes from the view
        // model or from the change-method button.
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 24.dp)) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = MaterialTheme.colorScheme.primary,
            )
            Text(
                stringResource(R.string.activation_waiting),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(start = 12.dp),
            )
        }
        Spacer(modifier = Modifier.height(16.dp))
        OutlinedButton(onClick = onChangeMethod) {
            Text(stringResource(R.string.activation_change_method))
        }
    }
}

/**
 * Walks the `baseContext` chain from this context and returns the first Activity found. Compose
 * often supplies a wrapper around the Activity, such as a theme wrapper, so one step is enough
 * there. An Application context wraps a non-wrapper base, so the loop ends and the function
 * returns null.
 */
private fun Context.findActivity(): Activity? {
    var ctx = this
    while (ctx is ContextWrapper) {
        if (ctx is Activity) return ctx
        ctx = ctx.baseContext
    }
    return null
}
