package mobilesettings

import `in`.miriren.tvusage.R
import `in`.miriren.tvusage.mobile.settings.MobileSettingsFragment
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/**
 * Launched by MobileSettingsFragment: reads the purchase state through the fragment's lazy
 * service and shows it on the "premium" preference.
 */
class MobileSettingsCoroutine(
    private val fragment: MobileSettingsFragment,
    completion: Continuation<Unit>?
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val purchased = fragment.settingsServiceLazy.value.isPremiumAppPurchased()
        fragment.findPreference<androidx.preference.Preference>("premium")?.setSummary(
            if (purchased) R.string.premium_purchased else R.string.premium_not_purchased
        )
    }
}
