package io.github.gartetec.waywardcraft.combat;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;

/**
 * Crawling without legs: a legless player is forced into the swimming pose, and
 * released from it once they no longer need to crawl. Each side tracks which
 * players it forced.
 */
public final class Crawling {
    private Crawling() {}

    /**
     * Each side keeps its own set because a singleplayer client and server share one process.
     */
    private static final Set<UUID> SERVER = ConcurrentHashMap.newKeySet();
    private static final Set<UUID> CLIENT = ConcurrentHashMap.newKeySet();

    public static void update(Player p, boolean legless) {
        Set<UUID> ours = p.level().isClientSide() ? CLIENT : SERVER;
        boolean crawl = legless && !p.isSleeping() && !p.isPassenger() && !p.isFallFlying() && !p.isSpectator();
        if (crawl) {
            if (p.getForcedPose() != Pose.SWIMMING) p.setForcedPose(Pose.SWIMMING);
            ours.add(p.getUUID());
        } else if (ours.remove(p.getUUID()) && p.getForcedPose() == Pose.SWIMMING) {
            p.setForcedPose(null);
        }
    }
}
