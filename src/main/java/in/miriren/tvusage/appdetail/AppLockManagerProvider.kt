/*
 * Supplies an AppLockManager on demand as a no-argument function: each invoke looks one up in the
 * Koin root scope reached through the component callbacks, forwarding the optional qualifier and
 * parameter definition unchanged.
 */
package `in`.miriren.tvusage.appdetail

import android.content.ComponentCallbacks
import `in`.miriren.tvusage.applock.AppLockManager
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal class AppLockManagerProvider(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val function: ParametersDefinition?
) : () -> AppLockManager {

    /**
     * Get the requested AppLockManager instance from the root scope
     */
    override operator fun invoke(): AppLockManager = callbacks.getKoin()._scopeRegistry.rootScope.get(AppLockManager::class, qualifier, function)
}
