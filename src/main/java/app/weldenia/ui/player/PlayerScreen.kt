/*
 * Plays a single URL full screen with ExoPlayer and overlays the title, the current and next EPG
 * entries from PlayerViewModel, and a row of controls. The player is created per url and tied to
 * two DisposableEffects. The first registers a lifecycle observer that pauses playback on ON_STOP.
 * The second attaches a PlayerListener that receives the shared error and isPlaying holders, which
 * the overlay and the AndroidView update block read. The aspect button cycles through resizeModes.
 * The tracks dialog builds its lists from the player's current tracks through TrackChoice, which
 * rewrites trackSelectionParameters.
 */
package app.weldenia.ui.player

import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import app.weldenia.R

/** Modes d'affichage parcourus par le bouton de format d'image. */
private val resizeModes = listOf(
    AspectRatioFrameLayout.RESIZE_MODE_FIT,
    AspectRatioFrameLayout.RESIZE_MODE_FILL,
    AspectRatioFrameLayout.RESIZE_MODE_ZOOM,
)

/**
 * Lecteur plein écran : vidéo, titre, EPG en cours / à suivre (chaîne Xtream en direct),
 * erreur avec réessai, choix des pistes et format d'image.
 */
@Composable
fun PlayerScreen(url: String, title: String, viewModel: PlayerViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // These are plain MutableState holders rather than delegated properties, because the holders
    // themselves are handed to PlayerListener.
    val error = remember { mutableStateOf(false) }
    val isPlaying = remember { mutableStateOf(false) }
    // Starts at RESIZE_MODE_FIT, which is index 0 of resizeModes.
    var resizeMode by remember { mutableIntStateOf(resizeModes[0]) }
    var showTracks by remember { mutableStateOf(false) }

    // Keyed on url: the same url across recompositions keeps one instance, while a new url builds
    // and prepares a new player, and both effects keyed on player then run again for it.
    val player = remember(url) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(url))
            prepare()
            // playWhenReady starts playback as soon as the player is ready, without a separate
            // play() call.
            playWhenReady = true
        }
    }
    // Effects are disposed in reverse order: the listener is detached first, then
    // LifecycleDisposable removes the observer and releases the player.
    DisposableEffect(lifecycleOwner, player) {
        // Only ON_STOP is handled, pausing when the screen is no longer visible. Nothing here
        // resumes playback on a later ON_START.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) player.pause()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleDisposable(lifecycleOwner, observer, player)
    }
    DisposableEffect(player) {
        val listener = PlayerListener(error, isPlaying)
        player.addListener(listener)
        ExoPlayerDisposable(player, listener)
    }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // factory runs once and binds the player to the view. update reads resizeMode and
        // isPlaying.value, so a change to either re-applies the scaling mode and keepScreenOn, and
        // the display stays awake only while playback is running.
        AndroidView(
            factory = { PlayerView(it).apply { this.player = player } },
            update = {
                it.resizeMode = resizeMode
                it.keepScreenOn = isPlaying.value
            },
            modifier = Modifier.fillMaxSize(),
        )
        Column(modifier = Modifier.padding(24.dp)) {
            Text(title, color = Color.White, style = MaterialTheme.typography.titleMedium)
            // now and next are nullable, and each line is drawn only when the view model has an
            // entry for it.
            viewModel.now?.let { Text(it.title, color = Color.White) }
            viewModel.next?.let {
                Text(
                    "${stringResource(R.string.epg_next)} ${it.title}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Row(modifier = Modifier.padding(top = 8.dp)) {
                TextButton(onClick = onBack) { Text(stringResource(R.string.back)) }
                TextButton(onClick = { showTracks = true }) { Text(stringResource(R.string.player_tracks)) }
                // indexOf finds the current mode and the modulo wraps the index. For example, FIT
                // (0) goes to FILL (1), then ZOOM (2), then (2 + 1) % 3 = 0 brings it back to FIT.
                TextButton(onClick = {
                    resizeMode = resizeModes[(resizeModes.indexOf(resizeMode) + 1) % resizeModes.size]
                }) { Text(stringResource(R.string.aspect_ratio)) }
            }
        }
        // The error message and retry button are centred over the video while the error flag is
        // true.
        if (error.value) {
            Column(
                modifier = Modifier.align(Alignment.Center),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    stringResource(R.string.player_error),
                    color = MaterialTheme.colorScheme.error,
                    textAlign = TextAlign.Center,
                )
                // The same media item is prepared again. A new failure sets the flag once more.
                Button(
                    onClick = {
                        error.value = false
                        player.prepare()
                    },
                    modifier = Modifier.padding(top = 16.dp),
                    contentPadding = PaddingValues(horizontal = 24.dp, vertical = 12.dp),
                ) { Text(stringResource(R.string.player_retry)) }
            }
        }
    }

    if (showTracks) {
        AlertDialog(
            onDismissRequest = { showTracks = false },
            confirmButton = {
                TextButton(onClick = { showTracks = false }) { Text(stringResource(R.string.back)) }
            },
            title = { Text(stringResource(R.string.player_tracks)) },
            text = {
                Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                    // Both lists close the dialog after a pick through their onChosen lambda.
                    TrackChoice(player, C.TRACK_TYPE_AUDIO, R.string.track_audio) { showTracks = false }
                    TrackChoice(player, C.TRACK_TYPE_TEXT, R.string.track_subtitles) { showTracks = false }
                }
            },
        )
    }
}

/**
 * Lists the player's current tracks of one type. The tracks are read when the dialog is drawn;
 * a pick overrides the selection for that type. Subtitles also offer track_off.
 */
@Composable
private fun TrackChoice(player: ExoPlayer, type: Int, @StringRes label: Int, onChosen: () -> Unit) {
    // The tracks are filtered on every composition of the dialog and are not observed, so tracks
    // that change while the dialog stays open appear only when it recomposes.
    val groups = player.currentTracks.groups.filter { it.type == type }
    Text(
        stringResource(label),
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(top = 8.dp),
    )
    if (groups.isEmpty()) {
        Text(stringResource(R.string.track_none), color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The early return skips both the track buttons and the subtitle off button when no group
        // of this type exists.
        return
    }
    groups.forEach { group ->
        for (i in 0 until group.length) {
            val format = group.getTrackFormat(i)
            // The type is re-enabled first, because the off button may have disabled it. The
            // override then pins track i of this group, replacing any earlier override for the
            // same type.
            TextButton(onClick = {
                player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                    .setTrackTypeDisabled(type, false)
                    .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, i))
                    .build()
                onChosen()
            }) { Text(format.label ?: format.language ?: "${i + 1}") }
        }
    }
    // Only text tracks get an off choice. It disables the whole type, and the next track pick
    // undoes that by re-enabling it.
    if (type == C.TRACK_TYPE_TEXT) {
        TextButton(onClick = {
            player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                .setTrackTypeDisabled(type, true)
                .build()
            onChosen()
        }) { Text(stringResource(R.string.track_off)) }
    }
}
