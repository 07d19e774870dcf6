package io.github.gartetec.waywardcraft.build;

import io.github.gartetec.waywardcraft.WaywardCraft;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;

import org.jetbrains.annotations.Nullable;

/**
 * The persistent backlog of blueprints — saved plans and the bytes they hash
 * to — on the overworld's data storage so it survives restarts.
 */
public final class BuildPlans extends SavedData {

	/**
	 * Key of this data in the overworld's data storage; renaming it orphans every saved backlog.
	 */
	private static final String NAME = "waywardcraft_builds";

	/** One checked-out blueprint waiting to be stamped into the world. */
	public static final class Plan {
		public int id;
		public UUID owner;
		public String name = "";
		/** SHA-1 of the shared file, in lowercase hex — so identical shapes share one copy. */
		public String hash = "";
		public ResourceKey<Level> dimension = Level.OVERWORLD;
		public Placement placement = Placement.ZERO;
		/** Snapshot of the blueprint size, so plans can be listed without loading the file. */
		public int sizeX, sizeY, sizeZ;
		/** Whether builders may break what's already in the way, or only fill in what's missing. */
		public boolean clear = true;
		/** Set once every block stands right and nothing is left to build or clear. */
		public boolean complete;

		public CompoundTag save() {
			CompoundTag t = new CompoundTag();
			t.putInt("id", id);
			t.putUUID("owner", owner);
			t.putString("name", name);
			t.putString("hash", hash);
			t.putString("dim", dimension.location().toString());
			t.put("placement", placement.save());
			t.putIntArray("size", new int[] {sizeX, sizeY, sizeZ});
			t.putBoolean("clear", clear);
			t.putBoolean("complete", complete);
			return t;
		}

		public static Plan load(CompoundTag t) {
			Plan p = new Plan();
			p.id = t.getInt("id");
			p.owner = t.getUUID("owner");
			p.name = t.getString("name");
			p.hash = t.getString("hash");
			ResourceLocation dim = ResourceLocation.tryParse(t.getString("dim"));
			// A dimension id that won't parse falls back to the overworld instead of failing the
			// load.
			p.dimension = dim == null ? Level.OVERWORLD : ResourceKey.create(Registries.DIMENSION, dim);
			p.placement = Placement.load(t.getCompound("placement"));
			int[] s = t.getIntArray("size");
			// A size array of any other length leaves all three sizes at zero.
			if (s.length == 3) {
				p.sizeX = s[0];
				p.sizeY = s[1];
				p.sizeZ = s[2];
			}
			// A missing "clear" key reads as true, matching the field default; getBoolean alone
			// would give false.
			p.clear = !t.contains("clear") || t.getBoolean("clear");
			p.complete = t.getBoolean("complete");
			return p;
		}
	}

	private final Map<Integer, Plan> plans = new LinkedHashMap<>();
	private int nextId = 1;

	public static BuildPlans get(MinecraftServer server) {
		// Always the overworld's storage, whatever dimension each plan targets, so one backlog
		// covers every dimension.
		return server.overworld().getDataStorage().computeIfAbsent(
				new Factory<>(BuildPlans::new, BuildPlans::load, null), NAME);
	}

	private static BuildPlans load(CompoundTag tag, HolderLookup.Provider lookup) {
		BuildPlans b = new BuildPlans();
		// At least 1, so ids start at 1 even when the tag has no "next".
		b.nextId = Math.max(1, tag.getInt("next"));
		for (Tag t : tag.getList("plans", Tag.TAG_COMPOUND)) {
			try {
				Plan p = Plan.load((CompoundTag) t);
				b.plans.put(p.id, p);
				// Raised past every loaded id, so a stale "next" never reissues one in use: plans
				// 3 and 7 with next=5 leave nextId at 8.
				b.nextId = Math.max(b.nextId, p.id + 1);
			} catch (Exception ignored) {} // One bad entry skips a plan, not the whole save.
		}
		return b;
	}

	@Override
	public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
		tag.putInt("next", nextId);
		ListTag l = new ListTag();
		for (Plan p : plans.values())
			l.add(p.save());
		tag.put("plans", l);
		return tag;
	}

	/** Checks a blueprint out into the backlog. */
	public Plan create(UUID owner, String name, String hash, ResourceKey<Level> dim, Placement placement, Blueprint bp, boolean clear) {
		Plan p = new Plan();
		// nextId only grows, so a removed plan's id isn't handed out again.
		p.id = nextId++;
		p.owner = owner;
		// An empty name falls back to the blueprint's own name.
		p.name = name.isEmpty() ? bp.name : name;
		p.hash = hash;
		p.dimension = dim;
		p.placement = placement;
		p.sizeX = bp.sizeX;
		p.sizeY = bp.sizeY;
		p.sizeZ = bp.sizeZ;
		p.clear = clear;
		plans.put(p.id, p);
		setDirty();
		return p;
	}

	@Nullable
	public Plan get(int id) {
		return plans.get(id);
	}

	public void remove(int id) {
		if (plans.remove(id) != null)
			setDirty();
	}

	/** Marks the backlog dirty after a plan was changed in place. */
	public void changed() {
		setDirty();
	}

	/**
	 * Results keep creation order, since the map is insertion-ordered and loading re-adds plans in
	 * saved order.
	 */
	public List<Plan> of(UUID owner) {
		List<Plan> out = new ArrayList<>();
		for (Plan p : plans.values())
			if (owner.equals(p.owner))
				out.add(p);
		return out;
	}

	// --- The blueprint files themselves, shared by content hash --------------

	private static final Map<String, SoftReference<Blueprint>> CACHE = new HashMap<>();

	/**
	 * One file per hash, named "<hash>.bin", under the world's data folder.
	 */
	private static Path folder(MinecraftServer server) {
		return server.getWorldPath(LevelResource.ROOT).resolve("data").resolve("waywardcraft_blueprints");
	}

	/** A lowercase-hex SHA-1, also the file name — checked before it touches the disk. */
	private static boolean validHash(String hash) {
		// Exactly 40 lowercase hex characters, so the name can hold no separators or dots when
		// resolved into the folder.
		return hash.matches("[0-9a-f]{40}");
	}

	/** Whether the server already holds these bytes. */
	public static boolean has(MinecraftServer server, String hash) {
		return validHash(hash) && Files.exists(folder(server).resolve(hash + ".bin"));
	}

	public static void store(MinecraftServer server, String hash, byte[] bytes) throws IOException {
		if (!validHash(hash))
			throw new IOException("Bad hash");
		Path dir = folder(server);
		Files.createDirectories(dir);
		// A file with the same hash is overwritten.
		Files.write(dir.resolve(hash + ".bin"), bytes);
	}

	@Nullable
	public static Blueprint blueprint(MinecraftServer server, String hash) {
		// Soft references let the collector drop parsed blueprints under memory pressure; a
		// cleared entry just means rereading the file.
		SoftReference<Blueprint> ref = CACHE.get(hash);
		Blueprint bp = ref == null ? null : ref.get();
		if (bp != null)
			return bp;
		// has() also checks the hash, so a malformed one returns null before any path is built.
		if (!has(server, hash))
			return null;
		try {
			bp = Blueprint.fromBytes(Files.readAllBytes(folder(server).resolve(hash + ".bin")));
			CACHE.put(hash, new SoftReference<>(bp));
			return bp;
		} catch (IOException e) {
			WaywardCraft.LOG.warn("Couldn't read blueprint {}: {}", hash, e.toString());
			return null;
		}
	}

	/** Remembers a blueprint we already parsed, so the next lookup doesn't read the file. */
	public static void remember(String hash, Blueprint bp) {
		CACHE.put(hash, new SoftReference<>(bp));
	}

}
