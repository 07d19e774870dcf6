// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageType: only what WaywardCraft uses.
package net.minecraft.world.damagesource;

public record DamageType(String msgId, float exhaustion) {
}
