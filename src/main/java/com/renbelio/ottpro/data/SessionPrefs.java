/*
 * Toggles favourites stored in the same preferences file as the session, and offers a static check
 * for adult names through its Companion object.
 */
package com.renbelio.ottpro.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/** The signed-in session's preferences: its favourites, and which names mark adult content. */
public final class SessionPrefs {
    public static final Companion Companion = new Companion();
    /**
     * Case-insensitive and matched anywhere in the name, so "XXX Hot Channel" and "Filmes +18"
     * match. The accented ó lets "Erótico" match as well.
     */
    private static final Pattern ADULT = Pattern.compile("(?i)adult|xxx|porn|er[oó]tic|\\+18|18\\+");
    private final SharedPreferences prefs;

    public SessionPrefs(Context context) {
        prefs = context.getSharedPreferences("ottpro_session", Context.MODE_PRIVATE);
    }

    /** Adds kind:id to the favourites, or removes it when it is there; true when it was added. */
    public boolean toggleFavorite(String kind, int id) {
        // The stored set is copied before editing, because a set returned by getStringSet must not
        // be modified.
        Set<String> favorites = new HashSet<>(prefs.getStringSet("favorites", new HashSet<>()));
        String key = kind + ":" + id;
        // Example: toggling "live" with id 7 stores "live:7" and returns true. A second toggle
        // removes it and returns false.
        boolean added = favorites.add(key);
        if (!added) favorites.remove(key);
        prefs.edit().putStringSet("favorites", favorites).apply();
        return added;
    }

    public static final class Companion {
        private Companion() {}

        /** True for a title or category name that marks adult content. */
        public Boolean isAdult(String name) { return name != null && ADULT.matcher(name).find(); }
    }
}
