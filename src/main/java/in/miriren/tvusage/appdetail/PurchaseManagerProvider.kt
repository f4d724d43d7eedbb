/*
 * Supplies a PurchaseManager on demand as a no-argument function: each invoke resolves one from
 * the Koin root scope reached through the component callbacks, with the optional qualifier and
 * parameter definition forwarded.
 */
package `in`.miriren.tvusage.appdetail

import android.content.ComponentCallbacks
import `in`.miriren.tvusage.purchase.PurchaseManager
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

internal class PurchaseManagerProvider(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val function: ParametersDefinition?
) : () -> PurchaseManager {

    /**
     * Get the requested PurchaseManager instance from the root scope
     */
    override operator fun invoke(): PurchaseManager = callbacks.getKoin()._scopeRegistry.rootScope.get(PurchaseManager::class, qualifier, function)
}
