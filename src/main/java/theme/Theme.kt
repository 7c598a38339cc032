/*
 * Wraps Compose content in a MaterialTheme whose primary and secondary colours come from the app's
 * colour resources.
 */
package theme

import androidx.compose.material.MaterialTheme
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import com.snetconnect.mobile6.R

/** Tint of toolbar icons on the Compose screens: the app's primary (text) colour. */
val IconTint = Color(0xFF212121)

/**
 * The app's look for a Compose screen: Material colours from the app's primary and accent colours.
 */
@Composable
fun Screen(content: @Composable () -> Unit) {
    // Only primary and secondary are set; surface, background, error and the on-colours keep their
    // lightColors defaults.
    MaterialTheme(
        colors = lightColors(
            primary = colorResource(R.color.primaryColor),
            secondary = colorResource(R.color.accentColor)
        ),
        content = content
    )
}
