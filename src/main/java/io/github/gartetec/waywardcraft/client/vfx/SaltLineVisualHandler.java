package io.github.gartetec.waywardcraft.client.vfx;

import io.github.gartetec.waywardcraft.block.SaltLineBlock;
import io.github.gartetec.waywardcraft.config.WaywardConfig;
import io.github.gartetec.waywardcraft.races.ghost.SaltWardUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * While the local player is repelled by salt, nearby salt lines are
 * marked with the ghost-boundary effect.
 *
 * <p>Client-side and cheap: only the small {@code RADIUS}-block box
 * around the player is scanned, and only once every
 * {@link #SAMPLE_INTERVAL} ticks. Positions that already have an effect
 * are tracked so repeated ticks only start or stop effects for lines that
 * came into range or went out of it. The whole pass is gated by the
 * photon flag and short-circuits when the player is not repelled.
 */
@OnlyIn(Dist.CLIENT)
public final class SaltLineVisualHandler {
    private SaltLineVisualHandler() {
    }

    /** Horizontal scan radius around the player, in blocks. */
    private static final int RADIUS = 16;

    /** Vertical scan radius around the player, in blocks. */
    private static final int HEIGHT = 6;

    /**
     * Effects are stopped once a line is farther than this from the player.
     * Wider than {@link #RADIUS}.
     */
    private static final double DROP_DISTANCE_SQ = 28.0 * 28.0;

    /** Re-scan cadence in client ticks (10 = twice a second at 20 TPS). */
    private static final int SAMPLE_INTERVAL = 10;

    /** Salt-line positions we own an effect for, so we can clean up. */
    private static final Set<BlockPos> ACTIVE = new HashSet<>();

    public static void init() {
        // The handlers are static, so the class itself is registered rather than an instance.
        NeoForge.EVENT_BUS.register(SaltLineVisualHandler.class);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        Player player = mc.player;
        if (player == null || mc.level == null) {
            // No player or level: just forget the tracked positions.
            ACTIVE.clear();
            return;
        }
        // The null check runs before this gate, so tracking is cleared on any tick without a
        // player or level.
        if (player.tickCount % SAMPLE_INTERVAL != 0) {
            return;
        }

        boolean repelled = WaywardConfig.vfxUsePhoton()
                && WaywardFX.isAvailable()
                && SaltWardUtil.isRepelled(player);

        // Drop positions that no longer apply: the player is not repelled,
        // the line is out of range, or the block is no longer a salt line.
        Iterator<BlockPos> it = ACTIVE.iterator();
        while (it.hasNext()) {
            BlockPos pos = it.next();
            // The drop distance of 28 (784 squared) exceeds the farthest scanned corner, about
            // 23.4 blocks (16, 16, 6 gives 548), so a freshly adopted line is not dropped on the
            // next sample.
            boolean keep = repelled
                    && pos.distToCenterSqr(player.position()) <= DROP_DISTANCE_SQ
                    && mc.level.getBlockState(pos).getBlock() instanceof SaltLineBlock;
            if (!keep) {
                WaywardFX.stop(WaywardEffects.GHOST_BOUNDARY, pos, false);
                it.remove();
            }
        }
        // When not repelled, every entry failed the keep test above, so ACTIVE is empty here.
        if (!repelled) {
            return;
        }

        BlockPos centre = player.blockPosition();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Each sample checks 33 × 33 × 13 = 14,157 block states.
        for (int dx = -RADIUS; dx <= RADIUS; dx++) {
            for (int dz = -RADIUS; dz <= RADIUS; dz++) {
                for (int dy = -HEIGHT; dy <= HEIGHT; dy++) {
                    cursor.set(centre.getX() + dx, centre.getY() + dy, centre.getZ() + dz);
                    if (!(mc.level.getBlockState(cursor).getBlock() instanceof SaltLineBlock)) {
                        continue;
                    }
                    // The cursor is mutable and reused, so an immutable copy must be stored;
                    // otherwise the set entry would change under its hash.
                    BlockPos saltPos = cursor.immutable();
                    if (ACTIVE.contains(saltPos)) {
                        continue;
                    }
                    // Adopt an effect already playing at this position,
                    // else start a new one.
                    if (WaywardFX.isPlaying(WaywardEffects.GHOST_BOUNDARY, saltPos)
                            || WaywardFX.play(WaywardEffects.GHOST_BOUNDARY, mc.level, saltPos)) {
                        ACTIVE.add(saltPos);
                    }
                }
            }
        }
    }
}
