/*
 * Grants this mod's advancements to server players by path and hooks a game-bus death listener
 * that awards "hunter". When a player kills another entity, the listener looks up that entity's
 * race and grants the reward only for a monster or undead race. Granting skips unknown paths and
 * finished advancements, so callers can invoke it freely.
 */
package io.github.gartetec.waywardcraft.advancement;

import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRace;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRaceInstance;
import io.github.gartetec.waywardcraft.races.monster.MonsterRace;
import io.github.gartetec.waywardcraft.races.undead.UndeadRace;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * Thin grant helper + event→advancement wiring.
 */
public final class WaywardAdvancements {

    /**
     * Static helpers only, so the class is never instantiated.
     */
    private WaywardAdvancements() {}

    /** Awards an advancement to a player (server-side). Safe to call repeatedly. */
    public static void award(ServerPlayer player, String path) {
        // A player that is not attached to a server has no advancement manager to read.
        if (player == null || player.server == null) return;
        // Paths resolve under the waywardcraft namespace, so "hunter" becomes waywardcraft:hunter.
        AdvancementHolder adv = player.server.getAdvancements()
                .get(ResourceLocation.fromNamespaceAndPath("waywardcraft", path));
        // An unknown path, such as a typo or an advancement a data pack removed, is ignored.
        if (adv == null) return;
        // Progress returns early once done, so repeat calls never re-award or re-announce.
        AdvancementProgress progress = player.getAdvancements().getOrStartProgress(adv);
        if (progress.isDone()) return;
        // The advancement must declare a criterion named "code", or this grant completes nothing.
        player.getAdvancements().award(adv, "code");
    }

    public static void init() {
        // The listener goes on the game bus, because death events are not fired on the mod bus.
        NeoForge.EVENT_BUS.addListener(WaywardAdvancements::onKill);
    }

    /** Hunter: a player kills any monster/undead. */
    private static void onKill(LivingDeathEvent event) {
        // The source entity is the one that caused the damage, so a projectile shot by a player
        // still counts as that player's kill.
        if (!(event.getSource().getEntity() instanceof ServerPlayer player)) return;
        // A player dying from their own damage earns nothing.
        if (event.getEntity() == player) return;
        var holder = RaceAPI.getRaceFrom(event.getEntity()).getRace();
        // An entity with no race maps to null, and neither type check matches null.
        SupernaturalRace race = holder.map(SupernaturalRaceInstance::getRace).orElse(null);
        if (race instanceof MonsterRace || race instanceof UndeadRace) award(player, "hunter");
    }
}
