package io.github.gartetec.waywardcraft.races.monster.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/** Plain status effect with a category and a colour. */
public class SimpleEffect extends MobEffect {

    /**
     * Adds no behaviour of its own; the category and colour go straight to MobEffect.
     */
    public SimpleEffect(MobEffectCategory category, int color) {
        super(category, color);
    }
}
