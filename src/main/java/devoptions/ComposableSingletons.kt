/*
 * Keeps fixed Compose content lambdas as single shared values, so callers get the same lambda
 * instances each time. One draws a warning icon tinted with a resource color. The others show
 * fixed text: an Ok label, and messages saying that storage permission is needed to download the
 * log file and should be granted in settings. The two RowScope lambdas fit slots that expect
 * row-scoped content, such as a button's content.
 */
package devoptions

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource

import com.snetconnect.mobile6.R

internal object ComposableSingletons {
    val headerTextContent: @Composable () -> Unit = {
        Icon(
            Icons.Default.Warning,
            null,
            tint = colorResource(R.color.primaryInvertedColor)
        )
    }
    val okButtonContent: @Composable RowScope.() -> Unit = {
        Text("Ok")
    }
    val permissionNeededContent: @Composable () -> Unit = {
        Text("Permission needed")
    }
    val downloadPermissionContent: @Composable () -> Unit = {
        Text("To download log file to external storage storage permission is needed")
    }
    val okButtonDialogContent: @Composable RowScope.() -> Unit = {
        Text("Ok")
    }
    val permissionNeededTextContent: @Composable () -> Unit = {
        Text("Permission needed")
    }
    val storagePermissionSettingsContent: @Composable () -> Unit = {
        Text("Please go to settings and allow storage permission")
    }
}
