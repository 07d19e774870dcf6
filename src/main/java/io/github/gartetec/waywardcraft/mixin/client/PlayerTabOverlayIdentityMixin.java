/*
 * Shows the spoof name in the tab list for any entry whose profile UUID has one in
 * ClientPossessionIdentity, matching the over-head name override. The lookup keys on the
 * PlayerInfo profile rather than an entity, so it also applies to players with no entity loaded
 * nearby.
 */
package io.github.gartetec.waywardcraft.mixin.client;

import io.github.gartetec.waywardcraft.possession.ClientPossessionIdentity;

import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Tab 列的名字顯名 —— 跟 {@link AbstractClientPlayerIdentityMixin} 對稱.
 *
 * <p>{@link PlayerTabOverlay#getNameForDisplay} 在該 PlayerInfo 有 spoof 名時直接回傳 spoof 名,
 * 跟 over-head nametag spoof 一致.
 */
@Mixin(PlayerTabOverlay.class)
public abstract class PlayerTabOverlayIdentityMixin {

    @Inject(method = "getNameForDisplay", at = @At("HEAD"), cancellable = true)
    private void waywardcraft$spoofTabName(PlayerInfo info, CallbackInfoReturnable<Component> cir) {
        ClientPossessionIdentity.State state = ClientPossessionIdentity.get(
                info.getProfile().getId());
        // Without a spoof name the vanilla method runs, keeping its usual naming for the entry.
        if (state.spoofName() != null) {
            cir.setReturnValue(Component.literal(state.spoofName()));
        }
    }
}
