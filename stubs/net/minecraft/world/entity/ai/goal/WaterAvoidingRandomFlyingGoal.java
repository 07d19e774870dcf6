// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.WaterAvoidingRandomFlyingGoal: only what WaywardCraft uses.
package net.minecraft.world.entity.ai.goal;

import org.jetbrains.annotations.Nullable;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public class WaterAvoidingRandomFlyingGoal extends WaterAvoidingRandomStrollGoal {
    public WaterAvoidingRandomFlyingGoal(PathfinderMob mob, double speedModifier) {
        super(mob, speedModifier);
    }

    /**
     * Minecraft picks a hover or air spot along the mob's view instead of shifting a stroll point.
     */
    @Nullable
    @Override
    protected Vec3 getPosition() {
        Vec3 p = super.getPosition();
        return p == null ? null : p.add(0.0, mob.getRandom().nextInt(5) - 2, 0.0);
    }
}
