package io.github.gartetec.waywardcraft.mixin;

import io.github.gartetec.waywardcraft.morph.MimicShapeAccess;
import io.github.gartetec.waywardcraft.morph.MimicShapeService;
import io.github.gartetec.waywardcraft.morph.ShapeTraits;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Holds the player's mimic shape and its variant; {@code null} means no mimic
 * shape is bound. Applying a shape updates attributes and dimensions and, on the
 * server, syncs it to tracking players through {@link MimicShapeService}.
 */
@Mixin(Player.class)
public abstract class PlayerMimicShapeMixin implements MimicShapeAccess {

    /**
     * Null means no mimic shape is bound.
     */
    @Unique
    @Nullable
    private LivingEntity waywardcraft$mimicShape;

    /**
     * This stays -1 until a shape is set.
     */
    @Unique
    private int waywardcraft$mimicShapeVariant = -1;

    @Override
    @Unique
    public LivingEntity waywardcraft$getMimicShape() {
        return waywardcraft$mimicShape;
    }

    @Override
    @Unique
    public int waywardcraft$getMimicShapeVariant() {
        return waywardcraft$mimicShapeVariant;
    }

    /**
     * This only stores the two fields. It does not update attributes, refresh dimensions or sync
     * viewers; applyMimicShape does all of those.
     */
    @Override
    @Unique
    public void waywardcraft$setMimicShape(@Nullable LivingEntity shape, int variant) {
        this.waywardcraft$mimicShape = shape;
        this.waywardcraft$mimicShapeVariant = variant;
    }

    @Override
    @Unique
    public void waywardcraft$applyMimicShape(@Nullable LivingEntity shape, int variant) {
        Player self = (Player)(Object)this;
        // The field must be set before refreshDimensions, because getDefaultDimensions reads it
        // below.
        this.waywardcraft$mimicShape = shape;
        this.waywardcraft$mimicShapeVariant = variant;
        ShapeTraits.applyAttributes(self, shape);
        self.refreshDimensions();
        // Sync to viewers AFTER the cache+dimensions are already updated
        if(!self.level().isClientSide() && self instanceof net.minecraft.server.level.ServerPlayer sp){
            MimicShapeService.syncToTracking(sp, shape, variant);
        }
    }

    // while a mimic shape is bound, the player takes the dimensions
    // ShapeTraits.dimensions gives for it instead of the player's own.
    @Inject(method = "getDefaultDimensions", at = @At("HEAD"), cancellable = true)
    private void waywardcraft$shapeDimensions(Pose pose, CallbackInfoReturnable<EntityDimensions> cir) {
        // With no shape bound, the player's own dimensions apply.
        if (waywardcraft$mimicShape == null) return;
        EntityDimensions dims = ShapeTraits.dimensions((Player)(Object)this, pose);
        // A null from ShapeTraits.dimensions also falls back to vanilla.
        if (dims != null) cir.setReturnValue(dims);
    }
}
