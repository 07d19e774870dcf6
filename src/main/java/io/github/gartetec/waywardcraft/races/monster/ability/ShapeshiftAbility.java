package io.github.gartetec.waywardcraft.races.monster.ability;

import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbility;
import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbilityInstance;
import io.github.gartetec.supernaturalcore.energy.EnergyAPI;
import io.github.gartetec.waywardcraft.debug.WaywardDebug;
import io.github.gartetec.waywardcraft.morph.MimicShapeService;
import io.github.gartetec.waywardcraft.network.PossessionIdentitySyncPayload;
import io.github.gartetec.waywardcraft.possession.PossessionAPI;
import io.github.gartetec.waywardcraft.races.monster.RaceChoice;
import io.github.gartetec.waywardcraft.races.undead.UndeadSystem;
import io.github.gartetec.waywardcraft.registry.SpeciesTags;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Toggle while looking at a player or a human-like mob to take its name or
 * shape. A ghoul can only take the face of the one it bit last. Drains energy
 * every tick while active.
 */
public class ShapeshiftAbility extends SupernaturalAbility {

    private static final double RANGE = 6.0;
    /**
     * At 20 ticks a second this drains 1 energy per second while the shift is held.
     */
    private static final double ENERGY_PER_TICK = 0.05;

    /** Persistent-data keys for the assumed name and identity. */
    public static final String SPOOF_NAME = "waywardcraft:shift_name";

    /**
     * Both keys are set together for a player shift and removed together in clear(). A mob shape
     * sets neither.
     */
    public static final String SPOOF_UUID = "waywardcraft:shift_uuid";

    @Override
    public Category getCategory() {
        return Category.SPECIES;
    }

    public boolean canBeToggled(SupernaturalAbilityInstance instance, LivingEntity entity) {
        return true;
    }

    public boolean canTick(SupernaturalAbilityInstance instance, LivingEntity entity) {
        return instance.isToggled();
    }

    public void onToggleOn(SupernaturalAbilityInstance instance, LivingEntity entity, int mode) {
        // Only a server-side player can shift. For any other entity nothing is applied, and the
        // toggle is left as it is.
        if (entity.level().isClientSide() || !(entity instanceof ServerPlayer player)) return;

        LivingEntity target = findShapeTarget(player);
        if (target == null) {
            player.sendSystemMessage(Component.literal("Look at someone to take their shape."));
            instance.setToggled(false);
            return;
        }

        // A ghoul can only wear the face it bit last.
        if (UndeadSystem.isGhoul(player)) {
            CompoundTag data = player.getPersistentData();
            // If no bite has been recorded, this is false, so a ghoul cannot shift at all until it
            // bites someone.
            boolean tasted = data.hasUUID("waywardcraft:ghoul_last_bitten")
                    && data.getUUID("waywardcraft:ghoul_last_bitten").equals(target.getUUID());
            if (!tasted) {
                player.sendSystemMessage(Component.literal("A ghoul can only wear a face it has tasted. Bite them first."));
                instance.setToggled(false);
                return;
            }
        }

        if (target instanceof ServerPlayer victim) {
            // A player: wear their name and identity.
            String name = RaceChoice.knownAs(victim);
            player.setCustomName(Component.literal(name));
            player.getPersistentData().putString(SPOOF_NAME, name);
            player.getPersistentData().putUUID(SPOOF_UUID, victim.getUUID());
            // The shifter and everyone tracking it receive the borrowed name and identity, so they
            // all see the disguise.
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                    new PossessionIdentitySyncPayload(player.getUUID(), name, Optional.of(victim.getUUID())));
            WaywardDebug.log(WaywardDebug.SPECIES, "{} shifts into player {}", player.getName().getString(), name);
        } else if (target instanceof Mob && (target.getType().is(SpeciesTags.HUMANLIKE)
                || target.getType().is(SpeciesTags.SHIFTABLE))) {
            // A human-like or shiftable mob: wear its shape.
            CompoundTag nbt = new CompoundTag();
            // saveWithoutId leaves out the type id, so it is put back below to make the shape data
            // name its entity type.
            target.saveWithoutId(nbt);
            ResourceLocation type = EntityType.getKey(target.getType());
            nbt.putString("id", type.toString());
            MimicShapeService.applyEntityShape(player, type, 0, nbt);
            WaywardDebug.log(WaywardDebug.SPECIES, "{} shifts into {}", player.getName().getString(), type);
        } else {
            player.sendSystemMessage(Component.literal("You can only take a human-like shape."));
            instance.setToggled(false);
        }
    }

    @Override
    public void onToggleOff(SupernaturalAbilityInstance instance, LivingEntity entity, int mode) {
        if (entity.level().isClientSide() || !(entity instanceof ServerPlayer player)) return;
        clear(player);
    }

    /**
     * The living entity the shapeshifter is looking at, within {@link #RANGE}:
     * the nearest one whose slightly inflated box the view ray hits, or else the
     * nearest one in a tight cone aimed at its eyes.
     */
    private static LivingEntity findShapeTarget(ServerPlayer player) {
        Vec3 start = player.getEyePosition(1.0F);
        Vec3 look = player.getLookAngle();
        Vec3 end = start.add(look.scale(RANGE));
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (LivingEntity c : player.level().getEntitiesOfClass(LivingEntity.class,
                player.getBoundingBox().inflate(RANGE),
                e -> e != player && e.isAlive() && !(e instanceof ServerPlayer sp && sp.isSpectator()))) {
            // The box is grown by 0.5 so small targets are easier to hit. clip gives the point
            // where the ray enters the box, and box hits rank by the squared distance to that
            // point.
            Vec3 hit = c.getBoundingBox().inflate(0.5).clip(start, end).orElse(null);
            if (hit != null) {
                double d = start.distanceToSqr(hit);
                if (d < bestDist) { bestDist = d; best = c; }
                continue;
            }
            // no AABB hit: fall back to a tight cone straight at the eyes
            Vec3 to = c.getEyePosition().subtract(start);
            double len = to.length();
            // A dot product of at least 0.94 keeps only targets within about 20 degrees of the
            // look direction.
            if (len > RANGE || to.normalize().dot(look) < 0.94) continue;
            // For example, a cone target 3 blocks away scores 9 + 4 = 13. It still loses to a box
            // hit up to about 3.6 blocks away.
            double d = len * len + 4.0; // ranks behind a box hit at the same distance
            if (d < bestDist) { bestDist = d; best = c; }
        }
        return best;
    }

    /** Unmask: restore the player's own name and drop any assumed shape. */
    public static void clear(ServerPlayer player) {
        // Only a player shift sets SPOOF_NAME. After a mob shape this block is skipped and only
        // the shape below is dropped.
        if (player.getPersistentData().contains(SPOOF_NAME)) {
            player.getPersistentData().remove(SPOOF_NAME);
            RaceChoice.applyName(player);
            player.getPersistentData().remove(SPOOF_UUID);
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                    new PossessionIdentitySyncPayload(player.getUUID(), "", Optional.empty()));
        }
        // Leave the shape alone while possessing.
        if (MimicShapeService.currentShape(player) != null
                && !PossessionAPI.isPossessing(player)) {
            MimicShapeService.clearShape(player);
        }
    }

    public void onTick(SupernaturalAbilityInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        // When energy runs out, the toggle ends through onToggleOff, which clears the assumed name
        // or shape.
        if (!EnergyAPI.tryConsume(entity, ENERGY_PER_TICK)) {
            instance.setToggled(false);
            instance.getAbility().onToggleOff(instance, entity, 0);
        }
    }

    public void onForgetAbility(SupernaturalAbilityInstance instance, LivingEntity entity) {
        // Forgetting the ability unmasks the player, so the disguise never outlives the ability.
        if (entity instanceof ServerPlayer player) clear(player);
    }

    public boolean canAfford(SupernaturalAbilityInstance instance, LivingEntity entity) {
        // Affordable means enough energy for at least one tick of drain.
        return EnergyAPI.getEnergy(entity) >= ENERGY_PER_TICK;
    }
}
