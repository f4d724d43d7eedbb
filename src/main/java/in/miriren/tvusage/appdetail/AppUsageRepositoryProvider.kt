/*
 * Supplies an AppUsageRepository on demand as a no-argument function: every invoke fetches one
 * from the Koin root scope reached through the component callbacks, passing the optional qualifier
 * and parameter definition through.
 */
package `in`.miriren.tvusage.appdetail

import android.content.ComponentCallbacks
import `in`.miriren.tvusage.repo.AppUsageRepository
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal class AppUsageRepositoryProvider(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val function: ParametersDefinition?
) : () -> AppUsageRepository {

    /**
     * Get the requested AppUsageRepository instance from the root scope
     */
    override operator fun invoke(): AppUsageRepository = callbacks.getKoin()._scopeRegistry.rootScope.get(AppUsageRepository::class, qualifier, function)
}
