/*
 * Answers each call afresh from the server repository, holding no state of its own.
 */
package feedback

import androidx.lifecycle.ViewModel
import app.server.ServerRepository

/**
 * The dashboard's feedback entry: which feedback form the signed-in server takes.
 */
class SubmitFeedbackDashboardViewModel(private val serverRepository: ServerRepository) : ViewModel() {

    fun isAdvancedFeedback(): Boolean = serverRepository.isAdvancedFeedbackAvailable()
}
