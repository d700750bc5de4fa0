package app.weldenia.ui.gate

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.weldenia.R

/**
 * Écran de démarrage : vérifie la licence puis passe à l'accueil (ou à l'activation si l'accès a
 * expiré). Sans réseau ni cache, affiche l'erreur et un bouton pour réessayer.
 */
@Composable
fun GateScreen(
  viewModel: GateViewModel,
  onEntitled: () -> Unit,
  onNotEntitled: () -> Unit,
) {
  val ui = viewModel.ui

  LaunchedEffect(ui) {
    when (ui) {
      is GateViewModel.UiState.Ready -> onEntitled()
      GateViewModel.UiState.Expired -> onNotEntitled()
      else -> Unit
    }
  }

  Column(
      modifier = Modifier.fillMaxSize().padding(32.dp),
      verticalArrangement = Arrangement.Center,
      horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    when (ui) {
      GateViewModel.UiState.Loading -> {
        CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
        Text(
            stringResource(R.string.checking_license),
            color = MaterialTheme.colorScheme.onBackground,
            modifier = Modifier.padding(top = 16.dp),
        )
      }
      is GateViewModel.UiState.Ready -> {
        if (ui.offline) Text(stringResource(R.string.offline_banner), color = MaterialTheme.colorScheme.onBackground)
      }
      GateViewModel.UiState.Expired -> Unit
      is GateViewModel.UiState.Error -> {
        Text(ui.message, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
        Button(onClick = viewModel::check, modifier = Modifier.padding(top = 16.dp)) {
          Text(stringResource(R.string.retry))
        }
      }
    }
  }
}
