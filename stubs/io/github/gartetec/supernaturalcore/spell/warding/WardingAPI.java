// Stand-in for the supernaturalcore mod's io.github.gartetec.supernaturalcore.spell.warding.WardingAPI: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.supernaturalcore.spell.warding;

import io.github.gartetec.supernaturalcore.attachment.CoreAttachments;
import io.github.gartetec.supernaturalcore.spell.Spell;
import io.github.gartetec.supernaturalcore.spell.SpellCategory;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/** Wards are honoured by SpellAPI.cast against the cast's target. */
public final class WardingAPI {
    private WardingAPI() {}

    /** Adds the ward, replacing one with the same id (a recast refreshes it). */
    public static void addWard(LivingEntity entity, WardEntry ward) {
        CoreAttachments.get(entity, CoreAttachments.WARDS).add(ward);
    }

    /** A ward against spells carrying the tag (and of the category, if given) for durationTicks from now. */
    public static void wardAgainst(LivingEntity entity, String id, int level, SpellCategory category,
                                   ResourceLocation tag, int strength, long durationTicks) {
        long expires = entity.level().getGameTime() + durationTicks;
        addWard(entity, new WardEntry(id, level, category, tag, strength, expires));
    }

    /** The first unexpired ward on the entity that blocks this spell at this level, or null. */
    public static WardEntry findBlockingWard(LivingEntity entity, Spell spell, int spellLevel) {
        WardStorage wards = CoreAttachments.peek(entity, CoreAttachments.WARDS);
        if (wards == null) return null;
        for (WardEntry w : wards.active(entity.level().getGameTime())) {
            if (w.blocks(spell, spellLevel)) return w;
        }
        return null;
    }
}
