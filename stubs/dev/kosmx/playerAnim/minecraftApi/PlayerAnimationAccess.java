// Stand-in for Player Animator's dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess: only what WaywardCraft uses.
package dev.kosmx.playerAnim.minecraftApi;

import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.client.player.AbstractClientPlayer;

public final class PlayerAnimationAccess {
    private static final Map<AbstractClientPlayer, Layer> LAYERS = new WeakHashMap<>();

    private PlayerAnimationAccess() {}

    public static Layer getPlayerAnimLayer(AbstractClientPlayer player) {
        return LAYERS.computeIfAbsent(player, p -> new Layer());
    }

    /** A player's animation stack: active while an animation plays. */
    public static final class Layer {
        private boolean active;

        public boolean isActive() {
            return active;
        }
    }
}
