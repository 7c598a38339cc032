/*
 * Builds a ConferencesViewModel for a ViewModelProvider and takes its repository from the
 * container on each create call. A request for any class that is neither ConferencesViewModel nor
 * one of its supertypes throws IllegalArgumentException.
 */
package app.conference

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import containers.ConferencesFragmentContainer

class ConferencesViewModelFactory(
    conferencesFragmentContainer: ConferencesFragmentContainer,
) : ViewModelProvider.Factory {

    private val container = conferencesFragmentContainer

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(ConferencesViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return ConferencesViewModel(conferencesFragmentRepository = container.getConferencesRepository()) as T
        }
        throw IllegalArgumentException("ViewModel not found")
    }
}
