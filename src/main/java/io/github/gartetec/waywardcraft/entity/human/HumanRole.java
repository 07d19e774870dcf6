package io.github.gartetec.waywardcraft.entity.human;

/** What kind of person an NPC is. */
public enum HumanRole {
    NORMAL("normal"),
    HUNTER("hunter"),
    MONSTER("monster"),
    ANGEL("angel"),
    DEMON("demon");

    private final String id;

    HumanRole(String id) {
        this.id = id;
    }

    /** Stable string id of this role. */
    public String id() {
        return id;
    }

    /** Looks a role up by id, falling back to {@link #NORMAL} for unknown ids. */
    public static HumanRole byId(String id) {
        for (HumanRole r : values()) {
            // Exact, case-sensitive match; a null or unknown id never throws here and yields
            // NORMAL.
            if (r.id.equals(id)) return r;
        }
        return NORMAL;
    }
}
