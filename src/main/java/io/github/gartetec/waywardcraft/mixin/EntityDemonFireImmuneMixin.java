/*
 * At the start of Entity.fireImmune, reports true for players and HumanEntity instances that
 * RaceUtil counts as a demon race. Every other entity, or a non-demon, falls through to the
 * vanilla result.
 */
package io.github.gartetec.waywardcraft.mixin;

import io.github.gartetec.waywardcraft.entity.human.HumanEntity;
import io.github.gartetec.waywardcraft.races.RaceUtil;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Players and human entities of a demon race are fire immune.
 */
@Mixin(Entity.class)
public abstract class EntityDemonFireImmuneMixin {

    @Inject(method = "fireImmune", at = @At("HEAD"), cancellable = true)
    private void waywardcraft$demonsDontBurn(CallbackInfoReturnable<Boolean> cir) {
        Object self = this;
        // Other entity types return before the race lookup, so the LivingEntity cast only runs for
        // these two kinds.
        if (!(self instanceof Player) && !(self instanceof HumanEntity)) return;

        // A RuntimeException from the race lookup is swallowed, leaving the vanilla fire-immunity
        // result in place.
        try {
            if (RaceUtil.isDemonRace((LivingEntity) self)) {
                cir.setReturnValue(true);
            }
        } catch (RuntimeException ignored){
        }
    }
}
