// Stand-in for Minecraft's net.minecraft.core.particles.ParticleOptions: only what WaywardCraft uses.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
