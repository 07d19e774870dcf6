package io.github.gartetec.waywardcraft.morph.client;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Drives a shape's humanoid model with the player's own {@code setupAnim}
 * output: {@link #begin} animates the player model, and {@link #apply} /
 * {@link #applyActive} copy its part poses onto the shape's model.
 */
public final class ShapePose {

    /**
     * begin and end must be paired. While target is set, apply and applyActive copy the stored
     * pose.
     */
    @Nullable private static LivingEntity target;
    @Nullable private static PlayerModel<AbstractClientPlayer> snapshot;

    private ShapePose() {
    }

    /** Animates {@code playerModel} for {@code player} and marks {@code shape} as the pose target. */
    public static boolean begin(AbstractClientPlayer player, LivingEntity shape,
                                PlayerModel<AbstractClientPlayer> playerModel, float partialTick) {
        float bodyRot = Mth.rotLerp(partialTick, player.yBodyRotO, player.yBodyRot);
        float headRot = Mth.rotLerp(partialTick, player.yHeadRotO, player.yHeadRot);
        float pitch = Mth.lerp(partialTick, player.xRotO, player.getXRot());
        float limbSwingAmount = 0.0F;
        float limbSwing = 0.0F;
        if (player.isAlive()) {
            // Walk speed is capped at 1 before being passed to the model.
            limbSwingAmount = Math.min(1.0F, player.walkAnimation.speed(partialTick));
            limbSwing = player.walkAnimation.position(partialTick);
        }
        playerModel.attackTime = player.getAttackAnim(partialTick);
        playerModel.riding = player.isPassenger();
        playerModel.young = player.isBaby();
        playerModel.prepareMobModel(player, limbSwing, limbSwingAmount, partialTick);
        playerModel.setupAnim(player, limbSwing, limbSwingAmount,
                (float) player.tickCount + partialTick, Mth.wrapDegrees(headRot - bodyRot), pitch);

        target = shape;
        snapshot = playerModel;
        // This always returns true.
        return true;
    }

    public static void end() {
        target = null;
        snapshot = null;
    }

    /** Copies the player pose onto {@code model} while a pose is active. */
    public static void applyActive(HumanoidModel<?> model) {
        // No entity is checked here, so any humanoid model animated between begin and end gets the
        // pose. The player model itself is skipped.
        if (target != null && snapshot != null && model != snapshot) {
            copy(model);
        }
    }

    /** Copies the player pose onto {@code model} if {@code entity} is the current target. */
    public static void apply(LivingEntity entity, EntityModel<?> model) {
        // An entity other than the target, or no active snapshot, leaves the model untouched.
        if (entity != target || snapshot == null) {
            return;
        }
        if (model instanceof HumanoidModel<?> shape) {
            copy(shape);
        }
    }

    private static void copy(HumanoidModel<?> shape) {
        // snapshot is the caller's player model itself, not a copy. It must not be re-animated for
        // another entity before these copies run.
        shape.head.copyFrom(snapshot.head);
        shape.hat.copyFrom(snapshot.hat);
        shape.body.copyFrom(snapshot.body);
        shape.rightArm.copyFrom(snapshot.rightArm);
        shape.leftArm.copyFrom(snapshot.leftArm);
        shape.rightLeg.copyFrom(snapshot.rightLeg);
        shape.leftLeg.copyFrom(snapshot.leftLeg);
        if (shape instanceof PlayerModel<?> playerModel) {
            playerModel.jacket.copyFrom(snapshot.jacket);
            playerModel.rightSleeve.copyFrom(snapshot.rightSleeve);
            playerModel.leftSleeve.copyFrom(snapshot.leftSleeve);
            playerModel.rightPants.copyFrom(snapshot.rightPants);
            playerModel.leftPants.copyFrom(snapshot.leftPants);
        }
    }
}
