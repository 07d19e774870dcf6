// Stand-in for the supernaturalcore mod's io.github.gartetec.supernaturalcore.spell.warding.WardEntry: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.supernaturalcore.spell.warding;

import io.github.gartetec.supernaturalcore.spell.Spell;
import io.github.gartetec.supernaturalcore.spell.SpellCategory;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

/**
 * A ward on an entity until an absolute game time. It blocks spells of at most its level that
 * match it: of its category (if set) and carrying its tag (if set); with neither it matches all.
 * strength is kept as given by wardAgainst (its 6th argument); nothing reads it yet.
 */
public record WardEntry(String id, int level, SpellCategory category, ResourceLocation tag, int strength, long expiresAt) {
    public static WardEntry timed(String id, int level, SpellCategory category, long expiresAtGameTime) {
        return new WardEntry(id, level, category, null, 0, expiresAtGameTime);
    }

    public boolean expired(long gameTime) {
        return gameTime >= expiresAt;
    }

    public boolean blocks(Spell spell, int spellLevel) {
        if (category != null && spell.getCategory() != category) return false;
        if (tag != null && !spell.hasTag(tag)) return false;
        return level >= spellLevel;
    }

    CompoundTag save() {
        CompoundTag out = new CompoundTag();
        out.putString("id", id);
        out.putInt("level", level);
        if (category != null) out.putString("category", category.name());
        if (tag != null) out.putString("tag", tag.toString());
        out.putInt("strength", strength);
        out.putLong("expires", expiresAt);
        return out;
    }

    static WardEntry load(CompoundTag in) {
        SpellCategory category = null;
        if (in.contains("category")) {
            try {
                category = SpellCategory.valueOf(in.getString("category"));
            } catch (IllegalArgumentException ignored) {
                // unknown category
            }
        }
        ResourceLocation tag = in.contains("tag") ? ResourceLocation.tryParse(in.getString("tag")) : null;
        return new WardEntry(in.getString("id"), in.getInt("level"), category, tag, in.getInt("strength"), in.getLong("expires"));
    }
}
