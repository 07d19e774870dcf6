// Stand-in for Minecraft's net.minecraft.world.level.block.TallGrassBlock: only what WaywardCraft uses.
package net.minecraft.world.level.block;

public class TallGrassBlock extends BushBlock {
    public TallGrassBlock(Properties properties) {
        super(properties);
    }
}
