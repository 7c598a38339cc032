/*
 * Shows a developer-options screen that lists log files, with a delete and a download button on
 * each row and a floating button that calls the view model's loadDevOptions. The screen function
 * keeps the dialog flags and a permission-requested flag in remembered state, reads the rows from
 * the view model and gives each row callbacks keyed by the entry's uid. LogItemRow only draws an
 * entry and forwards taps. A download tap works through the storage permission state: it asks
 * once, downloads on an IO coroutine when granted and reports the result in a Toast, and otherwise
 * opens one of two dialogs.
 */
package devoptions

import android.widget.Toast

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.AlertDialog
import androidx.compose.material.FloatingActionButton
import androidx.compose.material.Icon
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState
import com.google.accompanist.permissions.shouldShowRationale
import com.snetconnect.mobile6.R

import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import debug.model.LogFileInfoModel

/**
 * The opt-in is required because the permission helpers used below are marked experimental.
 */
@OptIn(ExperimentalPermissionsApi::class)
@Composable
fun LogsConfigurationScreen(viewModel: DevOptionsActivityViewModel) {
    // Tracks the storage write permission, and its status is read again on every tap, so a choice
    // made in the system dialog takes effect on the next download tap.
    val permissionState =
        rememberPermissionState("android.permission.WRITE_EXTERNAL_STORAGE")
    // Both dialog flags start false and are only set by the download tap handler, and each
    // dialog's button sets its own flag back to false.
    var shouldShowPermissionDialog by remember { mutableStateOf(false) }
    var shouldShowDeleteAllLogsDialog by remember { mutableStateOf(false) }
    // Whether the permission was asked for on this screen (the permission state does not say).
    var permissionRequested by remember { mutableStateOf(false) }
    // Coroutines started from this scope, such as a running download, are cancelled when the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    Scaffold(
        floatingActionButton = {
            FloatingActionButton(
                onClick = viewModel::loadDevOptions,
                backgroundColor = colorResource(R.color.accentColor)
            ) {
                Icon(Icons.Default.Add, contentDescription = null)
            }
        }
    ) {
        // Because onDismissRequest does nothing, tapping outside cannot close this dialog; only
        // its button can, and that button asks for the permission again and marks it as requested.
        if (shouldShowPermissionDialog) {
            AlertDialog(
                onDismissRequest = {},
                confirmButton = {
                    TextButton(
                        onClick = {
                            permissionState.launchPermissionRequest()
                            permissionRequested = true
                            shouldShowPermissionDialog = false
                        }
                    ) {
                        Text(text = "Okey")
                    }
                },
                title = { Text(text = "We need your permission 🥺") },
                text = {
                    Text(
                        text = "We would like to store log file in your device. So please allow us storage permission"
                    )
                }
            )
        }
        // Opens only from the last branch of the download handler, and its button just hides it
        // without calling the view model.
        if (shouldShowDeleteAllLogsDialog) {
            AlertDialog(
                onDismissRequest = {},
                confirmButton = {
                    TextButton(
                        onClick = {
                            shouldShowDeleteAllLogsDialog = false
                        }
                    ) {
                        Text(text = "Okay")
                    }
                },
                title = { Text(text = "Delete existing logs 👀") },
                text = {
                    Text(
                        text = "Before downloading any new logs, Old existing logs needs to be deleted. So please allow us delete old logs"
                    )
                }
            )
        }
        LazyColumn {
            // Read while the list content is built, so the rows show whatever list this call
            // returns at that moment.
            val logFiles = viewModel.getDevOptionsItems()
            // Rows are identified only by position, so each index is looked up in the list that
            // was just read.
            items(logFiles.size) { index ->
                LogItemRow(
                    logFileInfo = logFiles[index],
                    onDownloadClick = { logFileUid ->
                        // Ask for the permission first, download once granted,
                        // otherwise explain why it is needed.
                        if (!permissionRequested && !permissionState.status.isGranted) {
                            // On the first tap without the permission, this launches the system
                            // request and records it, so later taps go to the other branches. For
                            // example, if the user denies and taps again, the explanation dialog
                            // opens when the system reports a rationale and the delete-logs dialog
                            // opens when it does not.
                            permissionState.launchPermissionRequest()
                            permissionRequested = true
                        } else if (permissionState.status.isGranted) {
                            // downloadLogFile runs on the IO dispatcher and returns whether it
                            // succeeded, and the result is reported on Main because a Toast must
                            // be shown from the main thread.
                            scope.launch(Dispatchers.IO) {
                                val success =
                                    viewModel.downloadLogFile(logFileUid)
                                withContext(Dispatchers.Main) {
                                    if (success) {
                                        Toast.makeText(
                                            context,
                                            "Log file downloaded to Downloads folder",
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    } else {
                                        Toast.makeText(
                                            context,
                                            "Download failed",
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                }
                            }
                        } else if (permissionState.status.shouldShowRationale) {
                            // Reached only when the permission is not granted and has already been
                            // requested from this screen.
                            shouldShowPermissionDialog = true
                        } else if (!permissionState.status.isGranted &&
                            !permissionState.status.shouldShowRationale
                        ) {
                            // Because of the earlier branches, both conditions are always true
                            // here, so this is the fallback for a request that was already made
                            // and denied with no rationale offered.
                            shouldShowDeleteAllLogsDialog = true
                        }
                    },
                    onDeleteClick = viewModel::processLogFile
                )
            }
        }
    }
}

/**
 * Holds no state and only passes the entry's uid to whichever button's callback was tapped.
 */
@Composable
fun LogItemRow(
    logFileInfo: LogFileInfoModel,
    onDownloadClick: (UUID) -> Unit,
    onDeleteClick: (UUID) -> Unit
) {
    // The row has a fixed height of 70dp, and the weights 1, 4 and 2 split its width into
    // sevenths: 1/7 for the icon, 4/7 for the text and 2/7 for the two buttons.
    Row(
        modifier = Modifier
            .height(70.dp)
            .fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            painter = painterResource(R.drawable.ic_log),
            contentDescription = null,
            modifier = Modifier
                .height(38.dp)
                .width(38.dp)
                .weight(1f),
            tint = colorResource(R.color.accentColor)
        )
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .weight(4f),
            verticalArrangement = Arrangement.Center
        ) {
            // The name is cut to one line with an ellipsis so that a long name stays inside the
            // row's fixed height.
            Text(
                text = logFileInfo.fileName,
                fontSize = 16.sp,
                fontWeight = FontWeight.ExtraBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // Date and size appear in their own string forms, separated by a bar.
            Text(
                text = "${logFileInfo.fileDate} | ${logFileInfo.fileSize}",
                fontSize = 13.sp,
                fontWeight = FontWeight.ExtraLight
            )
        }
        // SpaceAround gives both buttons equal space on each side within their 2/7 share.
        Row(
            modifier = Modifier.weight(2f),
            horizontalArrangement = Arrangement.SpaceAround
        ) {
            // The delete button is clipped before its background and click are applied, so the
            // tint and the press ripple are both drawn as a 40dp circle.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(colorResource(R.color.destructiveColor15Alpha))
                    .clickable { onDeleteClick(logFileInfo.uid) },
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_delete_log),
                    contentDescription = null,
                    modifier = Modifier
                        .height(32.dp)
                        .width(32.dp),
                    tint = colorResource(R.color.destructiveColor)
                )
            }
            // The download button has the same shape as delete, but its tap goes through the
            // permission handling in the screen above.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(colorResource(R.color.accentColor15Alpha))
                    .clickable { onDownloadClick(logFileInfo.uid) },
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_download_log),
                    contentDescription = null,
                    modifier = Modifier
                        .height(32.dp)
                        .width(32.dp),
                    tint = colorResource(R.color.accentColor)
                )
            }
        }
    }
}
