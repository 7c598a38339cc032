/*
 * Keeps a list of Conference objects and a list of ConferenceModel built from them, each in its
 * own MutableStateFlow, with only the model list exposed. setConferences replaces both lists.
 * updateCallModel swaps one model for a rebuilt one matched by number and leaves the conference
 * list as it was.
 */
package app.call

import com.zenvavan.glocomgo.pw.model.Conference
import com.zenvavan.glocomgo.ui.phone.ConferenceModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class ConferenceListState {

    private val conferencesState = MutableStateFlow<List<Conference>>(emptyList())
    private val conferencesFlow = conferencesState.asStateFlow()


    private val callModelsState = MutableStateFlow<List<ConferenceModel>>(emptyList())
    val callModelsFlow =callModelsState.asStateFlow()

    /**
     * Models are rebuilt from scratch in input order, with null as the second fromConference
     * argument, so an empty input gives an empty model list.
     */
    fun setConferences(conferences: List<Conference>) {
        conferencesState.update {
            conferences
        }
        callModelsState.update {
            val newList = arrayListOf<ConferenceModel>()
            conferences.forEach { conference ->
                newList.add(ConferenceModel.fromConference(conference,null))
            }
            newList
        }

    }

    fun updateCallModel(conference: Conference) {
        callModelsState.update {
            // Matches the model number to the conference number, and the last match is replaced. With no
            // match, the same list instance is returned, so StateFlow emits nothing.
            var index: Int? = null
            var new = it
            it.forEachIndexed { i, e ->
                if(e.number == conference.number){
                    index = i
                }
            }
            if(index!=null){
                // Copying leaves the list already emitted unchanged for any collector still
                // holding it.
                new = it.toMutableList()
                new[index!!] = ConferenceModel.fromConference(conference,null)
            }
            new
        }
    }

}
