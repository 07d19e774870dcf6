/*
 * Lets a server player toggle on a mental grab of a nearby entity or block and keep holding it
 * while energy lasts. Switching on picks a target along the look ray and hands it to
 * TelekinesisGrab; if nothing qualifies, the toggle is turned straight back off. While toggled,
 * each tick first pays energy and then asks TelekinesisGrab to keep the target at HOLD_DIST. If
 * either step fails, the grab is released and the ability switches itself off. Switching off by
 * hand also releases the grab.
 */
package io.github.gartetec.waywardcraft.races.ghost.ability;

import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbility;
import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbilityInstance;
import io.github.gartetec.supernaturalcore.energy.EnergyAPI;
import io.github.gartetec.waywardcraft.races.special_child.SpecialChild;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Telekinesis — grab the entity or block you're looking at with your mind
 * and hold it in front of you while toggled. Drains energy every tick;
 * the grab is released when energy runs out or the hold can't continue.
 */
public class TelekinesisAbility extends SupernaturalAbility {

    private static final double GRAB_RANGE = 12.0;
    private static final double HOLD_DIST = 6.0;
    /**
     * Charged per tick in onTick as ENERGY_PER_SEC / 20, so 2.5 becomes 0.125 energy each tick at
     * 20 ticks per second.
     */
    private static final double ENERGY_PER_SEC = 2.5;

    @Override
    public Category getCategory() {
        return Category.MAGIC;
    }

    public int getModes(SupernaturalAbilityInstance i) {
        return 1;
    }

    public boolean canBeToggled(SupernaturalAbilityInstance i, LivingEntity u) {
        return true;
    }

    public boolean canTick(SupernaturalAbilityInstance i, LivingEntity u) {
        // onTick runs only while toggled, so the drain and hold stop as soon as the toggle is
        // cleared.
        return i.isToggled();
    }

    public void onToggleOn(SupernaturalAbilityInstance i, LivingEntity u, int mode) {
        if (u.level().isClientSide() || !(u instanceof ServerPlayer p)) return;
        if (!grabTarget(p)) i.setToggled(false); // nothing grabbable in sight: refuse to switch on
    }

    @Override
    public void onToggleOff(SupernaturalAbilityInstance i, LivingEntity u, int mode) {
        if (u.level().isClientSide() || !(u instanceof ServerPlayer p)) return;
        TelekinesisGrab.release(p);
    }

    public void onTick(SupernaturalAbilityInstance i, LivingEntity u) {
        if (u.level().isClientSide() || !(u instanceof ServerPlayer p)) return;
        // The grab is released before the toggle is cleared, so a held target is not left frozen
        // when energy runs out.
        if (!EnergyAPI.tryConsume(p, ENERGY_PER_SEC / 20.0)) {
            TelekinesisGrab.release(p);
            i.setToggled(false);
            return;
        }
        // A false result means the hold can't continue, and it is handled the same way as running
        // out of energy.
        if (!TelekinesisGrab.tick(p, HOLD_DIST)) {
            TelekinesisGrab.release(p);
            i.setToggled(false);
        }
    }

    /** Pick the nearest grabbable entity — living, item, or falling block — else a raw block. */
    private static boolean grabTarget(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        Vec3 eye = player.getEyePosition(1.0F);
        Vec3 end = eye.add(player.getLookAngle().scale(GRAB_RANGE));

        Entity bestEntity = null;
        // Distances are compared as squares, so the starting best of 144 only accepts hits within
        // 12 blocks of the eye.
        double bestDist = GRAB_RANGE * GRAB_RANGE;
        for (Entity e : level.getEntities(player, player.getBoundingBox().inflate(GRAB_RANGE))) {
            // Players are never grabbed. Immune living entities and empty item stacks are skipped,
            // and only living entities, items and falling blocks are kept.
            if (e == player || e instanceof Player) continue;
            if (e instanceof LivingEntity le && SpecialChild.isImmune(le)) continue;
            if (e instanceof net.minecraft.world.entity.item.ItemEntity it && it.getItem().isEmpty()) continue;
            if (!(e instanceof LivingEntity || e instanceof net.minecraft.world.entity.item.ItemEntity
                    || e instanceof net.minecraft.world.entity.item.FallingBlockEntity)) continue;
            // The 0.2 inflation widens the hitbox so small entities are easier to catch. The
            // distance is measured to where the ray enters the box.
            Vec3 hit = e.getBoundingBox().inflate(0.2).clip(eye, end).orElse(null);
            if (hit == null) continue;
            double d = eye.distanceToSqr(hit);
            if (d < bestDist) { bestDist = d; bestEntity = e; }
        }

        // The false argument makes the pick ignore fluids, so only solid blocks compete with
        // entity hits.
        net.minecraft.world.phys.HitResult blockHit = player.pick(GRAB_RANGE, 1.0F, false);
        double blockDist = blockHit.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK
                ? eye.distanceToSqr(blockHit.getLocation()) : Double.MAX_VALUE;

        // An entity wins ties or closer hits. For example, an entity hit at 5 blocks (25) beats a
        // block hit at 7 blocks (49).
        if (bestEntity != null && bestDist <= blockDist) {
            TelekinesisGrab.set(player, bestEntity);
            return true;
        }
        if (blockHit.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
            BlockPos pos = ((BlockHitResult) blockHit).getBlockPos();
            BlockState state = level.getBlockState(pos);
            if (state.isAir() || level.getBlockEntity(pos) != null) return false; // no tile entities
            if (state.getDestroySpeed(level, pos) < 0f) return false;             // unbreakable (bedrock)
            if (!io.github.gartetec.waywardcraft.world.BlockPermission.mayBreak(level, pos, player)) return false;
            // Seize the actual block: convert it into a held "falling block" entity and float it.
            net.minecraft.world.entity.item.FallingBlockEntity fb =
                    net.minecraft.world.entity.item.FallingBlockEntity.fall(level, pos, state);
            fb.setNoGravity(true);
            fb.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
            TelekinesisGrab.set(player, fb);
            return true;
        }
        return false;
    }
}
