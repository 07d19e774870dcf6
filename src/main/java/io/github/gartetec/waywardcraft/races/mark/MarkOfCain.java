package io.github.gartetec.waywardcraft.races.mark;

import io.github.gartetec.akosevilskilltree.SkillAPI;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRace;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRaceInstance;
import io.github.gartetec.waywardcraft.advancement.WaywardAdvancements;
import io.github.gartetec.waywardcraft.config.WaywardConfig;
import io.github.gartetec.waywardcraft.debug.WaywardDebug;
import io.github.gartetec.waywardcraft.races.RaceUtil;
import io.github.gartetec.waywardcraft.races.special_child.SpecialChild;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * The Mark of Cain. Human kills made while the killer still counts as human make the player
 * mark compatible once enough are reached (configurable); a compatible player can then be
 * given the Mark.
 */
public final class MarkOfCain {

    private MarkOfCain() {
    }

    // Flags in the player's persistent data, mirrored into the skill-tree currencies.
    public static final String KEY_COMPATIBLE = "waywardcraft:mark_compatible";
    public static final String KEY_MARK = "waywardcraft:mark_of_cain";
    public static final String KEY_KILLS = "waywardcraft:human_kills";
    public static final String KEY_SLEEP_UNTIL = "waywardcraft:mark_sleep_until";

    public static final ResourceLocation CUR_COMPATIBLE =
            ResourceLocation.fromNamespaceAndPath("waywardcraft", "mark_compatible");
    public static final ResourceLocation CUR_MARK =
            ResourceLocation.fromNamespaceAndPath("waywardcraft", "mark_of_cain");

    /** How long (ticks) the bearer sleeps instead of dying: 30 seconds. */
    public static final int SLEEP_TICKS = 600;

    public static boolean isCompatible(LivingEntity entity) {
        // Either source is enough: the persistent-data flag or a positive skill-tree currency. A
        // non-player is judged by the flag alone.
        return entity.getPersistentData().getBoolean(KEY_COMPATIBLE)
                || (entity instanceof Player pl && SkillAPI.getPoints(pl, CUR_COMPATIBLE) > 0);
    }

    public static boolean hasMark(LivingEntity entity) {
        return entity.getPersistentData().getBoolean(KEY_MARK)
                || (entity instanceof Player pl && SkillAPI.getPoints(pl, CUR_MARK) > 0);
    }

    /** The death-sleep currently in force (it ends by itself). */
    public static boolean isSleeping(LivingEntity entity) {
        // Sleep lasts while game time is below the stored tick. With no stored value the key reads
        // 0, so the entity counts as awake.
        return entity.getPersistentData().getLong(KEY_SLEEP_UNTIL) > entity.level().getGameTime();
    }

    public static int kills(Player player) {
        // A player with no recorded kills reads 0.
        return player.getPersistentData().getInt(KEY_KILLS);
    }

    /**
     * A human death reported against this killer. Only counts while the killer is not yet
     * compatible and still counts as human.
     */
    public static void onHumanKill(ServerPlayer killer) {
        // Once the player is compatible, kills stop counting, so the counter stays at the value
        // that reached the threshold.
        if (isCompatible(killer)) {
            return; // already compatible
        }
        SupernaturalRace race = RaceAPI.getRaceFrom(killer).getRace()
                .map(SupernaturalRaceInstance::getRace).orElse(null);
        // A killer whose race does not count as human gains nothing, and the counter keeps its
        // value.
        if (!RaceUtil.countsAsHuman(race)) {
            return;
        }
        int n = kills(killer) + 1;
        killer.getPersistentData().putInt(KEY_KILLS, n);
        int need = WaywardConfig.markKillsNeeded();
        // This uses >=, so lowering the configured need below a player's count makes them
        // compatible on their next counted kill. With a need of 25, kills 10 and 20 show progress
        // and kill 25 makes the player compatible.
        if (n >= need) {
            makeCompatible(killer);
        } else if (n % 10 == 0) {
            killer.sendSystemMessage(Component.literal("Something old is starting to notice you. ("
                    + n + "/" + need + ")").withStyle(ChatFormatting.DARK_RED));
        }
    }

    /** Makes the player compatible with the Mark. */
    public static void makeCompatible(ServerPlayer player) {
        // This guard makes repeat calls harmless: the flag, currency, message and advancement
        // happen only once.
        if (isCompatible(player)) {
            return;
        }
        // The flag is the lasting record. resync rebuilds the currency from it.
        player.getPersistentData().putBoolean(KEY_COMPATIBLE, true);
        SpecialChild.setCurrency(player, CUR_COMPATIBLE, 1);
        player.sendSystemMessage(Component.literal(
                        "Your hands have done enough. If the Mark ever came looking, it would find room in you.")
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
        WaywardAdvancements.award(player, "mark_compatible");
        WaywardDebug.log(WaywardDebug.SPECIES, "{} is mark compatible", player.getName().getString());
    }

    /** Gives the Mark to the player. */
    public static void give(ServerPlayer player) {
        // This guard makes a second give a no-op, so the message and advancement are not repeated.
        if (hasMark(player)) {
            return;
        }
        player.getPersistentData().putBoolean(KEY_MARK, true);
        SpecialChild.setCurrency(player, CUR_MARK, 1);
        player.sendSystemMessage(Component.literal(
                        "The Mark burns into your arm. Nothing kills you now. Nothing lets you rest, either.")
                .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
        WaywardAdvancements.award(player, "mark_of_cain");
        WaywardDebug.log(WaywardDebug.SPECIES, "{} bears the mark", player.getName().getString());
    }

    public static void remove(ServerPlayer player) {
        if (!hasMark(player)) {
            return;
        }
        // Both sources must be cleared, because hasMark reads the flag and the currency alike.
        player.getPersistentData().remove(KEY_MARK);
        SpecialChild.setCurrency(player, CUR_MARK, 0);
        player.sendSystemMessage(Component.literal(
                        "The Mark leaves you. Your arm is only an arm again.")
                .withStyle(ChatFormatting.GRAY));
    }

    /** True if the entity's race is a hell demon. */
    public static boolean isHellKnight(LivingEntity entity) {
        SupernaturalRace race = RaceAPI.getRaceFrom(entity).getRace()
                .map(SupernaturalRaceInstance::getRace).orElse(null);
        // This is true for any race RaceUtil treats as a hell demon, not only the Knight of Hell
        // race.
        return RaceUtil.isHellDemon(race);
    }

    /** Mirror our NBT flags into the skill-tree currencies. */
    public static void resync(ServerPlayer player) {
        // The flags win: a currency with no matching flag is reset to 0 here.
        SpecialChild.setCurrency(player, CUR_COMPATIBLE,
                player.getPersistentData().getBoolean(KEY_COMPATIBLE) ? 1 : 0);
        SpecialChild.setCurrency(player, CUR_MARK,
                player.getPersistentData().getBoolean(KEY_MARK) ? 1 : 0);
    }
}
