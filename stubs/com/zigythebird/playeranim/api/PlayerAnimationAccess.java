// Stand-in for Player Animation Library's com.zigythebird.playeranim.api.PlayerAnimationAccess: only what WaywardCraft uses.
package com.zigythebird.playeranim.api;

import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.client.player.AbstractClientPlayer;

public final class PlayerAnimationAccess {
    private static final Map<AbstractClientPlayer, Manager> MANAGERS = new WeakHashMap<>();

    private PlayerAnimationAccess() {}

    public static Manager getPlayerAnimManager(AbstractClientPlayer player) {
        return MANAGERS.computeIfAbsent(player, p -> new Manager());
    }

    /** A player's animation manager: active while an animation plays. */
    public static final class Manager {
        private boolean active;

        public boolean isActive() {
            return active;
        }
    }
}
