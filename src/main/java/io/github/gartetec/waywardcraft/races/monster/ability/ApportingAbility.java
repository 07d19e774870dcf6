/*
 * Moves the user and every eligible living entity within eight blocks between the current world
 * and Avalon in a single press. The direction depends on whether the user is already in Avalon.
 * Each use costs 40 energy and sets a 60-second cooldown.
 */
package io.github.gartetec.waywardcraft.races.monster.ability;

import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbility;
import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbilityInstance;
import io.github.gartetec.supernaturalcore.energy.EnergyAPI;
import io.github.gartetec.waywardcraft.avalon.AvalonSystem;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;

/** Sends every living thing nearby, the user included, into Avalon, or out of
 *  it when used there. Bosses, spectators and passengers stay behind. */
public class ApportingAbility extends SupernaturalAbility {
    private static final double RADIUS = 8.0;
    private static final double ENERGY = 40.0;
    private static final int COOLDOWN = 1200; // 60s

    @Override public Category getCategory() { return Category.SPECIES; }
    @Override public boolean canActivateAbility(SupernaturalAbilityInstance instance, LivingEntity user) { return !instance.isOnCooldown(0); }
    public boolean canAfford(SupernaturalAbilityInstance instance, LivingEntity entity) { return EnergyAPI.getEnergy(entity) >= ENERGY; }
    /**
     * A held time of one tick makes this a single press rather than a charged hold.
     */
    public int getMaxHeldTime(SupernaturalAbilityInstance instance, LivingEntity entity) { return 1; }

    public void onPressed(SupernaturalAbilityInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (!(entity.level() instanceof ServerLevel sl)) return;
        // Energy is paid before anything is gathered, and a failed payment leaves no cooldown.
        if (!EnergyAPI.tryConsume(entity, ENERGY)) return;
        // When home is true the user is in Avalon, so each entity is sent with !home as the
        // argument.
        boolean home = AvalonSystem.isAvalon(sl);
        // The inflated box is only a cubic pre-filter; distanceTo trims it to a sphere. An entity
        // offset 8 by 8 blocks on the ground fits the box, but at about 11.3 blocks it is dropped.
        // A user who is riding something fails the passenger test and stays behind.
        List<LivingEntity> taken = sl.getEntitiesOfClass(LivingEntity.class,
                entity.getBoundingBox().inflate(RADIUS),
                e -> e.isAlive() && e.distanceTo(entity) <= RADIUS
                        && !(e instanceof EnderDragon) && !(e instanceof WitherBoss)
                        && !(e instanceof ServerPlayer sp && sp.isSpectator()) && !e.isPassenger());
        for (LivingEntity e : taken) {
            AvalonSystem.send(e, !home);
            // Only other players that were moved get the message; the user is moved silently.
            if (e instanceof ServerPlayer p && e != entity && AvalonSystem.isAvalon(p.level()) != home) {
                p.sendSystemMessage(Component.literal(home ? "A laugh like bells, and the glade is gone. You are home."
                        : "A laugh like bells, a smell of crushed flowers, and the world you knew is gone.")
                        .withStyle(ChatFormatting.LIGHT_PURPLE));
            }
        }
        // The cooldown starts only after the energy was paid and everyone was moved.
        instance.setCooldown(mode, COOLDOWN);
    }
}
