/*
 * Holds the dashboard's module list for the fragment and passes refresh and picked-contact
 * requests on to DashboardFragmentRepository.
 */
package app.dashboard2

import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class DashboardFragmentViewModel(
	private val dashboardModulesRepository: DashboardModulesRepository,
	private val dashboardFragmentRepository: DashboardFragmentRepository
) : ViewModel() {

	private val mutableModules = MutableLiveData<List<DashboardModuleFactory.ModuleType>>()
	val modules: LiveData<List<DashboardModuleFactory.ModuleType>> = mutableModules

	init {
		// Loaded once for each view model instance, so the list survives configuration changes
		// without another load.
		loadDashboardModules()
	}

	fun loadDashboardModules() {
		viewModelScope.launch {
			// postValue is used, so observers receive the list through the main thread.
			mutableModules.postValue(dashboardModulesRepository.loadModules())
		}
	}

	fun refresh() {
		dashboardFragmentRepository.syncDashboardData()
	}

	fun handleIntent(data: Intent) {
		dashboardFragmentRepository.updateRecentContact(data)
	}
}
