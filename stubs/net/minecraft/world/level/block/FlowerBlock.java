// Stand-in for Minecraft's net.minecraft.world.level.block.FlowerBlock: only what WaywardCraft uses.
package net.minecraft.world.level.block;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;

/**
 * Unlike Minecraft's flower, this stub only stores the effect and never uses it.
 */
public class FlowerBlock extends BushBlock {
    private final Holder<MobEffect> effect;
    private final float seconds;

    public FlowerBlock(Holder<MobEffect> effect, float seconds, Properties properties) {
        super(properties);
        this.effect = effect;
        this.seconds = seconds;
    }
}
