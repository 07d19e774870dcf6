// Stand-in for Minecraft's net.minecraft.client.DeltaTracker: only what WaywardCraft uses.
package net.minecraft.client;

/** Partial ticks between game ticks; with no frames between ticks the value stays as set (1 by default). */
public interface DeltaTracker {
    DeltaTracker ONE = new DeltaTracker() {
        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) {
            return 1.0F;
        }

        @Override
        public float getGameTimeDeltaTicks() {
            return 1.0F;
        }
    };

    float getGameTimeDeltaPartialTick(boolean runsNormally);

    float getGameTimeDeltaTicks();
}
