package app.weldenia.ui.channels

import androidx.compose.runtime.Composable

// SKELETON: replaced by the real screen.
@Composable
fun ChannelsScreen(viewModel: ChannelsViewModel, onBack: () -> Unit, onPlay: (app.weldenia.data.playlist.Channel) -> Unit, onSchedule: (app.weldenia.data.playlist.Channel, Long, Long) -> Unit) {
}
