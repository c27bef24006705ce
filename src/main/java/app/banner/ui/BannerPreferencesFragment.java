package app.banner.ui;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import com.calleno.lightbanner.R;
import com.calleno.lightbanner.SliderPreference;

import x0.t_2;

/**
 * Fills preference summaries once on creation and again on each change.
 */
public final class BannerPreferencesFragment extends t_2 implements SharedPreferences.OnSharedPreferenceChangeListener {
    static {
        new BannerPreferencesFragmentCompanion(null);
    }

    @Override
    public void I0() {
        // Undoes the registration made in N0(), so each registration has one matching removal.
        super.I0();
        SharedPreferences preferences = L1().y();
        if (preferences != null) {
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void N0() {
        super.N0();
        SharedPreferences preferences = L1().y();
        if (preferences != null) {
            preferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void P1(Bundle bundle, String str) {
        X1(R.xml.preferences, str);
    }

    @Override
    public void s0(Bundle bundle) {
        super.s0(bundle);
        // Walks only the top level here; categories are expanded by the recursive helper.
        int count = L1().H0();
        for (int i = 0; i < count; i++) {
            Preference preference = L1().G0(i);
            addPreferenceRecursive(preference);
        }
    }

    private final void addPreferenceRecursive(Preference p) {
        // Categories get no summary themselves; nested categories are searched at any depth.
        if (p instanceof PreferenceCategory) {
            PreferenceCategory preferenceCategory = (PreferenceCategory) p;
            int count = preferenceCategory.H0();
            for (int i = 0; i < count; i++) {
                Preference preference = preferenceCategory.G0(i);
                addPreferenceRecursive(preference);
            }
            return;
        }
        updateSummary(p);
    }

    private final void updateSummary(Preference preference) {
        // Handles only list, text and slider preferences; any other type, or null, is left as it
        // is.
        if (preference instanceof ListPreference) {
            ((ListPreference) preference).s0(((ListPreference) preference).J0());
        } else if (preference instanceof EditTextPreference) {
            preference.s0(((EditTextPreference) preference).I0());
        } else if (preference instanceof SliderPreference) {
            ((SliderPreference) preference).s0(((SliderPreference) preference).J0());
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A key with no matching preference passes null, which updateSummary ignores.
        updateSummary(h(key));
    }

    @Override
    public void c(Preference preference) {
        // Slider preferences open this fragment's own dialog; every other preference goes to the
        // default handling.
        if (preference instanceof SliderPreference) {
            ColorPickerDialogFactory companion = SliderPreferenceDialog.companion;
            String key = ((SliderPreference) preference).o();
            SliderPreferenceDialog newInstance = companion.newInstance(key);
            // Reuses the tag androidx.preference gives its own preference dialogs.
            newInstance.E1(this, 0);
            newInstance.V1(
                    K(),
                    "androidx.preference.PreferenceFragment.DIALOG"
            );
            return;
        }
        super.c(preference);
    }
}
