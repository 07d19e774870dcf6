/*
 * Hides sulfur trail item entities from a local player of a demon race by making
 * EntityRenderer.shouldRender answer false before any culling runs. For any other entity, or when
 * the local player is not a demon, the hook returns without a value and vanilla culling decides.
 */
package io.github.gartetec.waywardcraft.mixin.client;

import io.github.gartetec.waywardcraft.hell.Sulfur;
import io.github.gartetec.waywardcraft.races.RaceUtil;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 硫磺粉塵足跡（{@link Sulfur#isTrail} 判定的 item entity）對惡魔種族的本地玩家不渲染；
 * 其他玩家照常看得到。
 */
@Mixin(EntityRenderer.class)
public abstract class EntityRendererSulfurMixin {

    @Inject(method = "shouldRender", at = @At("HEAD"), cancellable = true)
    private void waywardcraft$hideSulfurTrail(Entity entity,
                                              Frustum cam,
                                              double x, double y, double z,
                                              CallbackInfoReturnable<Boolean> cir) {
        // The instanceof test comes first, so every non-item entity leaves at once and isTrail
        // only ever sees an item entity's stack.
        if (!(entity instanceof ItemEntity item) || !Sulfur.isTrail(item.getItem())) return;
        // 只有惡魔種族的本人不渲染；別人看得到。
        LocalPlayer player
                = Minecraft.getInstance().player;
        // The check is about the viewer, not the item. Only false is ever forced, never true, so
        // for non-demon viewers the trail still obeys normal culling. The null guard covers
        // moments with no local player.
        if (player != null && RaceUtil.isDemonRace(player)) cir.setReturnValue(false);
    }
}
