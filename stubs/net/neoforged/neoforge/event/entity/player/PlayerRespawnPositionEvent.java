// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.player.PlayerRespawnPositionEvent: only what WaywardCraft uses.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.portal.DimensionTransition;

/** Posted when a respawning player's destination is chosen; listeners may change it. */
public class PlayerRespawnPositionEvent extends PlayerEvent {
    private final DimensionTransition originalTransition;
    private DimensionTransition transition;
    private final boolean fromEndFight;
    private boolean copyOriginalSpawnPosition = true;

    public PlayerRespawnPositionEvent(ServerPlayer player, DimensionTransition transition, boolean fromEndFight) {
        super(player);
        this.originalTransition = transition;
        this.transition = transition;
        this.fromEndFight = fromEndFight;
    }

    public DimensionTransition getDimensionTransition() {
        return transition;
    }

    public void setDimensionTransition(DimensionTransition transition) {
        this.transition = transition;
    }

    public DimensionTransition getOriginalDimensionTransition() {
        return originalTransition;
    }

    public boolean isFromEndFight() {
        return fromEndFight;
    }

    public boolean copyOriginalSpawnPosition() {
        return copyOriginalSpawnPosition;
    }

    public void setCopyOriginalSpawnPosition(boolean copyOriginalSpawnPosition) {
        this.copyOriginalSpawnPosition = copyOriginalSpawnPosition;
    }
}
