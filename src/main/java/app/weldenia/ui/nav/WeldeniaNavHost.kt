/*
 * Builds the app's Compose navigation graph, which always starts at the gate route and moves on to
 * either home or activation. Each destination builds its view model from the shared AppContainer
 * through vmFactory. Route arguments are read from the back stack entry's Bundle and passed into
 * the view model constructors. Screens receive lambdas that navigate, pop the back stack, or
 * schedule a recording. Scheduling runs on a coroutine scope tied to this composable: it saves a
 * Recording and then hands it to RecordingScheduler.
 */
package app.weldenia.ui.nav

import android.os.Environment
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.InitializerViewModelFactoryBuilder
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import app.weldenia.core.AppContainer
import app.weldenia.data.dvr.Recording
import app.weldenia.dvr.RecordingScheduler
import app.weldenia.ui.activation.ActivationScreen
import app.weldenia.ui.activation.ActivationViewModel
import app.weldenia.ui.channels.ChannelsScreen
import app.weldenia.ui.channels.ChannelsViewModel
import app.weldenia.ui.gate.GateScreen
import app.weldenia.ui.gate.GateViewModel
import app.weldenia.ui.home.HomeScreen
import app.weldenia.ui.home.HomeViewModel
import app.weldenia.ui.player.PlayerScreen
import app.weldenia.ui.player.PlayerViewModel
import app.weldenia.ui.recordings.RecordingsScreen
import app.weldenia.ui.recordings.RecordingsViewModel
import java.io.File
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * Builds a factory with one initializer keyed by the reified VM class. viewModel() calls create
 * only when the current owner, here the back stack entry, has no instance yet. A cached instance
 * therefore keeps the values its lambda captured, such as sourceId.
 */
private inline fun <reified VM : ViewModel> vmFactory(noinline create: () -> VM): ViewModelProvider.Factory =
    InitializerViewModelFactoryBuilder().apply { addInitializer(VM::class) { create() } }.build()

@Composable
fun WeldeniaNavHost(container: AppContainer) {
    val nav = rememberNavController()
    // This scope is cancelled when WeldeniaNavHost leaves composition, so any scheduling coroutine
    // still running at that point stops with it.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    NavHost(navController = nav, startDestination = Routes.GATE) {

        composable(Routes.GATE) {
            val vm: GateViewModel = viewModel(
                factory = vmFactory { GateViewModel(container.licenseRepository) }
            )
            GateScreen(
                viewModel = vm,
                onEntitled = { nav.navigate(Routes.HOME) { popUpTo(Routes.GATE) { inclusive = true } } },
                onNotEntitled = {
                    nav.navigate(Routes.activation(expired = true)) { popUpTo(Routes.GATE) { inclusive = true } }
                }
            )
        }

        composable(
            route = Routes.ACTIVATION,
            arguments = listOf(navArgument("expired") { type = NavType.BoolType; defaultValue = false })
        ) { entry ->
            val expired = entry.arguments?.getBoolean("expired") ?: false
            val vm: ActivationViewModel = viewModel(
                factory = vmFactory {
                    ActivationViewModel(container.licenseRepository, container.billingManager)
                }
            )
            ActivationScreen(
                vm = vm,
                trialExpired = expired,
                onActivated = {
                    nav.navigate(Routes.HOME) { popUpTo(Routes.ACTIVATION) { inclusive = true } }
                }
            )
        }

        composable(Routes.HOME) {
            val vm: HomeViewModel = viewModel(
                factory = vmFactory {
                    HomeViewModel(container.playlistRepository, container.licenseRepository,
                        container.settingsStore, container.transferRepository)
                }
            )
            HomeScreen(
                viewModel = vm,
                onOpenSource = { sourceId -> nav.navigate(Routes.channels(sourceId)) },
                onOpenRecordings = { nav.navigate(Routes.RECORDINGS) },
                onLicenseInactive = { nav.navigate(Routes.activation(expired = false)) }
            )
        }

        composable(
            route = Routes.CHANNELS,
            arguments = listOf(navArgument("sourceId") { type = NavType.StringType })
        ) { entry ->
            val sourceId = entry.arguments?.getString("sourceId").orEmpty()
            val vm: ChannelsViewModel = viewModel(
                factory = vmFactory {
                    ChannelsViewModel(container.playlistRepository, container.watchStore, sourceId)
                }
            )
            ChannelsScreen(
                viewModel = vm,
                onBack = { nav.popBackStack() },
                onPlay = { channel ->
                    nav.navigate(Routes.player(channel.url, channel.name, sourceId, channel.streamId))
                },
                onSchedule = { channel, startMs, endMs ->
                    scope.launch {
                        // The same id serves as the recording's key and its file name, so each
                        // scheduled recording gets its own file.
                        val id = UUID.randomUUID().toString()
                        val rec = Recording(
                            id = id,
                            channelName = channel.name,
                            url = channel.url,
                            startMillis = startMs,
                            endMillis = endMs,
                            filePath = File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "Weldenia")
                                .let { File(it, "$id.ts").absolutePath }
                        )
                        // The recording is saved before it is scheduled, so if upsert throws, the
                        // scheduler is never called for it.
                        container.recordingStore.upsert(rec)
                        RecordingScheduler.schedule(context = context, rec = rec)
                    }
                }
            )
        }

        composable(Routes.RECORDINGS) {
            val vm: RecordingsViewModel = viewModel(
                factory = vmFactory { RecordingsViewModel(container.recordingStore, container.appContext) }
            )
            RecordingsScreen(
                viewModel = vm,
                onBack = { nav.popBackStack() },
                onPlayVod = { url, title -> nav.navigate(Routes.player(url, title)) }
            )
        }

        // Every argument has an empty default, so the recordings screen can navigate with only url
        // and title while the channels screen passes all four.
        composable(
            route = Routes.PLAYER,
            arguments = listOf(
                navArgument("url") { type = NavType.StringType; defaultValue = "" },
                navArgument("title") { type = NavType.StringType; defaultValue = "" },
                navArgument("sourceId") { type = NavType.StringType; defaultValue = "" },
                navArgument("streamId") { type = NavType.StringType; defaultValue = "" }
            )
        ) { entry ->
            // Navigation has already decoded the values that Routes.player encoded.
            val url = entry.arguments?.getString("url").orEmpty()
            val title = entry.arguments?.getString("title").orEmpty()
            // A blank sourceId becomes null, which is the case for playback started from
            // recordings, where no source is given.
            val sourceId = entry.arguments?.getString("sourceId").orEmpty()
                .ifBlank { null }
            // "42" gives 42, while "" or any non-numeric text gives null.
            val streamId = entry.arguments?.getString("streamId").orEmpty().toIntOrNull()

            // The view model is scoped to this player entry, so each opened player gets its own
            // instance built from that entry's sourceId and streamId.
            val pvm: PlayerViewModel = viewModel(
                factory = vmFactory {
                    PlayerViewModel(container.playlistRepository, sourceId, streamId)
                }
            )

            PlayerScreen(
                url = url,
                title = title,
                viewModel = pvm,
                onBack = { nav.popBackStack() }
            )
        }
    }
}
