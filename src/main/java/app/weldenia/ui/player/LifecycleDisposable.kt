/*
 * Cleanup for a Compose DisposableEffect: on dispose it unregisters the lifecycle observer, then
 * releases the ExoPlayer.
 */
package app.weldenia.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer

class LifecycleDisposable(private val lifecycleOwner: LifecycleOwner, private val observer: LifecycleEventObserver, private val exoPlayer: ExoPlayer) : DisposableEffectResult {
    /**
     * The observer is removed before release, so it gets no further lifecycle events once the
     * player is released.
     */
    override fun dispose() { lifecycleOwner.lifecycle.removeObserver(observer); exoPlayer.release() }
}
