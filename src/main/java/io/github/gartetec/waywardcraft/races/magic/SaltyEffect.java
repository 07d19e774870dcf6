package io.github.gartetec.waywardcraft.races.magic;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/** The neutral "Salty" effect; it has no behaviour of its own. */
public class SaltyEffect extends MobEffect {

    public SaltyEffect() {
        // The second argument is the effect colour as 0xRRGGBB.
        super(MobEffectCategory.NEUTRAL, 0xDDDDDD);
    }
}
