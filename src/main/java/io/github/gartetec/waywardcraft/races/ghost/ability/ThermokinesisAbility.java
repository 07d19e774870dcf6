/*
 * Runs a toggled freezing aura on the server. Turning it on places snow at once. After that, each
 * tick costs 0.3 energy and switches the ability off when it can't be paid. The user's own tick
 * count sets the rhythm: particles every 5 ticks, snow every 10, and a freeze pulse on nearby
 * entities every 20.
 */
package io.github.gartetec.waywardcraft.races.ghost.ability;

import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbility;
import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbilityInstance;
import io.github.gartetec.supernaturalcore.energy.EnergyAPI;
import io.github.gartetec.waywardcraft.races.ghost.GhostUtil;
import io.github.gartetec.waywardcraft.world.BlockPermission;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Toggle. Each second every non-ghost living entity inside a small radius is slowed, frozen and
 * takes freeze damage, unless it wears at least two pieces of leather armour. Every 10 ticks the
 * ground around the user is covered in snow.
 */
public class ThermokinesisAbility extends SupernaturalAbility {

    private static final double ENERGY_PER_TICK = 0.3;
    private static final double RADIUS = 5.0;

    @Override public Category getCategory() { return Category.MAGIC; }

    public boolean canBeToggled(SupernaturalAbilityInstance instance, LivingEntity entity) { return true; }

    public boolean canTick(SupernaturalAbilityInstance instance, LivingEntity entity) {
        return instance.isToggled();
    }

    public void onToggleOn(SupernaturalAbilityInstance instance, LivingEntity entity, int mode) {
        if (!entity.level().isClientSide()) placeSnow(entity);
    }

    public void onTick(SupernaturalAbilityInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        // Energy is taken before any effect, so an unpaid tick does nothing except switch the aura
        // off. The cost is 6 energy per second.
        if (!EnergyAPI.tryConsume(entity, ENERGY_PER_TICK)) {
            instance.setToggled(false);
            return;
        }
        if (entity.level() instanceof ServerLevel level && entity.tickCount % 5 == 0) {
            level.sendParticles(ParticleTypes.SNOWFLAKE,
                    entity.getX(), entity.getY() + 1.0, entity.getZ(), 4, 1.0, 1.0, 1.0, 0.01);
        }

        if (entity.tickCount % 10 == 0) placeSnow(entity);
        if (entity.tickCount % 20 != 0) return; // damage/effects every second

        AABB area = entity.getBoundingBox().inflate(RADIUS);
        // The area is the user's box grown by 5 blocks on every side. It is a box, not a sphere,
        // so corners reach further than 5 blocks.
        for (LivingEntity target : entity.level().getEntitiesOfClass(LivingEntity.class, area)) {
            if (target == entity || GhostUtil.isGhost(target)) continue;
            if (leatherPieces(target) >= 2) continue; // leather is immune
            // Slowness III for 30 ticks outlasts the 20-tick pulse interval, so the effect doesn't
            // lapse between pulses while a target stays in range. It shows no particles or icon.
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 2, false, false, false));
            // Sets the frozen counter straight to the full-freeze threshold.
            target.setTicksFrozen(target.getTicksRequiredToFreeze());
            // One point of freeze damage, credited to the user.
            target.hurt(target.damageSources().source(DamageTypes.FREEZE, entity), 1.0F);
        }
    }

    /**
     * Counts every armour slot that holds an ArmorItem made of leather material.
     */
    private static int leatherPieces(LivingEntity target) {
        int count = 0;
        for (ItemStack stack : target.getArmorSlots()) {
            if (stack.getItem() instanceof ArmorItem armor && armor.getMaterial().is(ArmorMaterials.LEATHER)) count++;
        }
        return count;
    }

    /** Piles snow onto solid floor in a small radius around the entity. */
    private static void placeSnow(LivingEntity entity) {
        Level level = entity.level();
        BlockPos center = entity.blockPosition();
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                // Keeps a disc of radius 3 made of 29 columns. For example, (3, 0) stays and (2,
                // 3) is skipped because 4 + 9 = 13.
                if (dx * dx + dz * dz > 9) continue;
                // Each column is then tried with about a 40% chance per call.
                if (level.getRandom().nextFloat() < 0.6f) continue;
                // Only the user's own block level is affected, and only on top of a solid-render
                // block.
                BlockPos pos = center.offset(dx, 0, dz);
                if (!level.getBlockState(pos.below()).isSolidRender(level, pos.below())) continue;
                BlockState cur = level.getBlockState(pos);
                // Air gets one snow layer and existing snow grows by one layer up to 8. Any other
                // block is left alone. Placement goes through BlockPermission.
                if (cur.isAir()) {
                    BlockPermission.place(level, pos, Blocks.SNOW.defaultBlockState(), entity);
                } else if (cur.is(Blocks.SNOW)) {
                    int layers = cur.getValue(SnowLayerBlock.LAYERS);
                    if (layers < 8) {
                        BlockPermission.place(level, pos, cur.setValue(SnowLayerBlock.LAYERS, layers + 1), entity);
                    }
                }
            }
        }
    }

    /**
     * Checks only that the energy covers a single tick's cost.
     */
    public boolean canAfford(SupernaturalAbilityInstance instance, LivingEntity entity) {
        return EnergyAPI.getEnergy(entity) >= ENERGY_PER_TICK;
    }
}
