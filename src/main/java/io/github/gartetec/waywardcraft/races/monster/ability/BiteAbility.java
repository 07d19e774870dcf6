/*
 * Gives vampires and ghouls a melee bite on the entity they look at within three blocks, with a
 * two-second cooldown. A bite that lands deals six damage, feeds the biter, and records the
 * victim's UUID on the player. A bite on a humanlike mob or a player also raises a bites_human
 * counter in the monster instance's tag. That bite then either finishes a thrall's turning or
 * hands off to the elite-progress check.
 */
package io.github.gartetec.waywardcraft.races.monster.ability;

import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbility;
import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbilityInstance;
import io.github.gartetec.supernaturalcore.astral.AstralAPI;
import io.github.gartetec.supernaturalcore.spell.SpellAPI;
import io.github.gartetec.waywardcraft.debug.WaywardDebug;
import io.github.gartetec.waywardcraft.races.monster.MonsterKind;
import io.github.gartetec.waywardcraft.races.monster.MonsterRace;
import io.github.gartetec.waywardcraft.races.monster.MonsterSystem;
import io.github.gartetec.waywardcraft.races.monster.MonsterTier;
import io.github.gartetec.waywardcraft.races.monster.MonsterUtil;
import io.github.gartetec.waywardcraft.races.undead.UndeadSystem;
import io.github.gartetec.waywardcraft.registry.SpeciesTags;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * A short-range bite for vampires and ghouls: it hurts the looked-at target and
 * feeds the biter. A bite on a person counts toward the monster's progress.
 */
public class BiteAbility extends SupernaturalAbility {
    private static final double RANGE = 3.0;
    private static final float DAMAGE = 6.0f;
    private static final int COOLDOWN = 40; // 2 s

    @Override
    public Category getCategory() {
        return Category.SPECIES;
    }

    @Override
    public boolean canActivateAbility(SupernaturalAbilityInstance instance, LivingEntity user) {
        // Both the cooldown and the species gate must pass, so a non-vampire, non-ghoul user
        // cannot start the bite at all.
        return !instance.isOnCooldown(0)
                && (MonsterUtil.isVampire(user) || UndeadSystem.isGhoul(user));
    }

    public void onPressed(SupernaturalAbilityInstance instance, LivingEntity entity,
                          int keyNumber, int mode) {
        if (entity.level().isClientSide() || !(entity instanceof ServerPlayer player)) return;
        LivingEntity target = SpellAPI.findLookTarget(player, RANGE);
        // With nothing in range the press does nothing, with no cooldown and no feeding.
        if (target == null) return;
        if (AstralAPI.isAstral(target)) {
            player.sendSystemMessage(Component.literal("There is nothing there to bite."));
            return;
        }
        // If hurt returns false, for example against an invulnerable target, everything after is
        // skipped, so the biter can retry at once.
        if (!target.hurt(player.damageSources().playerAttack(player), DAMAGE)) return;
        player.level().playSound(null, target.blockPosition(),
                SoundEvents.FOX_BITE, SoundSource.PLAYERS, 1.0f, 0.9f);
        // Restores 4 hunger and, by vanilla's formula of nutrition times modifier times two, up to
        // 8 saturation, capped by the food level.
        player.getFoodData().eat(4, 1.0f);
        instance.setCooldown(mode, COOLDOWN);
        // The key holds only the most recent victim; each landed bite overwrites it.
        player.getPersistentData().putUUID("waywardcraft:ghoul_last_bitten", target.getUUID());
        // A bite on a person completes a thrall's turning (THRALL → NORMAL vampire);
        // otherwise it feeds the elite track.
        MonsterUtil.monsterInstance(player).ifPresent(i -> {
            MonsterRace race = (MonsterRace) i.getRace();
            if (target.getType().is(SpeciesTags.HUMANLIKE)
                    || target instanceof ServerPlayer) {
                // getInt returns 0 for a missing key, so the first human bite stores 1. markDirty
                // flags the changed tag.
                int bites = i.getOrCreateTag().getInt("bites_human") + 1;
                i.getOrCreateTag().putInt("bites_human", bites);
                i.markDirty();
                WaywardDebug.log(WaywardDebug.SPECIES,
                        "{} bite #{} on {}", player.getName().getString(), bites, target.getName().getString());
                // A thrall's first human bite turns it into a NORMAL vampire and skips the elite
                // check, though the counter was still raised.
                if (race.getTier() == MonsterTier.THRALL) {
                    MonsterUtil.become(player, MonsterKind.VAMPIRE, MonsterTier.NORMAL);
                    player.sendSystemMessage(Component.literal(
                            "The first taste of human blood completes your turning. You are a Vampire."));
                } else {
                    // Runs after the counter is written, so the check sees the bite that just
                    // landed.
                    MonsterSystem.checkEliteProgress(player);
                }
            }
        });
    }
}
