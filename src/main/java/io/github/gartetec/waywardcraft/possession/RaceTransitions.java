package io.github.gartetec.waywardcraft.possession;

import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRace;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRaceInstance;
import io.github.gartetec.waywardcraft.debug.WaywardDebug;
import io.github.gartetec.waywardcraft.races.RaceUtil;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Race changes in possession terms. Each server tick a player's race is compared with the one
 * recorded last time: leaving a bodyless race ends any possession and returns the player to its
 * body (which also clears the soul's flight); entering one casts the player out of its body. A
 * disembodied soul moving between bodyless races takes the new race's soul type. Races set their
 * own state in onRaceSet; this catches every change, whatever made it.
 */
public final class RaceTransitions {
    private RaceTransitions() {}

    /** Persistent-data key holding the race id seen last tick ("" for no race). */
    private static final String LAST_RACE_KEY = "waywardcraft:last_race";

    /** Registers the race comparison on the game bus. */
    public static void init() {
        NeoForge.EVENT_BUS.addListener(RaceTransitions::onPlayerTick);
    }

    private static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        SupernaturalRaceInstance inst = RaceAPI.getRaceFrom(player).getRace().orElse(null);
        String now = inst == null ? "" : inst.getRaceId().toString();
        CompoundTag pd = player.getPersistentData();
        // Persistent data does not survive a respawn, so the first tick of a new player entity
        // only records the race: respawn handling has already set up its body state.
        boolean seen = pd.contains(LAST_RACE_KEY);
        String last = pd.getString(LAST_RACE_KEY);
        if (seen && last.equals(now)) return;
        pd.putString(LAST_RACE_KEY, now);
        if (!seen) return;
        transition(player, raceById(last), inst == null ? null : inst.getRace());
    }

    @Nullable
    private static SupernaturalRace raceById(String id) {
        ResourceLocation loc = id.isEmpty() ? null : ResourceLocation.tryParse(id);
        return loc == null ? null : RaceAPI.getRaceRegistry().get(loc);
    }

    private static void transition(ServerPlayer player, @Nullable SupernaturalRace from,
            @Nullable SupernaturalRace to) {
        boolean wasBodyless = BodylessHelper.isBodylessRace(from);
        boolean isBodyless = BodylessHelper.isBodylessRace(to);
        if (wasBodyless && !isBodyless) {
            // Stop first: stopPossessing reads the new race, so a non-bodyless race is not put back
            // to disembodied. embody then makes it visible and takes the soul flight away.
            if (PossessionAPI.isPossessing(player)) PossessionAPI.stopPossessing(player, true);
            PossessionAPI.embody(player);
        } else if (!wasBodyless && isBodyless) {
            // enterBodyless leaves a rider in the body it wears.
            BodylessHelper.enterBodyless(player);
        } else if (isBodyless && PossessionAPI.isDisembodied(player)) {
            // disembody recorded the old race's soul type; an unrecognised race counts as a ghost.
            String type = PossessionAPI.soulTypeFor(to);
            PossessionAPI.get(player).setSoulType(type == null ? "ghost" : type);
        } else if (RaceUtil.isGhostRace(from) && !RaceUtil.isGhostRace(to)) {
            // GhostRace kept the player invisible; a living race is seen again.
            player.setInvisible(false);
        }
        WaywardDebug.log(WaywardDebug.POSSESSION, "{} changed race {} -> {}", player.getName().getString(),
                from == null ? "none" : from.getRegistryName(), to == null ? "none" : to.getRegistryName());
    }
}
