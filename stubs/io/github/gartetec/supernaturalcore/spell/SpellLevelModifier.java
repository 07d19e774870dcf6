// Stand-in for the supernaturalcore mod's io.github.gartetec.supernaturalcore.spell.SpellLevelModifier: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.supernaturalcore.spell;

import net.minecraft.resources.ResourceLocation;

/** Adds levels to a cast; the effective level is the base level plus every delta. */
@FunctionalInterface
public interface SpellLevelModifier {
    Delta apply(Spell spell, SpellCastContext ctx);

    /** A change in levels, with the tag it comes from (may be null) and a reason. */
    record Delta(int levels, ResourceLocation tag, String reason) {
        private static final Delta NONE = new Delta(0, null, "");

        public static Delta of(int levels, String reason) {
            return new Delta(levels, null, reason);
        }

        public static Delta of(int levels, ResourceLocation tag, String reason) {
            return new Delta(levels, tag, reason);
        }

        public static Delta none() {
            return NONE;
        }
    }
}
