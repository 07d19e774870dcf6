// Stand-in for Minecraft's net.minecraft.world.entity.ai.control.FlyingMoveControl: only what WaywardCraft uses.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class FlyingMoveControl extends MoveControl {
    private final int maxTurn;
    private final boolean hoversInPlace;

    public FlyingMoveControl(Mob mob, int maxTurn, boolean hoversInPlace) {
        super(mob);
        this.maxTurn = maxTurn;
        this.hoversInPlace = hoversInPlace;
    }

    @Override
    public void tick() {
        if (operation == Operation.MOVE_TO) {
            operation = Operation.WAIT;
            mob.setNoGravity(true);
            double dx = wantedX - mob.getX();
            double dy = wantedY - mob.getY();
            double dz = wantedZ - mob.getZ();
            if (dx * dx + dy * dy + dz * dz < 2.5E-7) {
                mob.setYya(0.0F);
                mob.setZza(0.0F);
                return;
            }
            float yRot = (float) (Mth.atan2(dz, dx) * 180.0F / (float) Math.PI) - 90.0F;
            // Minecraft turns with rotlerp, which wraps the yaw into 0 to 360, and leaves body yaw
            // alone; this stub leaves yaw unwrapped and copies it to body yaw.
            mob.setYRot(rotateTowards(mob.getYRot(), yRot, 90.0F));
            mob.yBodyRot = mob.getYRot();
            float speed = (float) (speedModifier * (mob.onGround()
                    ? mob.getAttributeValue(Attributes.MOVEMENT_SPEED) : mob.getAttributeValue(Attributes.FLYING_SPEED)));
            mob.setSpeed(speed);
            double h = Math.sqrt(dx * dx + dz * dz);
            if (Math.abs(dy) > 1.0E-5 || Math.abs(h) > 1.0E-5) {
                float xRot = (float) (-(Mth.atan2(dy, h) * 180.0F / (float) Math.PI));
                mob.setXRot(rotateTowards(mob.getXRot(), xRot, maxTurn));
                mob.setYya(dy > 0.0 ? speed : -speed);
            }
        } else {
            if (!hoversInPlace) mob.setNoGravity(false);
            mob.setYya(0.0F);
            mob.setZza(0.0F);
        }
    }
}
