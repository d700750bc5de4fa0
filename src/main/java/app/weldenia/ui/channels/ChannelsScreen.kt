package app.weldenia.ui.channels

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.weldenia.R
import app.weldenia.data.playlist.Category
import app.weldenia.data.playlist.Channel
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Contenu d'une playlist : choix du mode (TV / films / séries) → chargement →
 * onglets, groupes, recherche et liste (une série ouvre ses épisodes).
 */
@Composable
fun ChannelsScreen(
    viewModel: ChannelsViewModel,
    onBack: () -> Unit,
    onPlay: (Channel) -> Unit,
    onSchedule: (Channel, Long, Long) -> Unit,
) {
    val vm = viewModel
    var scheduling by remember { mutableStateOf<Channel?>(null) }
    // Back closes an open series first, then returns to the modes, then leaves the screen.
    val goBack: () -> Unit = {
        when {
            vm.episodes != null -> vm.closeEpisodes()
            vm.phase != ChannelsViewModel.Phase.Pick -> vm.backToModes()
            else -> onBack()
        }
    }
    BackHandler(onBack = goBack)

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        when (val phase = vm.phase) {
            ChannelsViewModel.Phase.Pick -> {
                Text(
                    stringResource(R.string.choose_mode),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.padding(bottom = 24.dp),
                )
                Category.entries.forEach { c ->
                    Button(
                        onClick = { vm.chooseCategory(c) },
                        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                        contentPadding = PaddingValues(horizontal = 24.dp, vertical = 14.dp),
                    ) { Text(stringResource(labelOf(c))) }
                }
                TextButton(onClick = onBack, modifier = Modifier.padding(top = 8.dp)) {
                    Text(stringResource(R.string.back))
                }
            }
            ChannelsViewModel.Phase.Loading -> {
                CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
                Text(stringResource(R.string.loading_channels), modifier = Modifier.padding(top = 16.dp))
                Text(
                    stringResource(R.string.loaded_count, vm.loadedCount),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            is ChannelsViewModel.Phase.Error -> {
                Text(phase.message, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
                Button(onClick = vm::retry, modifier = Modifier.padding(top = 16.dp)) {
                    Text(stringResource(R.string.retry))
                }
                TextButton(onClick = vm::backToModes) { Text(stringResource(R.string.back)) }
            }
            ChannelsViewModel.Phase.Browse -> {
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    TextButton(onClick = goBack) { Text(stringResource(R.string.back)) }
                    vm.categoriesPresent().forEach { c ->
                        FilterChip(
                            selected = c == vm.category,
                            onClick = { vm.selectCategory(c) },
                            label = { Text(stringResource(labelOf(c))) },
                        )
                    }
                    TextButton(onClick = vm::refresh) { Text(stringResource(R.string.refresh)) }
                }
                // The groups apply to the list of the mode, not to a series' episodes.
                if (vm.episodes == null) {
                    val named = vm.groups().map { GroupSel.Named(it) }
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        items(listOf(GroupSel.All, GroupSel.Favorites, GroupSel.Recents) + named) { g ->
                            FilterChip(
                                selected = g == vm.group,
                                onClick = { vm.selectGroup(g) },
                                label = { Text(groupLabel(g)) },
                            )
                        }
                    }
                }
                OutlinedTextField(
                    value = vm.query,
                    onValueChange = vm::onQueryChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.search_channels)) },
                    singleLine = true,
                )
                val list = vm.visibleChannels()
                if (list.isEmpty()) {
                    Text(stringResource(R.string.no_channels), modifier = Modifier.padding(top = 24.dp))
                }
                LazyColumn(modifier = Modifier.fillMaxWidth()) {
                    items(list) { ch ->
                        ChannelRow(
                            channel = ch,
                            favorite = ch.url in vm.favorites,
                            onOpen = {
                                // A series (Xtream) opens its episodes; anything else plays.
                                if (ch.seriesId != null) vm.openSeries(ch)
                                else { vm.recordWatch(ch); onPlay(ch) }
                            },
                            onFavorite = { vm.toggleFavorite(ch) },
                            onSchedule = { scheduling = ch },
                        )
                    }
                }
            }
        }
    }

    scheduling?.let { ch ->
        ScheduleDialog(
            onDismiss = { scheduling = null },
            onSave = { start, end -> scheduling = null; onSchedule(ch, start, end) },
        )
    }
}

@Composable
private fun ChannelRow(
    channel: Channel,
    favorite: Boolean,
    onOpen: () -> Unit,
    onFavorite: () -> Unit,
    onSchedule: () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
        TextButton(onClick = onOpen, modifier = Modifier.weight(1f)) {
            Text(channel.name, modifier = Modifier.fillMaxWidth())
        }
        // Only a live channel has a broadcast to record.
        if (channel.category == Category.LIVE) {
            IconButton(onClick = onSchedule) {
                Icon(Icons.Filled.DateRange, contentDescription = stringResource(R.string.rec_schedule_title))
            }
        }
        // A series row has no URL of its own (favourites are keyed by URL): its episodes have the star.
        if (channel.seriesId == null) {
            IconButton(onClick = onFavorite) {
                Icon(
                    if (favorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                    contentDescription = stringResource(if (favorite) R.string.favorite_remove else R.string.favorite_add),
                )
            }
        }
    }
}

/** Début et fin en « HH:mm » aujourd'hui ; une fin avant le début tombe le lendemain. */
@Composable
private fun ScheduleDialog(onDismiss: () -> Unit, onSave: (Long, Long) -> Unit) {
    val fmt = remember { SimpleDateFormat("HH:mm", Locale.FRANCE) }
    var start by remember { mutableStateOf(fmt.format(Date())) }
    var end by remember { mutableStateOf(fmt.format(Date(System.currentTimeMillis() + HOUR_MS))) }
    val startMs = todayAt(start)
    val endMs = todayAt(end)?.let { if (startMs != null && it <= startMs) it + DAY_MS else it }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.rec_schedule_title)) },
        text = {
            Column {
                OutlinedTextField(start, { start = it }, label = { Text(stringResource(R.string.rec_start)) }, singleLine = true)
                OutlinedTextField(end, { end = it }, label = { Text(stringResource(R.string.rec_end)) }, singleLine = true)
            }
        },
        confirmButton = {
            TextButton(onClick = { onSave(startMs!!, endMs!!) }, enabled = startMs != null && endMs != null) {
                Text(stringResource(R.string.rec_save))
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}

/** « HH:mm » → cette heure aujourd'hui (ms), ou null si illisible. */
private fun todayAt(text: String): Long? {
    val (h, m) = Regex("""(\d{1,2}):(\d{2})""").matchEntire(text.trim())?.destructured ?: return null
    return Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, h.toInt()); set(Calendar.MINUTE, m.toInt())
        set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis
}

private fun labelOf(c: Category) = when (c) {
    Category.LIVE -> R.string.cat_live
    Category.MOVIE -> R.string.cat_movie
    Category.SERIES -> R.string.cat_series
}

@Composable
private fun groupLabel(g: GroupSel) = when (g) {
    GroupSel.All -> stringResource(R.string.all_groups)
    GroupSel.Favorites -> stringResource(R.string.group_favorites)
    GroupSel.Recents -> stringResource(R.string.group_recents)
    is GroupSel.Named -> g.name
}

private const val HOUR_MS = 3_600_000L
private const val DAY_MS = 86_400_000L
