/*
 * Lists the three Special Child kinds, each with a lowercase id used in persistent data and
 * currency names, plus a title and description shown in chat.
 */
package io.github.gartetec.waywardcraft.races.special_child;

import org.jetbrains.annotations.Nullable;

/** The kind of special child. */
public enum SpecialType {
    BRUTE("brute", "Brute", "The blood only makes you harder: stronger, tougher, faster, and eventually very hard to hurt."),
    TELEPATH("telepath", "Telepath", "The blood opens the mind: minds, and then bodies, bend when you push."),
    WITCH("witch", "Witch", "The blood teaches: the old workings come to you without a page, and demons know their own.");

    private final String id;
    private final String title;
    private final String description;

    SpecialType(String id, String title, String description) {
        this.id = id;
        this.title = title;
        this.description = description;
    }

    public String id() { return id; }

    public String title() { return title; }

    public String description() { return description; }

    /**
     * Exact, case-sensitive linear match on id; returns null for unknown or null input so callers
     * can skip bad stored entries.
     */
    @Nullable
    public static SpecialType byId(String id) {
        for (SpecialType t : values()) if (t.id.equals(id)) return t;
        return null;
    }
}
