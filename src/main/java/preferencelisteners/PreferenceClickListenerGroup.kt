/*
 * Builds a market details URI from the running package's name and starts a view intent for it, in
 * a new task.
 */
package preferencelisteners

import android.content.Intent
import android.net.Uri
import androidx.fragment.app.Fragment
import androidx.preference.Preference

/**
 * The "rate_app" preference's click: opens this app's store page.
 */
class PreferenceClickListenerGroup(private val fragment: Fragment) : Preference.OnPreferenceClickListener {

    override fun onPreferenceClick(preference: Preference): Boolean {
        val uri = Uri.parse("market://details?id=${fragment.requireContext().packageName}")
        fragment.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        // Returning true tells the preference that the click was handled.
        return true
    }
}
