/*
 * Casts a holy burst centred on the caster. It plays a visual effect and two sounds, then gathers
 * living entities near the caster and deals fixed holy damage to each one that can see the caster.
 * Each such player who is not spectating is also sent a screen flash. The damage source names the
 * caster as attacker, and the flash length goes to the client as a tick count.
 */
package io.github.gartetec.waywardcraft.spell.impl;

import io.github.gartetec.supernaturalcore.damage.SupernaturalDamageTypes;
import io.github.gartetec.supernaturalcore.spell.Spell;
import io.github.gartetec.supernaturalcore.spell.SpellAlignment;
import io.github.gartetec.supernaturalcore.spell.SpellCastContext;
import io.github.gartetec.supernaturalcore.spell.SpellCategory;
import io.github.gartetec.supernaturalcore.spell.SpellResult;
import io.github.gartetec.supernaturalcore.spell.SpellTags;
import io.github.gartetec.supernaturalcore.spell.SpellTargeting;
import io.github.gartetec.waywardcraft.client.vfx.WaywardEffects;
import io.github.gartetec.waywardcraft.network.S2CFlashPayload;
import io.github.gartetec.waywardcraft.network.S2CPlayFxPayload;
import io.github.gartetec.waywardcraft.spell.SpellSupport;

import java.util.List;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Channels holy light outward, searing nearby creatures who can see the caster with holy damage
 * and sending a flash to the screens of players caught in it. AoE; cooldown.
 */
public class PhotokinesisSpell extends Spell {

    private static final double RADIUS = 8.0;
    private static final float DAMAGE = 6.0F;
    /**
     * Flash length in ticks sent to the client; at 20 ticks per second, 100 is five seconds.
     */
    public static final int FLASH_TICKS = 100;

    public PhotokinesisSpell() {
        super(new Properties()
                .category(SpellCategory.ATTACK).alignment(SpellAlignment.NEGATIVE)
                .level(5).tags(SpellTags.ENOCHIAN, SpellTags.HOLY)
                .targeting(SpellTargeting.NONE).range(RADIUS).cooldown(300).combat()
                .costs(SpellSupport.energyOrGrace(40, 0.3)));
    }

    @Override
    public SpellResult cast(SpellCastContext ctx) {
        LivingEntity caster = ctx.caster();
        ServerLevel level = ctx.level();
        S2CPlayFxPayload.sendToArea(level, caster.position(), WaywardEffects.ANGEL_DEATH, null, 3.0f);
        level.playSound(null, caster.blockPosition(), SoundEvents.BEACON_DEACTIVATE,
                SoundSource.PLAYERS, 2.5f, 0.6f);
        level.playSound(null, caster.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE,
                SoundSource.PLAYERS, 2.0f, 1.8f);
        // Built once before the loop and shared by every hit, so all the damage is credited to the
        // caster.
        DamageSource holy = caster.damageSources().source(SupernaturalDamageTypes.HOLY, caster);
        // The inflated box is a cube reaching RADIUS along each axis, so the distance check trims
        // its corners: an entity 7 blocks off on two axes is about 9.9 away and is left out. The
        // line-of-sight test runs from each entity toward the caster.
        List<LivingEntity> nearby = level.getEntitiesOfClass(LivingEntity.class,
                caster.getBoundingBox().inflate(RADIUS),
                e -> e != caster && e.isAlive()
                        && e.distanceTo(caster) <= RADIUS
                        && e.hasLineOfSight(caster));
        for (LivingEntity e : nearby) {
            e.hurt(holy, DAMAGE);
            // Only players who are not spectating get the flash packet; every other hit entity
            // just takes the damage.
            if (e instanceof ServerPlayer sp && !sp.isSpectator()) {
                PacketDistributor.sendToPlayer(sp, new S2CFlashPayload(FLASH_TICKS));
            }
        }
        return SpellResult.SUCCESS;
    }
}
