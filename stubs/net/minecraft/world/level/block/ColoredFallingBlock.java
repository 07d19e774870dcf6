// Stand-in for Minecraft's net.minecraft.world.level.block.ColoredFallingBlock: only what WaywardCraft uses.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.util.ColorRGBA;

public class ColoredFallingBlock extends FallingBlock {
    protected final ColorRGBA dustColor;

    public ColoredFallingBlock(ColorRGBA dustColor, Properties properties) {
        super(properties);
        this.dustColor = dustColor;
    }

    /**
     * Unlike Minecraft's codec, this one reads and writes no dust colour and builds a block with
     * default properties.
     */
    @Override
    protected MapCodec<? extends ColoredFallingBlock> codec() {
        return MapCodec.unit(() -> new ColoredFallingBlock(dustColor, Properties.of()));
    }
}
