/*
 * Returns every ModuleType in declaration order, built on the Default dispatcher. The list never
 * depends on stored state, because the class holds none.
 */
package app.dashboard2

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Which modules the dashboard shows, top to bottom. Every module type is shown, in the order of
 * DashboardModuleFactory.ModuleType.
 */
class DashboardModulesRepository {

    suspend fun loadModules(): List<DashboardModuleFactory.ModuleType> = withContext(Dispatchers.Default) {
        DashboardModuleFactory.ModuleType.values().toList()
    }
}
