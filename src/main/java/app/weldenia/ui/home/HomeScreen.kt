package app.weldenia.ui.home

import androidx.compose.runtime.Composable

// SKELETON: replaced by the real screen.
@Composable
fun HomeScreen(viewModel: HomeViewModel, onOpenSource: (String) -> Unit, onOpenRecordings: () -> Unit, onLicenseInactive: () -> Unit) {
}
