package io.github.gartetec.waywardcraft.races;

import io.github.gartetec.supernaturalcore.race.api.SupernaturalRace;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.jetbrains.annotations.Nullable;

/**
 * Stat presets for the angel and demon tiers: bonus health, attack, armor and toughness, added to
 * a race as attribute modifiers and kept by race id for later lookups.
 */
public record RaceStats(double health, double attack, double armor, double toughness) {
    /** Angel tiers 1 (angel) to 5 (god). */
    private static final RaceStats[] ANGEL = {
            new RaceStats(4, 2, 4, 0),
            new RaceStats(8, 4, 6, 1),
            new RaceStats(12, 6, 8, 2),
            new RaceStats(40, 20, 20, 8),
            new RaceStats(200, 100, 60, 20)
    };
    /** Demon tiers 1 (demon) to 4 (white eyes). */
    private static final RaceStats[] DEMON = {
            new RaceStats(4, 2, 2, 0),
            new RaceStats(10, 5, 6, 1),
            new RaceStats(40, 20, 20, 8),
            new RaceStats(60, 30, 24, 10)
    };
    private static final Map<String, RaceStats> BY_ID = new HashMap<>();

    public static RaceStats angel(int tier) {
        return ANGEL[Math.max(1, Math.min(ANGEL.length, tier)) - 1];
    }

    public static RaceStats demon(int tier) {
        return DEMON[Math.max(1, Math.min(DEMON.length, tier)) - 1];
    }

    /** Adds the stats to the race as modifiers named after its id, and records them under that id. */
    public static void apply(SupernaturalRace race, String id, RaceStats stats) {
        BY_ID.put(id, stats);
        add(race, Attributes.MAX_HEALTH, id + "_health", stats.health());
        add(race, Attributes.ATTACK_DAMAGE, id + "_attack", stats.attack());
        add(race, Attributes.ARMOR, id + "_armor", stats.armor());
        add(race, Attributes.ARMOR_TOUGHNESS, id + "_toughness", stats.toughness());
    }

    /** The stats applied under this race id, or null for a race without a preset. */
    @Nullable
    public static RaceStats of(String id) {
        return BY_ID.get(id);
    }

    private static void add(SupernaturalRace race, Holder<Attribute> attribute, String name, double amount) {
        if (amount == 0) return;
        race.addAttributeModifier(attribute, ResourceLocation.fromNamespaceAndPath("waywardcraft", name),
                amount, AttributeModifier.Operation.ADD_VALUE);
    }
}
