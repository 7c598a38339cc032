package app.calls.ui

/**
 * The dashboard's call options module is CallOptionsAndVoicemailModule (ChatSessionView.kt);
 * this name is kept for DashboardModuleFactory, which builds it as CallOptionsModule.
 */
typealias CallOptionsModule = CallOptionsAndVoicemailModule
