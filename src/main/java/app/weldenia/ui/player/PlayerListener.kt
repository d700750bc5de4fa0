/*
 * Mirrors ExoPlayer callbacks into Compose state: any playback error sets the error flag, which
 * nothing here resets, and isPlaying follows the player.
 */
package app.weldenia.ui.player

import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

class PlayerListener(private val error: MutableState<Boolean>, private val isPlaying: MutableState<Boolean>) : Player.Listener {
    override fun onPlayerError(e: PlaybackException) { error.value = true }
    override fun onIsPlayingChanged(playing: Boolean) { isPlaying.value = playing }
}
