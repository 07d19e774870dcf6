package io.github.gartetec.waywardcraft.construct;

import io.github.gartetec.waywardcraft.entity.ConstructEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/**
 * World-wide record of constructs, their owners' named places, and cores waiting for owners who
 * were offline.
 *
 * <p>Stored as saved data on the overworld, so the record can be read and orders can be given even
 * when the construct itself is not loaded.
 */
public final class ConstructDirectory extends SavedData {
  /**
   * The file name under the overworld's data storage.
   */
  private static final String NAME = "waywardcraft_constructs";

  /** One construct, as of the last update. */
  public static final class Entry {
    public UUID id;
    public UUID owner;

    /**
     * These defaults stand until the first update.
     */
    public String name = "";
    public ResourceKey<Level> dimension = Level.OVERWORLD;
    public BlockPos pos = BlockPos.ZERO;

    public float health;
    public float maxHealth;
    public int xp;

    /** What the construct's brain reported at the last update. */
    public String status = "";

    public java.util.List<String> needs = new java.util.ArrayList<>();

    public CompoundTag orders = new CompoundTag();

    /**
     * Whether {@link #orders} is newer than the construct who would be acting on them.
     *
     * <p>Orders given while the construct is not loaded are written down here and applied when it
     * arrives.
     */
    public boolean pending;

    public CompoundTag save() {
      CompoundTag t = new CompoundTag();
      t.putUUID("id", id);
      t.putUUID("owner", owner);
      t.putString("name", name);
      // Stored as the dimension id string. An id that does not parse falls back to the overworld
      // on load.
      t.putString("dim", dimension.location().toString());
      // Packed into one long by BlockPos.asLong and unpacked by BlockPos.of.
      t.putLong("pos", pos.asLong());
      t.putFloat("health", health);
      t.putFloat("maxHealth", maxHealth);
      t.putInt("xp", xp);
      t.putString("status", status);

      ListTag n = new ListTag();
      for (String s : needs) n.add(StringTag.valueOf(s));
      t.put("needs", n);

      t.put("orders", orders);
      t.putBoolean("pending", pending);
      return t;
    }

    public static Entry load(CompoundTag t) {
      Entry e = new Entry();
      // getUUID fails on a missing id. The catch in load drops the whole entry.
      e.id = t.getUUID("id");
      e.owner = t.getUUID("owner");
      e.name = t.getString("name");

      ResourceLocation dim = ResourceLocation.tryParse(t.getString("dim"));
      e.dimension = dim == null ? Level.OVERWORLD : ResourceKey.create(Registries.DIMENSION, dim);

      e.pos = BlockPos.of(t.getLong("pos"));
      e.health = t.getFloat("health");
      e.maxHealth = t.getFloat("maxHealth");
      e.xp = t.getInt("xp");
      e.status = t.getString("status");

      // Other types in the list are not read.
      ListTag n = t.getList("needs", Tag.TAG_STRING);
      for (int i = 0; i < n.size(); i++) e.needs.add(n.getString(i));

      // getCompound returns an empty compound when the key is absent.
      e.orders = t.getCompound("orders");
      e.pending = t.getBoolean("pending");
      return e;
    }
  }

  /**
   * Insertion order, so of() and save list constructs in the order they were first recorded.
   */
  private final Map<UUID, Entry> entries = new LinkedHashMap<>();

  /** A named area. */
  public record Place(String name, io.github.gartetec.waywardcraft.construct.ConstructOrders.Area area) {}

  /** Places each player has named, in the order they named them. */
  private final Map<UUID, List<Place>> places = new LinkedHashMap<>();

  /** How many places one player may keep; the oldest is dropped first. */
  private static final int MAX_PLACES = 32;

  public java.util.List<Place> places(UUID owner) {
    // For an owner with places, this is the stored list itself. Otherwise it is an immutable empty
    // list.
    return places.getOrDefault(owner, java.util.List.of());
  }

  /** Names an area. A place with the same name (ignoring case) is replaced. */
  public void savePlace(UUID owner, String name, io.github.gartetec.waywardcraft.construct.ConstructOrders.Area area) {
    java.util.List<Place> list = places.computeIfAbsent(owner, k -> new ArrayList<>());
    // Removed before the cap check, so renaming an existing place at the cap (32) does not drop
    // the oldest.
    list.removeIf(p -> p.name().equalsIgnoreCase(name));
    // Index 0 is the oldest, since new places are appended.
    if (list.size() >= MAX_PLACES) list.remove(0);
    list.add(new Place(name, area));
    setDirty();
  }

  public void forgetPlace(UUID owner, int index) {
    java.util.List<Place> list = places.get(owner);
    // Indices out of range and unknown owners are ignored.
    if (list == null || index < 0 || index >= list.size()) return;
    list.remove(index);
    setDirty();
  }

  /** An entry as the screen reads it: its orders, plus xp, needs and the owner's places. */
  public CompoundTag view(Entry e) {
    // A copy, so xp, needs and places added for the screen never end up in the stored orders.
    CompoundTag t = e.orders.copy();
    t.putInt("xp", e.xp);

    ListTag n = new ListTag();
    for (String s : e.needs) n.add(StringTag.valueOf(s));
    t.put("needs", n);

    ListTag pl = new ListTag();
    for (Place p : places(e.owner)) {
      CompoundTag c = new CompoundTag();
      c.putString("name", p.name());
      c.putString("size", p.area().describe());
      pl.add(c);
    }
    t.put("places", pl);

    return t;
  }

  /** Cores that could not be given to their master because they were not online. */
  private final Map<UUID, ListTag> cores = new LinkedHashMap<>();

  public void keepCore(UUID owner, Tag core) {
    // Cores pile up per owner in arrival order. Nothing is merged.
    cores.computeIfAbsent(owner, k -> new ListTag()).add(core);
    setDirty();
  }

  /** Removes and returns the kept cores, so each one is handed out only once. */
  public java.util.List<Tag> takeCores(UUID owner) {
    ListTag l = cores.remove(owner);
    if (l == null) return java.util.List.of();
    setDirty();
    // Returns a copy of the list that was just removed from the map.
    return new ArrayList<>(l);
  }

  public static ConstructDirectory get(MinecraftServer server) {
    // Always the overworld's storage, so every dimension shares one directory.
    return server
        .overworld()
        .getDataStorage()
        .computeIfAbsent(new SavedData.Factory<>(ConstructDirectory::new, ConstructDirectory::load, null), NAME);
  }

  private static ConstructDirectory load(CompoundTag tag, HolderLookup.Provider lookup) {
    ConstructDirectory d = new ConstructDirectory();
    // An entry that fails to load is skipped alone.
    for (Tag t : tag.getList("entries", Tag.TAG_COMPOUND)) {
      try {
        Entry e = Entry.load((CompoundTag) t);
        d.entries.put(e.id, e);
      } catch (Exception ignored) {}
    }

    CompoundTag pl = tag.getCompound("places");
    for (String k : pl.getAllKeys()) {
      try {
        java.util.List<Place> list = new ArrayList<>();
        for (Tag t : pl.getList(k, Tag.TAG_COMPOUND)) {
          CompoundTag c = (CompoundTag) t;
          io.github.gartetec.waywardcraft.construct.ConstructOrders.Area a =
              io.github.gartetec.waywardcraft.construct.ConstructOrders.Area.load(c.get("area"));
          // Places whose area does not load are left out.
          if (a != null) list.add(new Place(c.getString("name"), a));
        }
        d.places.put(UUID.fromString(k), list);
      } catch (IllegalArgumentException ignored) {}
    }

    CompoundTag c = tag.getCompound("cores");
    for (String k : c.getAllKeys()) {
      try {
        // Cores stay as raw tags. They are parsed only at login.
        d.cores.put(UUID.fromString(k), c.getList(k, Tag.TAG_COMPOUND));
      } catch (IllegalArgumentException ignored) {}
    }
    return d;
  }

  @Override
  public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
    ListTag list = new ListTag();
    for (Entry e : entries.values()) list.add(e.save());
    tag.put("entries", list);
    CompoundTag c = new CompoundTag();
    cores.forEach((k, v) -> c.put(k.toString(), v));
    tag.put("cores", c);

    CompoundTag pl = new CompoundTag();
    places.forEach((owner, kept) -> {
      ListTag l = new ListTag();
      for (Place p : kept) {
        CompoundTag x = new CompoundTag();
        x.putString("name", p.name());
        x.put("area", p.area().save());
        l.add(x);
      }
      pl.put(owner.toString(), l);
    });
    tag.put("places", pl);
    return tag;
  }

  /** Updates the entry from the live construct; constructs without a master are not recorded. */
  public void update(ConstructEntity c) {
    UUID owner = c.master();
    if (owner == null) return;

    // A new entry gets only its id here. The fields below fill in the rest.
    Entry e = entries.computeIfAbsent(c.getUUID(), k -> {
      Entry n = new Entry();
      n.id = k;
      return n;
    });

    e.owner = owner;
    e.name = c.getName().getString();
    e.dimension = c.level().dimension();
    e.pos = c.blockPosition();
    e.health = c.getHealth();
    e.maxHealth = c.getMaxHealth();
    e.xp = c.xp();
    e.status = c.brain().status();
    e.needs = c.brain().needs();

    // While orders are pending, keep them instead of overwriting them with the body's current ones.
    if (!e.pending) e.orders = c.orders().save();
    // Every update marks the data dirty, even when nothing changed.
    setDirty();
  }

  /** Removes a construct's entry. */
  public void remove(UUID id) {
    if (entries.remove(id) != null) setDirty();
  }

  @Nullable
  public Entry entry(UUID id) {
    return entries.get(id);
  }

  public List<Entry> of(UUID owner) {
    List<Entry> out = new ArrayList<>();
    for (Entry e : entries.values()) if (owner.equals(e.owner)) out.add(e);
    return out;
  }

  /** Finds the entity itself, if it is currently loaded anywhere. */
  @Nullable
  public static ConstructEntity find(MinecraftServer server, Entry e) {
    // The recorded dimension is tried first. All levels are then searched in case the construct
    // moved since its last update.
    ServerLevel level = server.getLevel(e.dimension);
    if (level != null) {
      Entity found = level.getEntity(e.id);
      if (found instanceof ConstructEntity c) return c;
    }

    for (ServerLevel l : server.getAllLevels()) {
      Entity found = l.getEntity(e.id);
      if (found instanceof ConstructEntity c) return c;
    }

    return null;
  }

  /**
   * Gives a construct new orders, whether or not it is loaded.
   *
   * <p>If it is loaded they are applied directly and the entry is updated to match. If not, they are
   * kept here as pending and applied by {@link #arrived}.
   */
  public void setOrders(MinecraftServer server, UUID id, ConstructOrders orders) {
    Entry e = entries.get(id);
    if (e == null) return;

    ConstructEntity c = find(server, e);
    if (c != null) {
      // pending is cleared before update so that update copies the body's new orders into the
      // entry.
      c.setOrders(orders);
      e.pending = false;
      update(c);
      return;
    }

    // Later orders given while unloaded replace earlier pending ones.
    e.orders = orders.save();
    e.pending = true;
    setDirty();
  }

  /** Called when a construct arrives; applies any pending orders and updates its entry. */
  public void arrived(ConstructEntity c) {
    Entry e = entries.get(c.getUUID());
    if (e != null && e.pending) {
      // Cleared before update, for the same reason as in setOrders.
      e.pending = false;
      c.setOrders(ConstructOrders.load(e.orders));
    }
    // Also creates an entry for a construct with a master that was not yet recorded.
    update(c);
  }
}
