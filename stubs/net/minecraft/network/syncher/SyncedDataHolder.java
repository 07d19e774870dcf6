// Stand-in for Minecraft's net.minecraft.network.syncher.SyncedDataHolder: only what WaywardCraft uses.
package net.minecraft.network.syncher;

public interface SyncedDataHolder {
    void onSyncedDataUpdated(EntityDataAccessor<?> accessor);
}
