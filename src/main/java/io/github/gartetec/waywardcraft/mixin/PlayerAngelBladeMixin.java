/*
 * Replaces the damage source of a player's melee attack with angel-blade damage whenever the main
 * hand holds an AngelBladeItem. This is why AngelBladeItem.hurtEnemy returns early for players.
 */
package io.github.gartetec.waywardcraft.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import io.github.gartetec.waywardcraft.item.AngelBladeItem;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** A player's swing with an angel blade lands as angel-blade damage, as an NPC's does. */
@Mixin(Player.class)
public abstract class PlayerAngelBladeMixin {

    /**
     * Wraps the value returned by DamageSources.playerAttack inside Player.attack.
     */
    @ModifyExpressionValue(method = "attack", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/damagesource/DamageSources;playerAttack(Lnet/minecraft/world/entity/player/Player;)Lnet/minecraft/world/damagesource/DamageSource;"))
    private DamageSource waywardcraft$angelBladeSwing(DamageSource original) {
        Player self = (Player)(Object)this;
        // Only the main hand is checked; any other item keeps the usual player-attack source.
        if (!(self.getMainHandItem().getItem() instanceof AngelBladeItem)) return original;
        return self.damageSources().source(AngelBladeItem.ANGEL_BLADE_DAMAGE, self);
    }
}
