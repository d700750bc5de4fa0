/*
 * Detaches the given listener from the ExoPlayer when a Compose DisposableEffect leaves
 * composition; the player itself is not released.
 */
package app.weldenia.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

class ExoPlayerDisposable(private val exoPlayer: ExoPlayer, private val listener: Player.Listener) : DisposableEffectResult {
    override fun dispose() { exoPlayer.removeListener(listener) }
}
