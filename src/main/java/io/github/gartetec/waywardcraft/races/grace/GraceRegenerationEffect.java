/*
 * A beneficial mob effect that, while active, adds flat bonuses to both the grace reparation and
 * grace regeneration attributes.
 */
package io.github.gartetec.waywardcraft.races.grace;

import io.github.gartetec.supernaturalcore.attribute.SupernaturalAttributes;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * Grace Regeneration — increases grace reparation and regeneration.
 */
public class GraceRegenerationEffect extends MobEffect {

    public GraceRegenerationEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xFFE2B0);
        addAttributeModifier(SupernaturalAttributes.GRACE_REPARATION,
                ResourceLocation.fromNamespaceAndPath("waywardcraft", "grace_regen_repair"),
                2.0, AttributeModifier.Operation.ADD_VALUE);
        // This modifier uses a separate id from the reparation one, so the two bonuses are tracked
        // on their own attributes.
        addAttributeModifier(SupernaturalAttributes.GRACE_REGENERATION,
                ResourceLocation.fromNamespaceAndPath("waywardcraft", "grace_regen"),
                2.0, AttributeModifier.Operation.ADD_VALUE);
    }
}
