/*
 * Rewrites the VillagerData argument at the start of Villager.setVillagerData. Every data change
 * on a villager passes through WaywardVillagers.professionFor before vanilla stores it.
 */
package io.github.gartetec.waywardcraft.mixin;

import io.github.gartetec.waywardcraft.registry.WaywardVillagers;

import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(Villager.class)
public abstract class VillagerHunterProfessionMixin {

    /**
     * argsOnly targets the method parameter, so the value professionFor returns is what the rest
     * of setVillagerData sees.
     */
    @ModifyVariable(method = "setVillagerData", at = @At("HEAD"), argsOnly = true)
    private VillagerData waywardcraft$hunterAtJournalLectern(VillagerData data) {
        return WaywardVillagers.professionFor(
            (net.minecraft.world.entity.npc.Villager)(Object)this, data);
    }
}
