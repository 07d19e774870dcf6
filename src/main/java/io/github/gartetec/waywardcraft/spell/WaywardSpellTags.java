package io.github.gartetec.waywardcraft.spell;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/** Shared spell tags and spell id sets. */
public final class WaywardSpellTags {
    private WaywardSpellTags() {}

    public static final ResourceLocation TELEKINETIC = ResourceLocation.fromNamespaceAndPath("waywardcraft", "telekinetic");
    public static final ResourceLocation TELEPATHIC = ResourceLocation.fromNamespaceAndPath("waywardcraft", "telepathic");

    /** Spell ids that act on minds or bodies (telekinesis/servitude/sedation/dream/snap-neck). */
    public static final Set<String> MIND_OR_BODY = Set.of(
            "waywardcraft:push", "waywardcraft:sedation", "waywardcraft:dream_walk",
            "waywardcraft:servitude", "waywardcraft:snap_neck");
}
