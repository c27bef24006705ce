/*
 * Exposes one shared, read-only list that holds a single fixed key string.
 */
package app.banner.ui;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class UnlockKeys {
    private static final List<String> keys = CollectionsKt.listOf("extensions_unlocked");

    public static final List<String> getUnlockKeys() {
        return keys;
    }
}
