/*
 * Shows the settings screen from an XML resource and keeps each preference's summary showing its
 * current value. Summaries are filled once after the screen is built, walking into categories.
 * They are then refreshed by a shared-preferences change listener that is registered only while
 * the fragment is resumed. Slider preferences open their own dialog instead of the library's
 * default one.
 */
package app.banner.ui;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import com.calleno.lightbanner.R;
import com.calleno.lightbanner.SliderPreference;

import androidx.preference.PreferenceFragmentCompat;

public final class BannerPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    static {
        new BannerPreferencesFragmentCompanion(null);
    }

    @Override
    public void onPause() {
        // Undoes the registration made in onResume(), so each registration has one matching removal.
        super.onPause();
        SharedPreferences preferences = getPreferenceScreen().getSharedPreferences();
        if (preferences != null) {
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences preferences = getPreferenceScreen().getSharedPreferences();
        // Null when the screen has no shared preferences attached; summaries are then not
        // refreshed on change.
        if (preferences != null) {
            preferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate builds the screen through onCreatePreferences, so the loop below must
        // come after it or it would find no preferences.
        super.onCreate(savedInstanceState);
        int count = getPreferenceScreen().getPreferenceCount();
        for (int i = 0; i < count; i++) {
            Preference preference = getPreferenceScreen().getPreference(i);
            updateSummaryRecursive(preference);
        }
    }

    /**
     * Descends only into PreferenceCategory; any other preference, including other kinds of group,
     * goes straight to updateSummary.
     */
    private final void updateSummaryRecursive(Preference p) {
        if (p instanceof PreferenceCategory) {
            PreferenceCategory preferenceCategory = (PreferenceCategory) p;
            int count = preferenceCategory.getPreferenceCount();
            for (int i = 0; i < count; i++) {
                Preference preference = preferenceCategory.getPreference(i);
                updateSummaryRecursive(preference);
            }
            return;
        }
        updateSummary(p);
    }

    /**
     * List preferences show their selected entry label, text preferences their text and sliders
     * their value text. Any other type keeps the summary it had.
     */
    private final void updateSummary(Preference preference) {
        if (preference instanceof ListPreference) {
            preference.setSummary(((ListPreference) preference).getEntry());
        } else if (preference instanceof EditTextPreference) {
            preference.setSummary(((EditTextPreference) preference).getText());
        } else if (preference instanceof SliderPreference) {
            preference.setSummary(((SliderPreference) preference).getValueText());
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // findPreference returns null for a key that is not on this screen, and updateSummary then
        // does nothing because null matches no instanceof test.
        updateSummary(findPreference(key));
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        if (preference instanceof SliderPreference) {
            SliderPreferenceDialog dialog = SliderPreferenceDialog.companion.newInstance(preference.getKey());
            dialog.setTargetFragment(this, 0);
            // Uses the same tag as the library's own preference dialogs.
            dialog.show(
                    getParentFragmentManager(),
                    "androidx.preference.PreferenceFragment.DIALOG"
            );
            return;
        }
        super.onDisplayPreferenceDialog(preference);
    }
}
