/*
 * Supplies an AppInfoRepository on demand as a no-argument function: each invoke asks the Koin
 * container, reached through the given component callbacks, for one from the root scope, passing
 * along the optional qualifier and parameter definition.
 */
package `in`.miriren.tvusage.appdetail

import android.content.ComponentCallbacks
import `in`.miriren.tvusage.repo.AppInfoRepository
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal class AppInfoRepositoryProvider(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val function: ParametersDefinition?
) : () -> AppInfoRepository {

    /**
     * Get the requested AppInfoRepository instance from the root scope
     */
    override operator fun invoke(): AppInfoRepository = callbacks.getKoin()._scopeRegistry.rootScope.get(AppInfoRepository::class, qualifier, function)
}
