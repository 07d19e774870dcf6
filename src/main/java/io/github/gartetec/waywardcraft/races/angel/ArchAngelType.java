/*
 * Lists the four Arch Angel types, each pairing an id with a display title; the id is what gets
 * stored in player data and registry saves.
 */
package io.github.gartetec.waywardcraft.races.angel;

import org.jetbrains.annotations.Nullable;

/**
 * The four Arch Angel forms, each seated by at most one angel at a time.
 */
public enum ArchAngelType {
    PRIDEFUL("prideful", "Prideful"),
    THE_SWORD("the_sword", "The Sword"),
    THE_TRICKSTER("the_trickster", "The Trickster"),
    WISDOM("wisdom", "Wisdom");

    private final String id;
    private final String title;

    ArchAngelType(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public String id() {
        return id;
    }

    public String title() {
        return title;
    }

    /**
     * Uses a linear, case-sensitive exact match on id, and returns null for an empty or unknown
     * string.
     */
    @Nullable
    public static ArchAngelType byId(String id) {
        for (ArchAngelType t : values()) {
            if (t.id.equals(id)) {
                return t;
            }
        }
        return null;
    }
}
