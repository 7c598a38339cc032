/*
 * Loads the licence list once, at construction, by parsing the licences.json asset with Gson into
 * a list of LicenceModel.
 */
package app.licences

import android.content.res.AssetManager
import app.util.Logger
import com.google.gson.Gson
import com.google.gson.JsonIOException
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import java.io.IOException
import java.io.InputStreamReader

class LicencesRepository(assetManager: AssetManager, gson: Gson) {
    val licences: List<LicenceModel>

    init {
        // Each of the three caught failures (an unreadable asset, a reader error or malformed
        // JSON) is logged and leaves an empty list; any other exception propagates out of the
        // constructor.
        licences = try {
            val assetsStream = assetManager.open(LICENCES_ASSET_FILENAME)
            gson.fromJson(
                    InputStreamReader(assetsStream),
                    LicenceListType().type)
        } catch (e: IOException) {
            Logger.error(TAG, "IOException occurred")
            e.printStackTrace()
            emptyList()
        } catch (e: JsonIOException) {
            Logger.error(TAG, "Problem with reading from reader")
            e.printStackTrace()
            emptyList()
        } catch (e: JsonSyntaxException) {
            Logger.error(TAG, "Json representation not valid")
            e.printStackTrace()
            emptyList()
        }
    }

    /**
     * The anonymous subclass captures the generic list type, which Gson needs to build
     * LicenceModel elements rather than untyped maps.
     */
    private class LicenceListType : TypeToken<List<LicenceModel?>?>() {}

    companion object {
        private const val LICENCES_ASSET_FILENAME = "licences.json"
        private const val TAG = "LicencesRepository"
    }
}
