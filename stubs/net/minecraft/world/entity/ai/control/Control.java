// Stand-in for Minecraft's net.minecraft.world.entity.ai.control.Control: only what WaywardCraft uses.
package net.minecraft.world.entity.ai.control;

public interface Control {
    default float rotateTowards(float from, float to, float maxStep) {
        float diff = net.minecraft.util.Mth.wrapDegrees(to - from);
        float step = net.minecraft.util.Mth.clamp(diff, -maxStep, maxStep);
        return from + step;
    }
}
