package in.miriren.tvusage.mobile.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import cc.c_2;
import cc.d_2;

import clicklisteners.ClickListenerGroup;

import in.miriren.tvusage.R;

import java.util.Objects;

import m7.b0_2;

import mobilesettings.MobileSettingsCoroutine;

import preferencelisteners.PreferenceClickListenerGroup;

import w1.o_2;

public final class MobileSettingsFragment extends PreferenceFragmentCompat {
    public final c_2 settingsServiceLazy = d_2.y(1, new SettingsServiceResolver(this));

    @Override
    public final void b(String rootKey) {
        // This is only set once the base class has run onCreate, so calling this earlier throws.
        PreferenceManager preferenceManager = this.u_3;
        if (preferenceManager == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        Context context = requireContext();
        // Inflate the preference XML without committing until attached.
        preferenceManager.e = true;
        x3.e_2 inflater = new x3.e_2(context, preferenceManager);
        XmlResourceParser xml = context.getResources().getXml(R.xml.preferences_mobile_settings);
        Preference inflated;
        try {
            inflated = inflater.c(xml);
        } finally {
            xml.close();
        }
        PreferenceScreen screen = (PreferenceScreen) inflated;
        Preference root = screen;
        // Binds the inflated tree to the manager before pending writes are flushed.
        root.B(preferenceManager);
        SharedPreferences.Editor editor = preferenceManager.d;
        // The editor is null when inflation wrote nothing. Otherwise all writes are applied in one
        // batch before normal committing resumes.
        if (editor != null) {
            editor.apply();
        }
        preferenceManager.e = false;
        // A non-null rootKey narrows the root to that nested screen. A missing key or a non-screen
        // preference throws.
        if (rootKey != null) {
            root = screen.Q(rootKey);
            if (!(root instanceof PreferenceScreen)) {
                throw new IllegalArgumentException(o_2.a("Preference object with key ", rootKey, " is not a PreferenceScreen"));
            }
        }

        // Install the new root screen and schedule binding if it changed.
        PreferenceScreen rootScreen = (PreferenceScreen) root;
        PreferenceManager manager = this.u_3;
        PreferenceGroup currentScreen = manager.g;
        boolean screenChanged;
        // The previous root is detached before being replaced. Reusing the same screen leaves the
        // current binding untouched.
        if (rootScreen != currentScreen) {
            if (currentScreen != null) {
                currentScreen.F();
            }
            manager.g = rootScreen;
            screenChanged = true;
        } else {
            screenChanged = false;
        }
        if (screenChanged && rootScreen != null) {
            w = true;
            // The message is posted only when x is set and message 1 is not already queued, so
            // repeated calls post at most one.
            if (x && !z.hasMessages(1)) {
                z.obtainMessage(1).sendToTarget();
            }
        }

        Preference versionPreference = this.u_3.g.Q("version");
        if (versionPreference != null) {
            String summary = getString(R.string.mobile_version_name, "6.3.0 (191)");
            // The summary is reassigned, and w() called, only when the text actually differs.
            if (!TextUtils.equals(summary, versionPreference.z)) {
                versionPreference.z = summary;
                versionPreference.w();
            }
        }

        // The premium and rate_app keys must exist in the XML, or this throws.
        Preference premiumPreference = this.u_3.g.Q("premium");
        Objects.requireNonNull(premiumPreference);
        premiumPreference.x = new ClickListenerGroup(this, 9);

        ea.b_2.i(b0_2.e(this), null, 0, new MobileSettingsCoroutine(this, null), 3);

        Preference rateAppPreference = this.u_3.g.Q("rate_app");
        Objects.requireNonNull(rateAppPreference);
        rateAppPreference.x = new PreferenceClickListenerGroup(this, 9);
    }
}
