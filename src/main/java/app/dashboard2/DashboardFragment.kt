/*
 * Shows a dashboard built from pluggable modules. The view model publishes a list of module types,
 * and each new list tears down the current module instances and attaches fresh ones from
 * DashboardModuleFactory into rootView. Setup waits for onActivityCreated, after onCreateView has
 * set rootView, because the factories need the conference service from the app container. User
 * actions inside modules are passed up to the hosting activity when it implements
 * DashboardFragmentCallback. Selected activity results are passed down to the view model or to any
 * QuickActionsModule present.
 */
package app.dashboard2

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import app.calls.ui.CallOptionsViewModel
import app.calls.ui.CallerIdDialogFragment
import app.dashboard.quickactions.QuickActionsModule
import app.favorites2.FavoritesDashboardModule
import com.zenvavan.glocomgo.App
import com.zenvavan.glocomgo.ServiceContainer
import app.drawer.DrawerActivity
import com.snetconnect.mobile6.R
import dashboard.recentcalls.RecentCallsModule

class DashboardFragment : Fragment(),
	CallerIdDialogFragment.CallerIdViewModelProvider {

	/**
	 * Contract the hosting activity may implement; every relay in the inner callback classes
	 * checks for it and does nothing when the activity lacks it.
	 */
	interface DashboardFragmentCallback {
		fun onDialerRequested()
		fun onCallRequested(number: String?)
		fun onFlagsChanged(hasChat: Boolean, hasSms: Boolean, hasMeetings: Boolean)
		fun onModuleSelected()
	}

	private lateinit var appContainer: ServiceContainer
	private lateinit var dashboardFragmentViewModelsFactory: ViewModelFactory
	private lateinit var dashboardModulesFactory: DashboardModuleFactory

	/**
	 * Lazy, so the factory must be assigned before the first access; the first access is the
	 * observe call, which comes after the assignment below.
	 */
	private val viewModel by viewModels<DashboardFragmentViewModel> { dashboardFragmentViewModelsFactory }

	private lateinit var rootView: ViewGroup

	/**
	 * Live module instances keyed by their position in the last rendered list; renderModules
	 * empties and refills the map on every emission.
	 */
	private val moduleHolders = HashMap<Int, DashboardModule>()

	companion object {
		fun newInstance(): DashboardFragment {
			return DashboardFragment()
		}
	}

	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)

		// The conference service is started before it is read, and the !! calls below rely on that
		// order.
		appContainer = App.getInstance().pjsipManager
		appContainer.initConferenceService()

		dashboardFragmentViewModelsFactory = ViewModelFactory(appContainer.getConferenceService()!!)

		dashboardModulesFactory = DashboardModuleFactory(
			dashboardFragmentViewModelsFactory,
			this,
			appContainer.getConferenceService()!!,
			NumberCallbacks(), ModuleActionCallbacks(), FlagsCallbacks()
		)

		// Bound to the view lifecycle, so a recreated view re-renders the current list without
		// leaking old observers.
		viewModel.modules.observe(viewLifecycleOwner) { dashboardModules ->
			renderModules(dashboardModules)
		}

		// The drawer host gets the notification frame from this fragment's own layout, so it must
		// run after onCreateView.
		if (activity is DrawerActivity) {
			(activity as DrawerActivity).drawerToggle.syncState()
			val notifContainer = view?.findViewById<FrameLayout>(R.id.notif_wrapper)

			(activity as DrawerActivity).setNotificationArea(notifContainer!!)
		}
	}

	/**
	 * Lets CallerIdDialogFragment get the call-options view model that the module factory shares.
	 */
	override fun getViewModel(): CallOptionsViewModel = dashboardModulesFactory.getCallOptionsViewModel()

	private fun addModule(module: DashboardModuleFactory.ModuleType, index: Int) {
		val moduleHolder = dashboardModulesFactory.getModule(module)
		// The module adds its own views to rootView and may observe with this fragment as owner.
		moduleHolder.attach(requireContext(), rootView, this)

		moduleHolders[index] = moduleHolder
	}

	private fun renderModules(modules: List<DashboardModuleFactory.ModuleType>) {
		// Disposing first keeps a re-emitted list from stacking duplicate views or leaving stale
		// observers.
		clearModules()

		modules.forEachIndexed { index, module ->
			addModule(module, index)
		}
	}

	private fun clearModules() {
		moduleHolders.forEach { entry ->
			entry.value.dispose()
		}

		moduleHolders.clear()
		rootView.removeAllViews()
	}

	/**
	 * Only RESULT_OK results with non-null data are acted on; request 225 goes to the view model,
	 * and the other listed codes go to each QuickActionsModule.
	 */
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		if (resultCode == Activity.RESULT_OK) {
			when (requestCode) {
				225 -> {
					data?.let {
						viewModel.handleIntent(it)
					}
				}
				5342 -> {
					data?.let {
						moduleHolders.values.forEach { module ->
							if (module is QuickActionsModule) {
								module.launchChatSelection(it)
							}
						}
					}
				}
				2256 -> {
					data?.let {
						moduleHolders.values.forEach { module ->
							if (module is QuickActionsModule) {
								module.launchConferenceSelection(it)
							}
						}
					}
				}
				2257 -> {
					data?.let {
						moduleHolders.values.forEach { module ->
							if (module is QuickActionsModule) {
								module.handleActivityResult(it)
							}
						}
					}
				}
			}
		}
		// Always called, so results this fragment ignores still reach the base class.
		super.onActivityResult(requestCode, resultCode, data)
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		val view = inflater.inflate(R.layout.fragment_dashboard, container, false)

		rootView = view.findViewById(R.id.fragmentDashboardRootLayout)

		view.findViewById<Toolbar>(R.id.activity_module_toolbar).let {
			it.setTitle(R.string.dashboard)
			it.subtitle = null

			(activity as AppCompatActivity).apply {
				setSupportActionBar(it)
				supportActionBar?.setDisplayHomeAsUpEnabled(true)
				supportActionBar?.setDisplayShowHomeEnabled(true)
			}
		}

		return view
	}

	override fun onDestroy() {
		// A configuration change keeps the conference service alive for the recreated fragment;
		// only a real destroy releases it.
		if (!requireActivity().isChangingConfigurations) {
			appContainer.releaseConferenceService()
		}

		super.onDestroy()
	}

	override fun onResume() {
		super.onResume()

		// Asks for fresh dashboard data on every resume, not only the first.
		viewModel.refresh()
	}

	override fun onStart() {
		super.onStart()

		// Event bus registration follows start/stop and covers only the quick-actions modules
		// present at that moment.
		moduleHolders.forEach { entry ->
			if (entry.value is QuickActionsModule) {
				(entry.value as QuickActionsModule).registerEventBus()
			}
		}
	}

	override fun onStop() {
		moduleHolders.forEach { entry ->
			if (entry.value is QuickActionsModule) {
				(entry.value as QuickActionsModule).unregisterEventBus()
			}
		}

		super.onStop()
	}

	/**
	 * Inner class, so activity is read when the callback fires rather than when it is created.
	 */
	private inner class NumberCallbacks : RecentCallsModule.RecentCallsCallback {
		override fun onNumberSelected(number: String) {
			if (activity is DashboardFragmentCallback) {
				(activity as DashboardFragmentCallback).onCallRequested(number)
			}
		}

		override fun onShowAllRequested() {
			if (activity is DashboardFragmentCallback) {
				(activity as DashboardFragmentCallback).onDialerRequested()
			}
		}
	}

	private inner class ModuleActionCallbacks : FavoritesDashboardModule.OnShowAllClickListener {
		override fun onClick() {
			if (activity is DashboardFragmentCallback) {
				(activity as DashboardFragmentCallback).onModuleSelected()
			}
		}
	}

	private inner class FlagsCallbacks : QuickActionsModule.Callback {
		override fun onFlagsUpdated(hasChat: Boolean, hasSms: Boolean, hasMeetings: Boolean) {
			if (activity is DashboardFragmentCallback) {
				(activity as DashboardFragmentCallback).onFlagsChanged(
					hasChat,
					hasSms,
					hasMeetings
				)
			}
		}
	}
}
