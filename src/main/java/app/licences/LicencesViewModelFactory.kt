/*
 * Supplies LicencesViewModel with the asset manager and Gson it needs; the requested class is
 * ignored and the result is cast unchecked.
 */
package app.licences

import android.content.res.AssetManager
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.google.gson.Gson

class LicencesViewModelFactory(
        private val assetManager: AssetManager,
        private val gson: Gson
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return LicencesViewModel(assetManager, gson) as T
    }
}
