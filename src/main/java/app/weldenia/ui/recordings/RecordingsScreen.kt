/*
 * Lists recordings from RecordingsViewModel under a back button and title, in a LazyColumn keyed
 * by recording id. Each row shows the channel, the start and end times and a label for its status.
 * It offers play only for a DONE recording and delete for every recording. Play hands the file
 * path and channel name to onPlayVod, while delete passes the whole Recording to the view model.
 */
package app.weldenia.ui.recordings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.weldenia.R
import app.weldenia.data.dvr.Recording
import app.weldenia.data.dvr.RecordingStatus
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Liste des enregistrements : statut, lecture d'un enregistrement terminé, suppression. */
@Composable
fun RecordingsScreen(viewModel: RecordingsViewModel, onBack: () -> Unit, onPlayVod: (String, String) -> Unit) {
    val recordings = viewModel.recordings
    Column(modifier = Modifier.fillMaxSize().padding(32.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text(stringResource(R.string.back)) }
            Text(
                stringResource(R.string.recordings_title),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        // The empty hint is drawn above an empty LazyColumn rather than in place of it.
        if (recordings.isEmpty()) {
            Text(
                stringResource(R.string.rec_none),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = 24.dp),
            )
        }
        // The view model already sorts newest start first.
        LazyColumn {
            // Keying by id keeps each row's composition tied to its recording when items are
            // removed or reordered.
            items(recordings, key = { it.id }) { r ->
                RecordingRow(
                    r = r,
                    onPlay = { onPlayVod(r.filePath, r.channelName) },
                    onDelete = { viewModel.delete(r) },
                )
            }
        }
    }
}

@Composable
private fun RecordingRow(r: Recording, onPlay: () -> Unit, onDelete: () -> Unit) {
    // A new formatter is created on each composition of the row. It uses a day/month/year 24-hour
    // pattern, the French locale and the device's default time zone.
    val format = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRANCE)
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(r.channelName, color = MaterialTheme.colorScheme.onBackground)
            Text(
                "${format.format(Date(r.startMillis))} – ${format.format(Date(r.endMillis))}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The when lists SCHEDULED, RECORDING, DONE and ERROR without an else, so any status
            // added to RecordingStatus needs its own branch here.
            Text(
                stringResource(
                    when (r.statusEnum) {
                        RecordingStatus.SCHEDULED -> R.string.rec_status_scheduled
                        RecordingStatus.RECORDING -> R.string.rec_status_recording
                        RecordingStatus.DONE -> R.string.rec_status_done
                        RecordingStatus.ERROR -> R.string.rec_status_error
                    }
                ),
                color = MaterialTheme.colorScheme.primary,
            )
        }
        // Only a finished recording has a complete file to play.
        if (r.statusEnum == RecordingStatus.DONE) {
            TextButton(onClick = onPlay) { Text(stringResource(R.string.rec_play)) }
        }
        // Delete is offered in every status, including SCHEDULED and RECORDING.
        TextButton(onClick = onDelete) { Text(stringResource(R.string.rec_delete)) }
    }
}
