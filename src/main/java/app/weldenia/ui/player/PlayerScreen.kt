package app.weldenia.ui.player

import androidx.compose.runtime.Composable

// SKELETON: replaced by the real screen.
@Composable
fun PlayerScreen(url: String, title: String, viewModel: PlayerViewModel, onBack: () -> Unit) {
}
