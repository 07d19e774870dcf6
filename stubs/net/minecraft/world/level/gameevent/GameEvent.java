// Stand-in for Minecraft's net.minecraft.world.level.gameevent.GameEvent: only what WaywardCraft uses.
package net.minecraft.world.level.gameevent;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public record GameEvent(int notificationRadius) {
    public static final Holder<GameEvent> BLOCK_CHANGE = register("block_change");
    public static final Holder<GameEvent> BLOCK_DESTROY = register("block_destroy");
    public static final Holder<GameEvent> BLOCK_PLACE = register("block_place");

    private static Holder<GameEvent> register(String name) {
        // The name is ignored and nothing is registered, unlike Minecraft, which registers each
        // event under its name.
        return Holder.direct(new GameEvent(16));
    }

    public record Context(@Nullable Entity sourceEntity, @Nullable BlockState affectedState) {
        public static Context of(@Nullable Entity entity) {
            return new Context(entity, null);
        }

        public static Context of(@Nullable BlockState state) {
            return new Context(null, state);
        }

        public static Context of(@Nullable Entity entity, @Nullable BlockState state) {
            return new Context(entity, state);
        }
    }
}
