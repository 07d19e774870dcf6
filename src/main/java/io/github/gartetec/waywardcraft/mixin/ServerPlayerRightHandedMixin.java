package io.github.gartetec.waywardcraft.mixin;

import io.github.gartetec.waywardcraft.combat.BodyParts;

import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reapplies the main arm chosen by {@link BodyParts#mainArmFor} after every
 * client settings update.
 */
@Mixin(ServerPlayer.class)
public abstract class ServerPlayerRightHandedMixin {

    /**
     * TAIL runs after vanilla updateOptions has applied the client's own main-arm choice. The
     * value from BodyParts.mainArmFor therefore replaces it each time instead of being
     * overwritten.
     */
    @Inject(method = "updateOptions", at = @At("TAIL"))
    private void waywardcraft$rightHanded(ClientInformation info, CallbackInfo ci) {
        ServerPlayer self = (ServerPlayer)(Object)this;
        // setMainArm gets whatever mainArmFor returns for this player, whatever arm the client
        // asked for.
        self.setMainArm(BodyParts.mainArmFor(self));
    }
}
