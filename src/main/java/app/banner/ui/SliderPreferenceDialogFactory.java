/*
 * Builds a SliderPreferenceDialog that carries one preference key in its fragment arguments, which
 * the framework keeps when it recreates the fragment.
 */
package app.banner.ui;

import android.os.Bundle;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class SliderPreferenceDialogFactory {
    private SliderPreferenceDialogFactory() {
    }

    /**
     * Only delegates to the private constructor; the marker carries no data.
     */
    public SliderPreferenceDialogFactory(DefaultConstructorMarker marker) {
        this();
    }

    /**
     * Stores the key under "key" in a one-entry Bundle; a null key is stored as is.
     */
    public final SliderPreferenceDialog newInstance(String key) {
        SliderPreferenceDialog dialog = new SliderPreferenceDialog();
        Bundle bundle = new Bundle(1);
        bundle.putString("key", key);
        dialog.setArguments(bundle);
        return dialog;
    }
}
