// Stand-in for Minecraft's net.minecraft.client.Camera: only what WaywardCraft uses.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

/** Where the view is: a position and the entity it follows (at its eyes). */
public class Camera {
    private Vec3 position = Vec3.ZERO;
    private float xRot;
    private float yRot;
    @Nullable private Entity entity;

    public void setup(Entity entity, float partialTick) {
        this.entity = entity;
        this.position = entity.getEyePosition(partialTick);
        this.xRot = entity.getViewXRot(partialTick);
        this.yRot = entity.getViewYRot(partialTick);
    }

    public Vec3 getPosition() {
        return position;
    }

    public float getXRot() {
        return xRot;
    }

    public float getYRot() {
        return yRot;
    }

    @Nullable
    public Entity getEntity() {
        return entity;
    }
}
