/*
 * Keeps a persistent true/false flag per item id in a private SharedPreferences file, used to
 * record whether an item is in history.
 */
package com.velsavio.inapppurchases.providers.google;

import android.content.Context;
import android.content.SharedPreferences;

public class LocalHistoryItemsRetriever {
    private Context context;

    private static final String IN_HISTORY_ITEMS = "IN_HISTORY_ITEMS";

    public LocalHistoryItemsRetriever(final Context context) {
        // Fails early, because every method reads the preferences through this context.
        if(context == null) {
            throw new IllegalArgumentException("Context must not be null");
        }
        this.context = context;
    }

    /**
     * True only when the file holds no entries at all; an item stored as false still makes it
     * non-empty.
     */
    public boolean isHistoryEmpty() {
        return this.context.getSharedPreferences(IN_HISTORY_ITEMS, Context.MODE_PRIVATE).getAll().size() == 0;
    }

    public boolean isItemInHistory(final String skuid) {
        // An id that was never stored reads as false.
        return this.context.getSharedPreferences(IN_HISTORY_ITEMS, Context.MODE_PRIVATE).getBoolean(skuid, false);
    }

    public void setItemInHistory(final String skuid, final boolean inHistory) {
        final SharedPreferences.Editor editor = this.context.getSharedPreferences(IN_HISTORY_ITEMS, Context.MODE_PRIVATE).edit();
        editor.putBoolean(skuid, inHistory);
        // apply writes to disk in the background, but later reads in this process see the new
        // value at once.
        editor.apply();
    }
}
