/*
 * Supplies a SettingsRepository on demand as a no-argument function: each invoke asks the Koin
 * root scope, reached through the component callbacks, for one using the optional qualifier and
 * parameter definition.
 */
package `in`.miriren.tvusage.appdetail

import android.content.ComponentCallbacks
import `in`.miriren.tvusage.repo.SettingsRepository
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal class SettingsRepositoryProvider(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val function: ParametersDefinition?
) : () -> SettingsRepository {

    /**
     * Get the requested SettingsRepository instance from the root scope
     */
    override operator fun invoke(): SettingsRepository = callbacks.getKoin()._scopeRegistry.rootScope.get(SettingsRepository::class, qualifier, function)
}
