/*
 * Replaces a player's name with the spoof name held in ClientPossessionIdentity, for both getName
 * and getDisplayName. Each hook runs at method head and looks up the player's State by UUID. When
 * spoofName is set, it sets a literal text return value, which cancels the original method. When
 * spoofName is null, the vanilla method runs unchanged.
 */
package io.github.gartetec.waywardcraft.mixin.client;

import io.github.gartetec.waywardcraft.possession.ClientPossessionIdentity;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 顯名欺騙 —— 玩家在 {@link ClientPossessionIdentity} 有 spoof 名時，
 * {@link net.minecraft.world.entity.player.Player#getName} 與 {@code getDisplayName}
 * 都在 HEAD 直接回傳 spoof 名。
 *
 * <p>沒有 spoof 名（spoofName 為 null）時不插手，沿用原本的名字。
 */
@Mixin(Player.class)
public abstract class AbstractClientPlayerIdentityMixin {

    @Inject(method = "getName", at = @At("HEAD"), cancellable = true)
    private void waywardcraft$spoofName(CallbackInfoReturnable<Component> cir) {
        Player self = (Player) (Object) this;
        ClientPossessionIdentity.State state = ClientPossessionIdentity.get(self.getUUID());
        // The State is used without a null check, so get must return a State for every UUID.
        if (state.spoofName() != null) {
            cir.setReturnValue(Component.literal(state.spoofName()));
        }
    }

    /**
     * Returning at HEAD skips everything the original getDisplayName would add, so the spoofed
     * display name is plain, unstyled text.
     */
    @Inject(method = "getDisplayName", at = @At("HEAD"), cancellable = true)
    private void waywardcraft$spoofDisplayName(CallbackInfoReturnable<Component> cir) {
        Player self = (Player) (Object) this;
        ClientPossessionIdentity.State state = ClientPossessionIdentity.get(self.getUUID());
        if (state.spoofName() != null) {
            cir.setReturnValue(Component.literal(state.spoofName()));
        }
    }
}
