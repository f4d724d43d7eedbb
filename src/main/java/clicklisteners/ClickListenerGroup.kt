/*
 * Opens the purchase screen when a preference is clicked, using the fragment's context.
 */
package clicklisteners

import android.content.Intent
import androidx.fragment.app.Fragment
import androidx.preference.Preference
import `in`.miriren.tvusage.purchase.PurchaseActivity

/**
 * The "premium" preference's click: opens the purchase screen.
 */
class ClickListenerGroup(private val fragment: Fragment, private val index: Int) : Preference.OnPreferenceClickListener {

    /**
     * Returning true marks the click as handled, so the preference skips its default handling.
     */
    override fun onPreferenceClick(preference: Preference): Boolean {
        fragment.startActivity(Intent(fragment.requireContext(), PurchaseActivity::class.java))
        return true
    }
}
