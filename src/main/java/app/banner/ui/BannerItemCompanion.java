/*
 * Carries no state or behaviour; the public marker constructor only calls the private one.
 */
package app.banner.ui;

import kotlin.jvm.internal.DefaultConstructorMarker;

// Companion object of BannerItem.
public final class BannerItemCompanion {
    private BannerItemCompanion() {
    }

    public BannerItemCompanion(DefaultConstructorMarker marker) {
        this();
    }
}
