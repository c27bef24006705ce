/*
 * Has no members; its marker constructor just calls the private constructor.
 */
package app.banner.ui;

import kotlin.jvm.internal.DefaultConstructorMarker;

// Companion object without members.
public final class BlankCompanion {
    private BlankCompanion() {
    }

    public BlankCompanion(DefaultConstructorMarker marker) {
        this();
    }
}
