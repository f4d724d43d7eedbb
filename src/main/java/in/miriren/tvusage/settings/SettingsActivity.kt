/*
 * Hosts MobileSettingsFragment as the whole content of the screen. getIntent builds the intent
 * that opens it.
 */
package `in`.miriren.tvusage.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import `in`.miriren.tvusage.mobile.settings.MobileSettingsFragment

/**
 * The settings screen: shows MobileSettingsFragment.
 */
class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs only on a fresh start. After recreation, the fragment manager restores the
        // fragment, and replacing it here would discard the restored fragment's state.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, MobileSettingsFragment())
                .commit()
        }
    }

    companion object {
        fun getIntent(context: Context) = Intent(context, SettingsActivity::class.java)
    }
}
