/*
 * Keeps dynamically added conferences and their ConferenceModel list, with each model built from
 * the shared extensions map. Changes to the conference list apply on the caller's thread before
 * the method returns. Changes to the model list are launched on one dedicated thread, so they run
 * in call order among themselves but may lag behind conferencesFlow. A model change that throws is
 * logged and dropped, and the model list stays as it was. Removal matches models by uid, while
 * update matches them by number.
 */
package app.call

import com.zenvavan.glocomgo.pw.model.Conference
import com.zenvavan.glocomgo.ui.phone.ConferenceModel
import app.chat.Extension
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import app.util.Logger.log
import java.util.concurrent.ConcurrentHashMap

class DynamicConferencesManager(
    private val extensions: ConcurrentHashMap<String, Extension>,
) {


    private val conferencesState: MutableStateFlow<List<Conference>> = MutableStateFlow(emptyList())

    private val callModelsState: MutableStateFlow<List<ConferenceModel>> = MutableStateFlow(emptyList())

    val conferencesFlow = conferencesState.asStateFlow()
    val callModelsFlow = callModelsState.asStateFlow()

    // Call model changes run one after another on a single dedicated thread
    private val scope: CoroutineScope  =CoroutineScope(newSingleThreadContext("DynamicConferenceModels"))

    fun addDynamicConference(conference :Conference){
        // update may rerun the lambda if another thread changed the list in the meantime, so each
        // run copies the current value. Adding the same conference twice keeps both entries.
        conferencesState.update { current ->
            val new = current.toMutableList()
            new.add(conference)
            new
        }

        // If fromConference throws here, the conference stays in conferencesFlow with no model.
        scope.launch {
            try {
                callModelsState.update { current ->
                    val new = current.toMutableList()
                    new.add(ConferenceModel.fromConference(conference,extensions))
                    new

                }


            } catch (e: Exception) {
                log("DynamicConferencesManager", "Failed to add conference ${conference.getUid()}")
                e.printStackTrace()
            }
        }



    }

    fun clearDynamicConferences(){
        conferencesState.value = emptyList()
        // Runs after any model change launched earlier, so a model added just before the clear is
        // still removed.
        scope.launch {
            try {
                callModelsState.value = emptyList()


            } catch (e: Exception) {
                log("DynamicConferencesManager", "Failed to clear conferences")
                e.printStackTrace()
            }
        }

    }
    fun removeDynamicConference(conference:Conference){
        conferencesState.update { current ->
            current.toMutableList().apply {
                // Drops only the first entry equal to the conference.
                remove(conference)
            }
        }

        scope.launch {
            try {
                callModelsState.update { current ->
                    var index: Int? = null
                    // The last model whose uid equals the conference uid is removed. With no
                    // match, an equal copy is set, and StateFlow compares by equals, so it emits
                    // nothing.
                    current.forEachIndexed { i, e ->
                        if(e.uid == conference.getUid()){
                            index = i
                        }
                    }
                    val new = current.toMutableList()
                    if (index!=null){
                        new.removeAt(index!!)
                    }
                    new
                }

            } catch (e: Exception) {
                log("DynamicConferencesManager", "Failed to remove conference ${conference.getUid()}")
                e.printStackTrace()
            }
        }


    }

    /**
     * Matches the model number against the conference number, not the uid, and leaves conferencesFlow
     * untouched. With no match, the model list is returned unchanged.
     */
    fun updateDynamicConference(conference: Conference) {
        scope.launch {
            try {
                callModelsState.update { current ->
                    var index: Int? = null
                    current.forEachIndexed { i, e ->
                        if(e.number == conference.number){
                            index = i
                        }
                    }
                    val new = current.toMutableList()
                    if (index!=null){
                        // When several models share the number, only the last one is replaced.
                        new[index!!] = ConferenceModel.fromConference(conference,extensions)
                    }
                    new
                }

            } catch (e: Exception) {
                log("DynamicConferencesManager", "Failed to update conference ${conference.getUid()}")
                e.printStackTrace()
            }
        }

    }

}
