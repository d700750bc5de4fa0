package app.weldenia.ui.recordings

import androidx.compose.runtime.Composable

// SKELETON: replaced by the real screen.
@Composable
fun RecordingsScreen(viewModel: RecordingsViewModel, onBack: () -> Unit, onPlayVod: (String, String) -> Unit) {
}
