// Stand-in for Minecraft's net.minecraft.world.entity.WalkAnimationState: only what WaywardCraft uses.
package net.minecraft.world.entity;

import net.minecraft.util.Mth;

public class WalkAnimationState {
    private float speedOld;
    private float speed;
    private float position;

    public void setSpeed(float speed) { this.speed = speed; }

    public void update(float target, float factor) {
        this.speedOld = this.speed;
        this.speed += (target - this.speed) * factor;
        this.position += this.speed;
    }

    public float speed() { return speed; }
    public float speed(float partial) { return Mth.lerp(partial, speedOld, speed); }
    public float position() { return position; }
    public float position(float partial) { return position - speed * (1.0F - partial); }
    public boolean isMoving() { return speed > 1.0E-5F; }
}
