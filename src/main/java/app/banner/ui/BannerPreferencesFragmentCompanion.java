/*
 * Has no fields or behaviour; its public marker constructor only calls the private no-argument
 * one.
 */
package app.banner.ui;

import kotlin.jvm.internal.DefaultConstructorMarker;

// Companion object of BannerPreferencesFragment.
public final class BannerPreferencesFragmentCompanion {
    private BannerPreferencesFragmentCompanion() {
    }

    public BannerPreferencesFragmentCompanion(DefaultConstructorMarker marker) {
        this();
    }
}
