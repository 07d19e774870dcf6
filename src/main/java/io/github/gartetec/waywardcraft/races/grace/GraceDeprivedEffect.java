/*
 * A harmful mob effect that, while active, adds a flat 1.0 to the affected entity's grace-disabled
 * attribute. It adds nothing else.
 */
package io.github.gartetec.waywardcraft.races.grace;

import io.github.gartetec.supernaturalcore.attribute.SupernaturalAttributes;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * Grace Deprived — raises the grace-disabled attribute while active.
 */
public class GraceDeprivedEffect extends MobEffect {

    public GraceDeprivedEffect() {
        super(MobEffectCategory.HARMFUL, 0x66FFAA);
        addAttributeModifier(SupernaturalAttributes.GRACE_DISABLED,
                ResourceLocation.fromNamespaceAndPath("waywardcraft", "grace_deprived"),
                1.0, AttributeModifier.Operation.ADD_VALUE);
    }
}
