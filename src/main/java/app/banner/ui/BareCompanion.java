/*
 * Holds no state; the marker constructor only delegates to the private constructor.
 */
package app.banner.ui;

import kotlin.jvm.internal.DefaultConstructorMarker;

// Companion object without members.
public final class BareCompanion {
    private BareCompanion() {
    }

    public BareCompanion(DefaultConstructorMarker marker) {
        this();
    }
}
