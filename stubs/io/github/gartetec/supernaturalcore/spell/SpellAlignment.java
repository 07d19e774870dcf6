// Stand-in for the supernaturalcore mod's io.github.gartetec.supernaturalcore.spell.SpellAlignment: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.supernaturalcore.spell;

public enum SpellAlignment {
    POSITIVE, NEGATIVE, NEUTRAL
}
