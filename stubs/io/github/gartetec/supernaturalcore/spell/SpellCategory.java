// Stand-in for the supernaturalcore mod's io.github.gartetec.supernaturalcore.spell.SpellCategory: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.supernaturalcore.spell;

import java.util.Locale;

public enum SpellCategory {
    ASTRAL, ATTACK, BANISHING, BINDING, CURSE, EXORCISM, HEALING, PROTECTION, RESURRECTION, SCRYING,
    SERVITUDE, TRACKING, UTILITY, WARDING;

    /** Lower-case name, as shown in lists. */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }
}
