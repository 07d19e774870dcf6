// Stand-in for Minecraft's net.minecraft.core.particles.BlockParticleOption: only what WaywardCraft uses.
package net.minecraft.core.particles;

import net.minecraft.world.level.block.state.BlockState;

public class BlockParticleOption implements ParticleOptions {
    private final ParticleType<BlockParticleOption> type;
    private final BlockState state;

    public BlockParticleOption(ParticleType<BlockParticleOption> type, BlockState state) {
        this.type = type;
        this.state = state;
    }

    @Override public ParticleType<BlockParticleOption> getType() { return type; }

    public BlockState getState() { return state; }
}
