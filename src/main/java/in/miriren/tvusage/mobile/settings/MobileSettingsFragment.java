/*
 * Builds the mobile settings screen from preferences_mobile_settings and fills in the version
 * summary. It sets click listeners on the premium and rate_app entries and starts
 * MobileSettingsCoroutine in the fragment's lifecycle scope. PurchaseManager comes through
 * SettingsServiceResolver only when settingsServiceLazy is first read.
 */
package in.miriren.tvusage.mobile.settings;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.lifecycle.LifecycleOwnerKt;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import clicklisteners.ClickListenerGroup;

import in.miriren.tvusage.R;
import in.miriren.tvusage.purchase.PurchaseManager;

import java.util.Objects;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import mobilesettings.MobileSettingsCoroutine;

import preferencelisteners.PreferenceClickListenerGroup;

public final class MobileSettingsFragment extends PreferenceFragmentCompat {
    /**
     * Not read in this method, so nothing is fetched from Koin while the preferences are built.
     */
    public final Lazy<PurchaseManager> settingsServiceLazy = LazyKt.lazy(new SettingsServiceResolver(this));

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences_mobile_settings, rootKey);

        Preference versionPreference = findPreference("version");
        // The version entry is optional, and the summary step is skipped when it is absent.
        if (versionPreference != null) {
            // Puts the version text into the mobile_version_name string resource.
            String summary = getString(R.string.mobile_version_name, "6.3.0 (191)");
            // The summary is reassigned only when the text actually differs.
            if (!TextUtils.equals(summary, versionPreference.getSummary())) {
                versionPreference.setSummary(summary);
            }
        }

        Preference premiumPreference = findPreference("premium");
        // The premium and rate_app entries are required, and a preference resource without them
        // throws here.
        Objects.requireNonNull(premiumPreference);
        premiumPreference.setOnPreferenceClickListener(new ClickListenerGroup(this, 9));

        // The lifecycle scope cancels the coroutine when the fragment is destroyed, and DEFAULT
        // schedules it right away.
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this), EmptyCoroutineContext.INSTANCE,
                CoroutineStart.DEFAULT, new MobileSettingsCoroutine(this, null));

        Preference rateAppPreference = findPreference("rate_app");
        Objects.requireNonNull(rateAppPreference);
        rateAppPreference.setOnPreferenceClickListener(new PreferenceClickListenerGroup(this));
    }
}
