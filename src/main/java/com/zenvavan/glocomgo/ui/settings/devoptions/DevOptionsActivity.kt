/*
 * Hosts the developer-options screen in Compose: a top bar with a back arrow and a title from the
 * view model, above a navigation host that gets the same view model. onCreate prepares the
 * repository from the app's pjsip manager and assigns the factory before setContent, because the
 * viewModels delegate reads the factory only on its first access. onDestroy releases that
 * repository unless the activity is only being recreated for a configuration change.
 */
package com.zenvavan.glocomgo.ui.settings.devoptions

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.rememberScaffoldState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.compose.rememberNavController
import com.zenvavan.glocomgo.App
import com.snetconnect.mobile6.R
import devoptions.DevOptionsNavHost
import devoptions.DevOptionsActivityViewModel
import devoptions.DevOptionsViewModelFactory
import theme.IconTint
import theme.Screen

class DevOptionsActivity : ComponentActivity() {

    /**
     * Created lazily on first read, which happens inside the composition; the factory must be
     * assigned by then, or reading the lateinit field throws UninitializedPropertyAccessException.
     */
    private val viewModel: DevOptionsActivityViewModel by viewModels { devOptionsActivityViewModelFactory }
    private lateinit var devOptionsActivityViewModelFactory: DevOptionsViewModelFactory

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // initPwRepository must run before getPwRepository. The component is read straight after, and `!!`
        // throws if it is still null.
        App.getInstance().pjsipManager.initPwRepository()
        val apiComponents = App.getInstance().pjsipManager.getPwRepository()!!
        devOptionsActivityViewModelFactory = DevOptionsViewModelFactory(apiComponents)

        setContent {
            Screen {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colors.background) {
                    Scaffold(
                            scaffoldState = rememberScaffoldState(),
                            topBar = {
                                Row(modifier = Modifier.fillMaxHeight(), verticalAlignment = Alignment.CenterVertically) {
                                    // Tapping the arrow runs the activity's normal back handling,
                                    // the same path the system back button takes.
                                    Icon(
                                            painterResource(R.drawable.ic_arrow_back),
                                            "Go back",
                                            Modifier.padding(10.dp).clickable { onBackPressed() },
                                            tint = IconTint)
                                    // The title changes on screen only if getTitle reads state
                                    // that Compose observes.
                                    Text(
                                            text = viewModel.getTitle(),
                                            modifier = Modifier.padding(10.dp).padding(start = 5.dp),
                                            fontSize = 18.sp,
                                            fontWeight = FontWeight.Bold)
                                }
                            }
                    ) {
                        // The nav controller is remembered so it survives recomposition, and the
                        // host receives the same view model instance that supplies the title.
                        DevOptionsNavHost(rememberNavController(), viewModel)
                    }
                }
            }

        }
    }

    override fun onDestroy() {
        // A configuration change destroys and recreates the activity, and the new onCreate calls
        // initPwRepository again, so the repository is released only when the activity is really
        // finishing.
        if(!isChangingConfigurations)
            App.getInstance().pjsipManager.releasePwRepository()
        super.onDestroy()
    }

    companion object {
        /**
         * Builds an explicit intent with no extras.
         */
        fun newIntent(context: Context): Intent {
            return Intent(context, DevOptionsActivity::class.java)
        }
    }

}
