/*
 * Builds the home dashboard from HomeViewModel. The license, offline flag, refresh period and item
 * limit are collected as Compose state, while the playlist list and the transfer fields are read
 * from the view model on each composition. Two local flags, adding and transferring, decide
 * whether the add-source or transfer dialog is drawn after the scrolling column. Each dialog's
 * onDismiss clears its own flag. The settings rows share Choices, which highlights the chip whose
 * value equals the collected setting and passes a tapped value to the matching view-model setter.
 * Field, Title and Help are small styling helpers reused across the sections and dialogs.
 */
package app.weldenia.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import app.weldenia.R
import app.weldenia.data.license.AccessState

/**
 * Tableau de bord : playlists (ajout M3U / Xtream, ouverture, suppression), réglages,
 * état de la licence, accès aux enregistrements et transfert de configuration.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun HomeScreen(viewModel: HomeViewModel, onOpenSource: (String) -> Unit, onOpenRecordings: () -> Unit, onLicenseInactive: () -> Unit) {
    val license by viewModel.licenseState.collectAsState()
    val offline by viewModel.offline.collectAsState()
    // Both settings start as null until their flows emit, so no chip is selected on the first
    // frame: Choices compares value == current, and no Int equals null.
    val refreshDays by viewModel.refreshDays.collectAsState(null)
    val maxItems by viewModel.maxItems.collectAsState(null)
    // Dialog flags are kept with remember, so they survive recomposition but go back to false if
    // HomeScreen leaves composition.
    var adding by remember { mutableStateOf(false) }
    var transferring by remember { mutableStateOf(false) }

    // A state that can no longer play (e.g. after a refresh) leaves home for the activation screen.
    LaunchedEffect(license) {
        // The check is written as canPlay == false rather than !canPlay, so a license that is
        // still null does not trigger the redirect. The effect runs again each time license
        // changes, so a later switch to a non-playing state still navigates away.
        if (license?.canPlay == false) onLicenseInactive()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
    ) {
        if (offline) Text(stringResource(R.string.offline_banner), color = MaterialTheme.colorScheme.error)
        // Nothing license-related is drawn while the state is null. The trial line appears only
        // for TRIAL access. The buy button appears whenever licensed is false, and it reuses the
        // same onLicenseInactive callback as the redirect above.
        license?.let {
            if (it.access == AccessState.TRIAL) Text(stringResource(R.string.trial_days_left, it.trialDaysLeft))
            if (!it.licensed) {
                OutlinedButton(onClick = onLicenseInactive) { Text(stringResource(R.string.buy_license)) }
            }
        }

        Title(R.string.sources_title)
        // An empty list shows a hint in place of rows, and the forEach below then draws nothing.
        if (viewModel.sources.isEmpty()) {
            Text(stringResource(R.string.no_sources), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        viewModel.sources.forEach { source ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // weight(1f, fill = false) lets a long name take the spare width without pushing
                // the type label and delete button off the row, while a short name keeps its
                // natural width.
                Button(onClick = { onOpenSource(source.id) }, modifier = Modifier.weight(1f, fill = false)) { Text(source.name) }
                // Any kind other than the exact string xtream, including an unknown value, is
                // labelled as M3U.
                Text(stringResource(if (source.kind == "xtream") R.string.source_xtream else R.string.source_m3u))
                // Removal happens on the first tap with no confirmation step, and only the source
                // id is passed to the view model.
                TextButton(onClick = { viewModel.remove(source.id) }) { Text(stringResource(R.string.rec_delete)) }
            }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { adding = true }) { Text(stringResource(R.string.add_source)) }
            OutlinedButton(onClick = onOpenRecordings) { Text(stringResource(R.string.open_recordings)) }
            OutlinedButton(onClick = { transferring = true }) { Text(stringResource(R.string.open_transfer)) }
        }

        Title(R.string.settings_title)
        // Each chip below pairs a label with the day count that is stored. For example, tapping
        // the weekly chip calls setRefreshDays(7), and that chip shows as selected only once
        // refreshDays emits 7 back.
        Text(stringResource(R.string.refresh_freq))
        // Manual is 0: the playlist cache never expires then.
        Choices(
            listOf(stringResource(R.string.freq_daily) to 1, stringResource(R.string.freq_weekly) to 7,
                stringResource(R.string.freq_monthly) to 30, stringResource(R.string.freq_manual) to 0),
            refreshDays, viewModel::setRefreshDays,
        )
        Help(R.string.refresh_freq_help)
        // The limit options form one list: the none label mapped to 0, followed by four values
        // labelled with their own digits. The chips therefore read none, 1000, 5000, 20000, 50000
        // in that order.
        Text(stringResource(R.string.load_limit))
        // 0 is no limit.
        Choices(
            listOf(stringResource(R.string.limit_none) to 0) + listOf(1000, 5000, 20000, 50000).map { "$it" to it },
            maxItems, viewModel::setMaxItems,
        )
        Help(R.string.load_limit_help)
    }

    // Each dialog is composed only while its flag is set, so every opening starts with freshly
    // remembered fields inside AddSourceDialog and TransferDialog.
    if (adding) AddSourceDialog(viewModel, onDismiss = { adding = false })
    if (transferring) {
        // resetTransfer is called on every close, whether the user taps the back button or
        // dismisses the dialog, and it runs before the flag is cleared.
        TransferDialog(viewModel, onDismiss = { viewModel.resetTransfer(); transferring = false })
    }
}

/**
 * Section header: primary colour and title style, with 24 dp above and 8 dp below to separate it
 * from the section before.
 */
@Composable
private fun Title(res: Int) {
    Text(
        stringResource(res),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.padding(top = 24.dp, bottom = 8.dp),
    )
}

@Composable
private fun Help(res: Int) {
    Text(stringResource(res), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
}

/**
 * Draws one FilterChip per option in a wrapping row. Selection is decided by value equality with
 * current, so a null current, or a value not among the options, leaves every chip unselected. A
 * tap only reports the value through onPick; the chip turns selected once the caller passes the
 * new current back.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Choices(options: List<Pair<String, Int>>, current: Int?, onPick: (Int) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { (label, value) ->
            FilterChip(selected = value == current, onClick = { onPick(value) }, label = { Text(label) })
        }
    }
}

/**
 * All form fields live in this dialog's remembered state. Save sends only the fields of the chosen
 * type, with no checks here, and onDismiss is called right after the view-model call without
 * waiting for any result.
 */
@Composable
private fun AddSourceDialog(viewModel: HomeViewModel, onDismiss: () -> Unit) {
    var xtream by remember { mutableStateOf(false) }
    var name by remember { mutableStateOf("") }
    var url by remember { mutableStateOf("") }
    var host by remember { mutableStateOf("") }
    var user by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.add_source)) },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                Text(stringResource(R.string.choose_type))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(selected = !xtream, onClick = { xtream = false }, label = { Text(stringResource(R.string.type_m3u)) })
                    FilterChip(selected = xtream, onClick = { xtream = true }, label = { Text(stringResource(R.string.type_xtream)) })
                }
                Field(name, { name = it }, R.string.source_name_hint)
                // Only the fields of the current type are shown. The hidden ones keep what was
                // typed, so switching type and back restores them.
                if (xtream) {
                    Field(host, { host = it }, R.string.xtream_host)
                    Field(user, { user = it }, R.string.xtream_user)
                    Field(pass, { pass = it }, R.string.xtream_pass, secret = true)
                    Help(R.string.xtream_help)
                } else {
                    Field(url, { url = it }, R.string.m3u_url_label)
                    Help(R.string.m3u_help)
                }
            }
        },
        confirmButton = {
            Button(onClick = {
                if (xtream) viewModel.addXtream(name, host, user, pass) else viewModel.addM3u(name, url)
                onDismiss()
            }) { Text(stringResource(R.string.save)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}

/**
 * Single-line, full-width text field with a label from resources. secret only masks what is
 * displayed; onChange still receives the typed text.
 */
@Composable
private fun Field(value: String, onChange: (String) -> Unit, label: Int, secret: Boolean = false) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        label = { Text(stringResource(label)) },
        singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
    )
}

/**
 * The dialog has two halves. The send half asks the view model for a code and shows it with an
 * expiry hint; the receive half takes a typed code and imports it. Both buttons are disabled while
 * transferBusy is true, and the spinner, success message and error from the view model appear
 * below the receive half.
 */
@Composable
private fun TransferDialog(viewModel: HomeViewModel, onDismiss: () -> Unit) {
    // The typed code is kept locally and passed to importTransfer exactly as typed, spaces
    // included.
    var code by remember { mutableStateOf("") }
    val busy = viewModel.transferBusy
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.transfer_title)) },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                Text(stringResource(R.string.transfer_send_title), style = MaterialTheme.typography.titleSmall)
                Help(R.string.transfer_send_help)
                Button(onClick = viewModel::generateTransferCode, enabled = !busy) {
                    Text(stringResource(R.string.transfer_generate))
                }
                // The code and its expiry hint appear only once the view model holds a non-null
                // code.
                viewModel.transferCode?.let {
                    Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.headlineSmall)
                    Help(R.string.transfer_code_expiry)
                }
                Text(
                    stringResource(R.string.transfer_receive_title),
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.padding(top = 16.dp),
                )
                Help(R.string.transfer_receive_help)
                Field(code, { code = it }, R.string.transfer_code_hint)
                Button(onClick = { viewModel.importTransfer(code) }, enabled = !busy) {
                    Text(stringResource(R.string.transfer_import))
                }
                if (busy) CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
                // Message and error are separate nullable fields, and both lines are drawn if both
                // are set.
                viewModel.transferMessage?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
                viewModel.transferError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.back)) } },
    )
}
