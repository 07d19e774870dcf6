// Stand-in for Minecraft's net.minecraft.network.syncher.SynchedEntityData: only what WaywardCraft uses.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/** An entity's synced values by accessor id; a change tells the owner (when it is a SyncedDataHolder). */
public class SynchedEntityData {
    private static final Map<Class<?>, Integer> ID_POOL = new HashMap<>();
    private final Object owner;
    private final Object[] values;
    private final boolean[] dirty;
    private boolean isDirty;

    private SynchedEntityData(Object owner, Object[] values) {
        this.owner = owner;
        this.values = values;
        this.dirty = new boolean[values.length];
    }

    public static synchronized <T> EntityDataAccessor<T> defineId(Class<?> clazz, EntityDataSerializer<T> serializer) {
        int id;
        if (ID_POOL.containsKey(clazz)) {
            id = ID_POOL.get(clazz) + 1;
        } else {
            int parent = -1;
            for (Class<?> c = clazz.getSuperclass(); c != null; c = c.getSuperclass()) {
                if (ID_POOL.containsKey(c)) {
                    parent = ID_POOL.get(c);
                    break;
                }
            }
            id = parent + 1;
        }
        if (id > 254) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is 254)");
        ID_POOL.put(clazz, id);
        return new EntityDataAccessor<>(id, serializer);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> accessor) {
        int id = accessor.id();
        // An id that was never defined throws IllegalArgumentException in this stub; Minecraft
        // indexes its item array directly and fails with an array or null error instead.
        if (id < 0 || id >= values.length || !defined(id)) throw new IllegalArgumentException("Unknown data value: " + accessor);
        return (T) values[id];
    }

    private boolean defined(int id) { return values[id] != UNSET; }

    public <T> void set(EntityDataAccessor<T> accessor, T value) { set(accessor, value, false); }

    public <T> void set(EntityDataAccessor<T> accessor, T value, boolean force) {
        T old = get(accessor);
        if (force || !Objects.equals(old, value)) {
            values[accessor.id()] = value;
            dirty[accessor.id()] = true;
            isDirty = true;
            // Owners that are not a SyncedDataHolder go unnotified in this stub; Minecraft's owner
            // is always one and is always told.
            if (owner instanceof SyncedDataHolder h) h.onSyncedDataUpdated(accessor);
        }
    }

    public boolean isDirty() { return isDirty; }

    private static final Object UNSET = new Object();

    public static class Builder {
        private final Object owner;
        private final Map<Integer, Object> values = new HashMap<>();

        public Builder(Object owner) { this.owner = owner; }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            if (values.containsKey(accessor.id())) throw new IllegalArgumentException("Duplicate id value for " + accessor.id() + "!");
            values.put(accessor.id(), value);
            return this;
        }

        public SynchedEntityData build() {
            // Ids that were skipped become UNSET here and fail only when read; Minecraft's build
            // throws at once for any undefined id below the class's count.
            int size = values.keySet().stream().mapToInt(Integer::intValue).max().orElse(-1) + 1;
            Object[] arr = new Object[size];
            java.util.Arrays.fill(arr, UNSET);
            values.forEach((k, v) -> arr[k] = v);
            return new SynchedEntityData(owner, arr);
        }
    }
}
