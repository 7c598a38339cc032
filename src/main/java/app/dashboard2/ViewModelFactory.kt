/*
 * Builds every view model the dashboard and its modules use, handing each one the matching
 * dependency from the shared ServiceContainer2. DashboardFragment passes it to the viewModels
 * delegate and to DashboardModuleFactory.
 */
package app.dashboard2

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.calls.ui.CallOptionsViewModel
import app.dashboard.ProfileDashboardModuleViewModel
import app.dashboard.quickactions.QuickActionsDashboardModuleViewModel
import app.favorites2.FavoritesDashboardModuleViewModel
import feedback.SubmitFeedbackDashboardViewModel
import com.zenvavan.glocomgo.ServiceContainer2
import dashboard.TodayCallsDashboardModuleViewModel
import dashboard.recentcalls.RecentCallsViewModel

class ViewModelFactory(private val dashboardContainer: ServiceContainer2) : ViewModelProvider.Factory {
	@Suppress("UNCHECKED_CAST")
	override fun <T : ViewModel> create(modelClass: Class<T>): T {
		// The first branch whose class is assignable to the requested one wins. For example, a
		// request for RecentCallsViewModel gets the instance built with
		// dashboardContainer.chatManager.
		val viewModel = when {
			modelClass.isAssignableFrom(DashboardFragmentViewModel::class.java) -> DashboardFragmentViewModel(
				dashboardContainer.sessionState,
				dashboardContainer.recents
			)
			modelClass.isAssignableFrom(ProfileDashboardModuleViewModel::class.java) -> ProfileDashboardModuleViewModel(
				dashboardContainer.profileHelper
			)
			modelClass.isAssignableFrom(TodayCallsDashboardModuleViewModel::class.java) ->
				TodayCallsDashboardModuleViewModel(
					dashboardContainer.syncManager
				)
			modelClass.isAssignableFrom(RecentCallsViewModel::class.java) -> RecentCallsViewModel(
				dashboardContainer.chatManager
			)
			modelClass.isAssignableFrom(QuickActionsDashboardModuleViewModel::class.java) ->
				QuickActionsDashboardModuleViewModel(
					dashboardContainer.callManager
				)
			modelClass.isAssignableFrom(FavoritesDashboardModuleViewModel::class.java) ->
				FavoritesDashboardModuleViewModel(
					dashboardContainer.favorites
				)
			modelClass.isAssignableFrom(CallOptionsViewModel::class.java) -> CallOptionsViewModel(
				dashboardContainer.dashboard
			)
			modelClass.isAssignableFrom(SubmitFeedbackDashboardViewModel::class.java) -> SubmitFeedbackDashboardViewModel(
				dashboardContainer.server
			)
			else -> throw IllegalArgumentException("ViewModel not found")
		}

		// Unchecked, but safe in practice, since the chosen branch built an instance of the
		// requested class or of one assignable to it.
		return viewModel as T
	}
}
