/*
 * Keeps no state; its marker constructor only forwards to the private constructor.
 */
package app.banner.ui;

import kotlin.jvm.internal.DefaultConstructorMarker;

// Companion object without members.
public final class PlainCompanion {
    private PlainCompanion() {
    }

    public PlainCompanion(DefaultConstructorMarker marker) {
        this();
    }
}
