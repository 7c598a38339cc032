/*
 * Builds the dashboard's module objects on request for a given ModuleType, pairing each with a
 * view model taken from a ViewModelProvider bound to the host fragment and the supplied factory.
 * Each view model is looked up on first use and kept in a lateinit field, so later requests reuse
 * it while every call still constructs a new module wrapper. Most modules also take
 * fragment.viewLifecycleOwner at construction, so getModule is meant to run while the fragment has
 * a view. The call options view model is shared between its module and getCallOptionsViewModel
 * through one helper, so both see the same instance.
 */
package app.dashboard2

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.calls.ui.CallOptionsModule
import app.calls.ui.CallOptionsViewModel
import app.dashboard.ProfileDashboardModule
import app.dashboard.ProfileDashboardModuleViewModel
import app.dashboard.quickactions.QuickActionsDashboardModuleViewModel
import app.dashboard.quickactions.QuickActionsModule
import app.favorites2.FavoritesDashboardModule
import app.favorites2.FavoritesDashboardModuleViewModel
import com.zenvavan.glocomgo.ServiceContainer2
import dashboard.TodayCallsDashboardModuleViewModel
import dashboard.TodayCallsModule
import dashboard.recentcalls.RecentCallsModule
import dashboard.recentcalls.RecentCallsViewModel
import feedback.SubmitFeedbackDashboardModule
import feedback.SubmitFeedbackDashboardViewModel

class DashboardModuleFactory(
        private val dashboardFragmentViewModelsFactory: ViewModelFactory,
        private val fragment: Fragment,
        private val dashboardContainer: ServiceContainer2,
        private val recentCallDashboardModuleCallback: RecentCallsModule.RecentCallsCallback,
        private val favoritesDashboardModuleCallback: FavoritesDashboardModule.OnShowAllClickListener,
        private val quickActionsDashboardModuleCallback: QuickActionsModule.Callback
) {

    /**
     * Cached view models, one per module type; each is assigned only by its matching builder
     * below, behind an isInitialized check, because reading a lateinit field before assignment
     * throws.
     */
    private lateinit var profileDashboardModuleViewModel: ProfileDashboardModuleViewModel
    private lateinit var todayCallsDashboardModuleViewModel: TodayCallsDashboardModuleViewModel
    private lateinit var recentCallsDashboardModuleViewModel: RecentCallsViewModel
    private lateinit var quickActionsDashboardModuleViewModel: QuickActionsDashboardModuleViewModel
    private lateinit var favoritesDashboardModuleViewModel: FavoritesDashboardModuleViewModel
    private lateinit var callOptionsDashboardViewModel: CallOptionsViewModel
    private lateinit var submitFeedbackDashboardViewModel: SubmitFeedbackDashboardViewModel

    /**
     * The when covers every ModuleType with no else branch, so adding an enum constant fails
     * compilation until a builder is mapped here.
     */
    fun getModule(module: ModuleType): DashboardModule {
        return when (module) {
            ModuleType.PROFILE_AND_PRESENCE -> profileModule()
            ModuleType.TODAY_CALLS -> todayCallsModule()
            ModuleType.RECENT_CALLS -> recentCallsModule()
            ModuleType.QUICK_ACTIONS -> quickActionsModule()
            ModuleType.FAVORITES -> favoritesModule()
            ModuleType.CALL_OPTIONS_AND_VOICEMAIL -> callOptionsModule()
            ModuleType.SUBMIT_FEEDBACK -> submitFeedbackModule()
        }
    }

    /**
     * Returns the same call options view model that the CALL_OPTIONS_AND_VOICEMAIL module uses,
     * creating it first if no module has been built yet, so this may be called before or after
     * getModule.
     */
    fun getCallOptionsViewModel(): CallOptionsViewModel {
        ensureCallOptionsViewModel()
        return callOptionsDashboardViewModel
    }

    private fun ensureCallOptionsViewModel() {
        if (!::callOptionsDashboardViewModel.isInitialized) {
            // The provider looks in the fragment's ViewModelStore by class and creates through the
            // supplied factory only if nothing is stored, so another factory object built for the
            // same fragment gets this same instance.
            callOptionsDashboardViewModel = ViewModelProvider(fragment, dashboardFragmentViewModelsFactory).get(CallOptionsViewModel::class.java)
        }
    }

    private fun profileModule(): ProfileDashboardModule {
        if (!::profileDashboardModuleViewModel.isInitialized) {
            profileDashboardModuleViewModel = ViewModelProvider(fragment, dashboardFragmentViewModelsFactory).get(ProfileDashboardModuleViewModel::class.java)
        }

        // Reading viewLifecycleOwner throws IllegalStateException when the fragment has no view,
        // so this builder, like the today calls, recent calls, favorites and call options ones,
        // works only between view creation and destruction.
        return ProfileDashboardModule(
                profileDashboardModuleViewModel,
                fragment.viewLifecycleOwner,
                fragment
        )
    }

    private fun todayCallsModule(): TodayCallsModule {
        if (!::todayCallsDashboardModuleViewModel.isInitialized) {
            todayCallsDashboardModuleViewModel = ViewModelProvider(fragment, dashboardFragmentViewModelsFactory).get(TodayCallsDashboardModuleViewModel::class.java)
        }

        return TodayCallsModule(
                todayCallsDashboardModuleViewModel,
                fragment.viewLifecycleOwner,
                fragment
        )
    }

    private fun recentCallsModule(): RecentCallsModule {
        if (!::recentCallsDashboardModuleViewModel.isInitialized) {
            recentCallsDashboardModuleViewModel = ViewModelProvider(fragment, dashboardFragmentViewModelsFactory).get(RecentCallsViewModel::class.java)
        }

        return RecentCallsModule(
                recentCallsDashboardModuleViewModel,
                fragment.viewLifecycleOwner,
                fragment,
                recentCallDashboardModuleCallback
        )
    }

    private fun quickActionsModule(): QuickActionsModule {
        if (!::quickActionsDashboardModuleViewModel.isInitialized) {
            quickActionsDashboardModuleViewModel = ViewModelProvider(
                    fragment,
                    dashboardFragmentViewModelsFactory
            ).get(QuickActionsDashboardModuleViewModel::class.java)
        }

        // Unlike most builders, this one passes no view lifecycle owner and instead hands the
        // container's event bus to the module.
        return QuickActionsModule(
                quickActionsDashboardModuleViewModel,
                fragment,
                dashboardContainer.eventBus,
                quickActionsDashboardModuleCallback
        )
    }

    private fun favoritesModule(): FavoritesDashboardModule {
        if (!::favoritesDashboardModuleViewModel.isInitialized) {
            favoritesDashboardModuleViewModel = ViewModelProvider(
                    fragment,
                    dashboardFragmentViewModelsFactory
            ).get(FavoritesDashboardModuleViewModel::class.java)
        }

        return FavoritesDashboardModule(
                favoritesDashboardModuleViewModel,
                fragment.viewLifecycleOwner,
                fragment,
                favoritesDashboardModuleCallback
        )
    }

    private fun callOptionsModule(): CallOptionsModule {
        ensureCallOptionsViewModel()

        return CallOptionsModule(
                callOptionsDashboardViewModel,
                fragment,
                fragment.viewLifecycleOwner
        )
    }

    private fun submitFeedbackModule(): SubmitFeedbackDashboardModule {
        if (!::submitFeedbackDashboardViewModel.isInitialized) {
            submitFeedbackDashboardViewModel = ViewModelProvider(fragment, dashboardFragmentViewModelsFactory).get(SubmitFeedbackDashboardViewModel::class.java)
        }

        // Argument order differs here: the fragment comes first, then the view model.
        return SubmitFeedbackDashboardModule(fragment, submitFeedbackDashboardViewModel)
    }

    /**
     * Identifies each module getModule can build; every constant maps to exactly one builder.
     */
    enum class ModuleType {
        PROFILE_AND_PRESENCE,
        TODAY_CALLS,
        RECENT_CALLS,
        QUICK_ACTIONS,
        FAVORITES,
        CALL_OPTIONS_AND_VOICEMAIL,
        SUBMIT_FEEDBACK
    }
}
