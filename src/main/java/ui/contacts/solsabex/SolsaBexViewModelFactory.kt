package ui.contacts.solsabex

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.zenvavan.glocomgo.AppComponents

class SolsaBexViewModelFactory(private val solsaBexContainer: AppComponents) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Only SolsaBexViewModel is supported; any other class throws
        // IllegalArgumentException. The unchecked cast holds because of this check.
        if (modelClass.isAssignableFrom(SolsaBexViewModel::class.java)) {
            return SolsaBexViewModel(solsaBexContainer.phoneBookRepository,
                solsaBexContainer.syncController) as T
        }
        throw IllegalArgumentException("ViewModel not found")
    }
}
