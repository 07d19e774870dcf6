package io.github.gartetec.waywardcraft.mixin.client;

import io.github.gartetec.waywardcraft.possession.PossessionAPI;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * While the local player is possessing a host, {@code getCameraEntity} returns the host so the
 * camera follows the possessed body.
 */
@Mixin(Minecraft.class)
public abstract class MinecraftCameraMixin {

    /**
     * While the host is returned, the camera and view follow it, but mc.player stays the local
     * player.
     */
    @Inject(method = "getCameraEntity", at = @At("HEAD"), cancellable = true)
    private void waywardcraft$possessedCamera(CallbackInfoReturnable<Entity> cir) {
        Minecraft mc = (Minecraft) (Object) this;
        Player player = mc.player;
        if (player == null) return;

        // Only override while the player is currently possessing a host.
        if (!PossessionAPI.isPossessing(player)) return;
        LivingEntity host = PossessionAPI.getHost(player);
        // If the host is null, the normal camera entity stays in place.
        if (host == null) return;

        cir.setReturnValue(host);
    }
}
