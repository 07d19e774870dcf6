// Stand-in for the supernaturalcore mod's io.github.gartetec.supernaturalcore.spell.SpellTargeting: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.supernaturalcore.spell;

/** How SpellAPI.cast finds the target before the spell runs. */
public enum SpellTargeting {
    NONE, SELF, LOOK_ENTITY, LOOK_ENTITY_OR_SELF, LOOK_POSITION, NAMED_PLAYER
}
