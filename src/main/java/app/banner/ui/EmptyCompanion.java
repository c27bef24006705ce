/*
 * Holds nothing; the marker constructor simply calls the private no-argument constructor.
 */
package app.banner.ui;

import kotlin.jvm.internal.DefaultConstructorMarker;

// Companion object without members.
public final class EmptyCompanion {
    private EmptyCompanion() {
    }

    public EmptyCompanion(DefaultConstructorMarker marker) {
        this();
    }
}
