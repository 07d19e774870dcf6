/*
 * Implements a keybound read of the entity the player looks at: onPressed stores, on the reading
 * player, the target's UUID with the game tick at which the read expires. init registers a dodge
 * contributor that asks isMarked whether the defender holds an unexpired read on its attacker and,
 * if so, grants the configured bonus. canWhisper checks only whether the ability has been learned.
 */
package io.github.gartetec.waywardcraft.races.special_child;

import io.github.gartetec.supernaturalcore.ability.api.AbilityAPI;
import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbility;
import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbilityInstance;
import io.github.gartetec.supernaturalcore.spell.SpellAPI;
import io.github.gartetec.waywardcraft.config.WaywardConfig;
import io.github.gartetec.waywardcraft.registry.WaywardAbilities;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Telepathy — read the entity you are looking at. For a while afterwards, every swing that entity
 * takes at you carries a bonus dodge chance.
 */
public class TelepathyAbility extends SupernaturalAbility {

    /**
     * Stored on the reader, not the target; entries are not pruned here, expired ones just fail
     * the time check.
     */
    private static final String MARKS = "waywardcraft:telepathy_marks"; // uuid → endTick
    private static final int DURATION = 12_000; // 10 minutes in ticks
    /**
     * Ticks, set only after a successful read; failed reads leave no cooldown.
     */
    private static final int COOLDOWN = 100;

    public static void init() {
        // Contributes 0 when no live mark exists, so unmarked fights are unchanged.
        DodgeSystem.register((victim, attacker) ->
                isMarked(victim, attacker) ? WaywardConfig.telepathyDodgeBonus() : 0);
    }

    // ── queries ──

    /** Whether the player has learned Telepathy. */
    public static boolean canWhisper(Player player) {
        return AbilityAPI
                .getAbilitiesFrom(player).getLearnedAbilities()
                .containsKey(WaywardAbilities.TELEPATHY.getId());
    }

    /** Whether {@code victim} has read {@code attacker} and that mark hasn't run out yet. */
    public static boolean isMarked(LivingEntity victim, Entity attacker) {
        CompoundTag marks = victim.getPersistentData().getCompound(MARKS);
        String key = attacker.getUUID().toString();
        // Strictly greater: a mark ending at tick 1000 no longer counts from tick 1000 on.
        return marks.contains(key) && marks.getLong(key) > victim.level().getGameTime();
    }

    @Override
    public Category getCategory() {
        return Category.MAGIC;
    }

    @Override
    public boolean canActivateAbility(SupernaturalAbilityInstance instance, LivingEntity user) {
        // Only cooldown slot 0 is checked, while onPressed sets the cooldown for the pressed mode.
        return !instance.isOnCooldown(0);
    }

    public void onPressed(SupernaturalAbilityInstance instance, LivingEntity entity,
                          int keyNumber, int mode) {
        if (entity.level().isClientSide() || !(entity instanceof ServerPlayer player)) return;
        // 16 is the search range passed to findLookTarget.
        LivingEntity target = SpellAPI.findLookTarget(player, 16);
        if (target == null || target == player) {
            player.displayClientMessage(Component.literal("Look at someone to read them.")
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }
        if (SpecialChild.isImmune(target)) {
            player.displayClientMessage(Component.literal("Their mind is a closed door.")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        CompoundTag marks = player.getPersistentData().getCompound(MARKS);
        // Writing again for the same target overwrites the end tick, so rereading refreshes the
        // full duration instead of stacking.
        marks.putLong(target.getUUID().toString(), player.level().getGameTime() + DURATION);
        player.getPersistentData().put(MARKS, marks);
        instance.setCooldown(mode, COOLDOWN);
        player.displayClientMessage(Component.literal("You read " + target.getName().getString()
                + ". You'll see them coming.").withStyle(ChatFormatting.LIGHT_PURPLE), true);
        // Only player targets are told they were read.
        if (target instanceof ServerPlayer other)
            other.displayClientMessage(Component.literal("Something brushes the inside of your skull.")
                    .withStyle(ChatFormatting.DARK_PURPLE), true);
    }
}
