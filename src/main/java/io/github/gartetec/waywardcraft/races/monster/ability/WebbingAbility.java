/*
 * Places cobwebs on the server. A mob centres the patch on its target, while a player, or a mob
 * with no target, centres it on the block face its look ray hits within twelve blocks. Energy is
 * taken only once a centre is found. Each of the nine cells then gets a web if it is replaceable,
 * holds no fluid and BlockPermission allows it, and each web placed is passed to MonsterPowers.
 * Particles, sound and cooldown follow only if at least one web went down.
 */
package io.github.gartetec.waywardcraft.races.monster.ability;

import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbility;
import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbilityInstance;
import io.github.gartetec.supernaturalcore.energy.EnergyAPI;
import io.github.gartetec.waywardcraft.races.monster.MonsterPowers;
import io.github.gartetec.waywardcraft.world.BlockPermission;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Spin a 3x3 patch of cobwebs: on a mob's target, or where a player's look
 * ray meets a block within range.
 */
public class WebbingAbility extends SupernaturalAbility {

    private static final double RANGE = 12.0;
    private static final int COOLDOWN = 160;
    private static final double ENERGY = 10.0;

    @Override
    public Category getCategory() {
        return Category.SPECIES;
    }

    @Override
    public boolean canActivateAbility(SupernaturalAbilityInstance instance, LivingEntity user) {
        return !instance.isOnCooldown(0);
    }

    public boolean canAfford(SupernaturalAbilityInstance instance, LivingEntity entity) {
        return EnergyAPI.getEnergy(entity) >= ENERGY;
    }

    public int getMaxHeldTime(SupernaturalAbilityInstance instance, LivingEntity entity) {
        return 1;
    }

    @Override
    public boolean isCombatUsable(SupernaturalAbilityInstance instance, LivingEntity entity) {
        return true;
    }

    public CombatRole getCombatRole(SupernaturalAbilityInstance instance, LivingEntity entity) {
        return CombatRole.CONTROL;
    }

    public double getCombatRange(SupernaturalAbilityInstance instance, LivingEntity entity) {
        return RANGE;
    }

    public void onPressed(SupernaturalAbilityInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (!(entity.level() instanceof ServerLevel level)) return;

        // Mobs aim at their target; everyone else aims with their look.
        LivingEntity target = (entity instanceof Mob) ? MonsterPowers.targetOf(entity, RANGE) : null;
        BlockPos center;
        if (target != null) {
            center = target.blockPosition();
        } else {
            // Spin where the look ray meets a block; a miss spins nothing.
            Vec3 eye = entity.getEyePosition();
            Vec3 end = eye.add(entity.getLookAngle().scale(RANGE));
            BlockHitResult hit = level.clip(new ClipContext(eye, end,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity));
            // With no block in reach nothing is spent, since energy is consumed only after this
            // point.
            if (hit.getType() == HitResult.Type.MISS) return;
            // The centre is the cell next to the struck face. For example, a floor hit on a block
            // at y=64 gives a centre at y=65, so the patch lies at foot level.
            center = hit.getDirection() == Direction.UP
                    ? hit.getBlockPos().above() : hit.getBlockPos().relative(hit.getDirection());
        }
        // If every cell later proves blocked, the energy is still spent but no cooldown is set.
        if (!EnergyAPI.tryConsume(entity, ENERGY)) return;

        // A 3x3 patch around the centre.
        int placed = 0;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                BlockPos p = center.offset(dx, 0, dz);
                // Only replaceable cells with no fluid take a web, such as air or grass. Water and
                // solid blocks are left as they are.
                if (!level.getBlockState(p).canBeReplaced() || !level.getFluidState(p).isEmpty()) continue;
                if (!BlockPermission.place(level, p, Blocks.COBWEB.defaultBlockState(), entity)) continue;
                // Only cells that actually received a web are recorded and counted.
                MonsterPowers.rememberWeb(level, p);
                placed++;
            }
        }
        if (placed == 0) return;
        // Thirty block-crack particles, spread about one block sideways and 0.3 vertically around
        // the centre cell.
        level.sendParticles(new BlockParticleOption(
                        ParticleTypes.BLOCK, Blocks.COBWEB.defaultBlockState()),
                center.getX() + 0.5, center.getY() + 0.5, center.getZ() + 0.5, 30, 1.0, 0.3, 1.0, 0.1);
        level.playSound(null, center, SoundEvents.SPIDER_AMBIENT, SoundSource.HOSTILE, 1.0F, 0.7F);
        instance.setCooldown(mode, COOLDOWN);
    }
}
