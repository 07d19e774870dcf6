/*
 * Holds the undead race's event hooks and lookups that resolve an entity's race to UndeadRace and
 * its kind. init must run for onBreak to receive block-break events on the NeoForge bus. onBreak
 * uses isZombie, then lets UndeadRace.rotFlower decide whether the broken flower becomes a wither
 * rose.
 */
package io.github.gartetec.waywardcraft.races.undead;

import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRaceInstance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

/** Event hooks and race lookups for the undead. */
public final class UndeadSystem {

    private UndeadSystem() {}

    public static void init() {
        // Registering the class, not an instance, means only static @SubscribeEvent methods such
        // as onBreak are hooked.
        NeoForge.EVENT_BUS.register(UndeadSystem.class);
    }

    /**
     * Returns null when the entity has no race or a race other than UndeadRace, so callers must
     * null-check as isGhoul and isZombie do.
     */
    public static UndeadRace undeadRace(LivingEntity entity) {
        return RaceAPI.getRaceFrom(entity).getRace()
                .map(SupernaturalRaceInstance::getRace)
                .filter(r -> r instanceof UndeadRace)
                .map(r -> (UndeadRace) r)
                .orElse(null);
    }

    public static boolean isGhoul(LivingEntity entity) {
        UndeadRace r = undeadRace(entity);
        return r != null && r.getKind() == UndeadRace.Kind.GHOUL;
    }

    public static boolean isZombie(LivingEntity entity) {
        UndeadRace r = undeadRace(entity);
        return r != null && r.getKind() == UndeadRace.Kind.ZOMBIE;
    }

    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        // Only server-side breaks by a zombie player go on to the rot check.
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!isZombie(player)) return;
        if (UndeadRace.rotFlower(player, level, event.getPos(), event.getState())) {
            // Cancelling stops the normal break, so the wither rose set by rotFlower is not
            // removed and no flower drops.
            event.setCanceled(true);
        }
    }

}
