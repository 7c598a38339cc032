/*
 * Builds a Compose navigation graph of three string routes. The main screen navigates by route,
 * and each destination sets the title through the view model when it enters composition. The
 * screens read their state from the view model and send every change back to it, so the view model
 * holds all state while these functions only draw rows and forward clicks.
 */
package devoptions

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Switch
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Observer
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import com.zenvavan.glocomgo.pw.events.FeatureUpdatedEvent
import debug.model.FeatureFlagCompose

private const val ROUTE_MAIN = "devOptions"
private const val ROUTE_FEATURE_FLAGS = "featureFlags"
private const val ROUTE_LOGS = "logs"

/**
 * The developer options screens: the main list (meeting switches, then the feature flags and the
 * log files screens). Each screen sets the shared title as it opens.
 */
@Composable
fun DevOptionsNavHost(navController: NavHostController, viewModel: DevOptionsActivityViewModel) {
    NavHost(navController = navController, startDestination = ROUTE_MAIN) {
        composable(ROUTE_MAIN) {
            // LaunchedEffect(Unit) runs each time the destination enters composition, so the title
            // is set again when the user returns to it with back.
            LaunchedEffect(Unit) { viewModel.setTitle("Developer options") }
            DevOptionsMainScreen(viewModel, onOpen = { route -> navController.navigate(route) })
        }
        composable(ROUTE_FEATURE_FLAGS) {
            LaunchedEffect(Unit) { viewModel.setTitle("Feature flags") }
            FeatureFlagsScreen(viewModel)
        }
        composable(ROUTE_LOGS) {
            LaunchedEffect(Unit) { viewModel.setTitle("Logs") }
            LogsConfigurationScreen(viewModel)
        }
    }
}

@Composable
private fun DevOptionsMainScreen(viewModel: DevOptionsActivityViewModel, onOpen: (String) -> Unit) {
    Column {
        // The switch's new value is ignored; the view model's toggle decides the next state.
        SwitchRow("Meetings enabled", viewModel.getMeetingEnabled()) { viewModel.toggleMeetingEnabled() }
        SwitchRow("Meetings enabled may be changed", viewModel.getMeetingEnabledModify()) {
            viewModel.toggleMeetingEnabledModify()
        }
        EntryRow("Feature flags") { onOpen(ROUTE_FEATURE_FLAGS) }
        EntryRow("Logs") { onOpen(ROUTE_LOGS) }
    }
}

/**
 * One switch per message type; a change goes to the service as a feature update from the server
 * would, and the list follows the profile's flags.
 */
@Composable
private fun FeatureFlagsScreen(viewModel: DevOptionsActivityViewModel) {
    // Starts from the current value, or an empty list while there is none, until the observer
    // delivers.
    var flags by remember { mutableStateOf(viewModel.logFiles.value.orEmpty()) }
    DisposableEffect(viewModel) {
        val observer = Observer<List<FeatureFlagCompose>> { flags = it.orEmpty() }
        // observeForever has no lifecycle owner, so the observer must be removed in onDispose or
        // it would outlive the screen.
        viewModel.logFiles.observeForever(observer)
        // Collection starts with the screen and is cancelled when the screen leaves composition.
        val collecting = viewModel.collectFeatureFlags()
        onDispose {
            collecting.cancel()
            viewModel.logFiles.removeObserver(observer)
        }
    }
    LazyColumn {
        // Flipping a switch does not change flags here; the row changes only once the view model
        // publishes the updated list.
        items(flags) { flag ->
            SwitchRow(flag.title, flag.isEnabled) { checked ->
                viewModel.sendFakeEvent(FeatureUpdatedEvent(flag.featureFlag.code, checked))
            }
        }
    }
}

@Composable
private fun SwitchRow(title: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // weight(1f) gives the title all the space the switch leaves, pushing the switch to the
        // end of the row.
        Text(text = title, fontSize = 16.sp, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

@Composable
private fun EntryRow(title: String, onClick: () -> Unit) {
    // clickable comes before padding, so taps on the padded area register too.
    Text(
        text = title,
        fontSize = 16.sp,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 16.dp)
    )
}
