package io.github.gartetec.waywardcraft.compat.anim;

import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;

import io.github.gartetec.waywardcraft.WaywardCraft;

import net.minecraft.client.player.AbstractClientPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.fml.ModList;

/**
 * Optional bridge to Player Animator and Player Animation Library: reports whether either of them
 * is currently playing an animation on a player.
 *
 * <p>Each library's API is only touched inside its own nested class, so that class is loaded only
 * when the library is present. If a call into a library fails, support for that library is turned
 * off and a warning is logged.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class PlayerAnimCompat {

    private PlayerAnimCompat() {
    }

    /**
     * Read once at class load. Not final, because a failed call clears the flag for the rest of
     * the session.
     */
    private static boolean playerAnimator = ModList.get().isLoaded("playeranimator");
    private static boolean playerAnimationLib = ModList.get().isLoaded("player_animation_library");

    /** Whether either animation library is installed and still enabled. */
    public static boolean any() {
        return playerAnimator || playerAnimationLib;
    }

    /** Whether {@code player} is currently mid-keyframe-animation. */
    public static boolean animating(AbstractClientPlayer player) {
        if (playerAnimator) {
            try {
                // A false result falls through to the second library instead of returning, since
                // either one may be animating the player.
                if (Kosmx.active(player)) {
                    return true;
                }
            } catch (Throwable t) {
                playerAnimator = false; // stop calling into it after the first failure
                WaywardCraft.LOG.warn("Player Animator support turned off: {}", t.toString());
            }
        }
        if (playerAnimationLib) {
            try {
                // As the last check, its answer is returned as is.
                return Zigy.active(player);
            } catch (Throwable t) {
                playerAnimationLib = false;
                WaywardCraft.LOG.warn("Player Animation Library support turned off: {}", t.toString());
            }
        }
        return false;
    }

    private static final class Kosmx {
        static boolean active(AbstractClientPlayer p) {
            return PlayerAnimationAccess.getPlayerAnimLayer(p).isActive();
        }
    }

    private static final class Zigy {
        static boolean active(AbstractClientPlayer p) {
            // Fully qualified because the imported PlayerAnimationAccess has the same simple name
            // and belongs to the other library.
            return com.zigythebird.playeranim.api.PlayerAnimationAccess.getPlayerAnimManager(p).isActive();
        }
    }
}
