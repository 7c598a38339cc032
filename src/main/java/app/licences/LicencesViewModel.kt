/*
 * Holds the licence list and the index of the selected entry, shared by the list and detail
 * screens.
 */
package app.licences

import android.content.res.AssetManager
import androidx.lifecycle.ViewModel
import com.google.gson.Gson

class LicencesViewModel(
        assetManager: AssetManager,
        gson: Gson
) : ViewModel() {
    private val repository = LicencesRepository(assetManager, gson)
    private var selectedIndex = 0

    fun getLicences(): List<LicenceModel> = repository.licences

    /**
     * The index is 0 by default; on an empty list this throws IndexOutOfBoundsException.
     */
    fun getSelectedLicence(): LicenceModel = repository.licences[selectedIndex]

    fun setSelectedIndex(newIndex: Int) {
        selectedIndex = newIndex
    }
}
