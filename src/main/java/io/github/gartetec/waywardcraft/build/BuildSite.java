package io.github.gartetec.waywardcraft.build;

import io.github.gartetec.waywardcraft.construct.Worker;
import io.github.gartetec.waywardcraft.entity.ConstructEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * One blueprint's stamping state inside the world — which blocks still need
 * work, which are taken. Sites are rebuilt from a {@link BuildPlans.Plan} on
 * demand and cached; only the plan is saved, the progress is read from the
 * world itself, so blocks placed or broken by hand count.
 *
 * <p>Clearing comes first; placing then goes out layer by layer, lowest first,
 * with each builder taking its own slab of the current layer.
 */
public final class BuildSite {

	/**
	 * Sites by plan id, shared across every level on the server.
	 */
	private static final Map<Integer, BuildSite> SITES = new HashMap<>();

	private static final int BUDGET = 4096;
	/** How long a claim or a deferral lasts, in ticks. */
	private static final long CLAIM = 600, DEFER = 600;
	/** A builder is on the site while it keeps appearing this recently. */
	private static final long ACTIVE = 1200;

	@Nullable
	public static BuildSite get(MinecraftServer server, int id) {
		BuildSite s = SITES.get(id);
		BuildPlans.Plan plan = BuildPlans.get(server).get(id);
		if (plan == null) {
			SITES.remove(id);
			return null;
		}
		// Only a different Plan instance for this id rebuilds the site; edits made in place keep
		// the cached claims and progress.
		if (s != null && s.plan == plan)
			return s;
		Blueprint bp = BuildPlans.blueprint(server, plan.hash);
		if (bp == null)
			return null; // The blueprint file is gone or unreadable.
		s = new BuildSite(plan, bp);
		SITES.put(id, s);
		return s;
	}

	public static void forget(int id) {
		SITES.remove(id);
	}

	public enum Kind { CLEAR, PLACE } // Break what's in the way, place what's missing.

	public record Task(Kind kind, int index, BlockPos pos, @Nullable BlockState state) {}

	private record Claim(UUID by, long until) {}

	public final BuildPlans.Plan plan;
	public final Blueprint blueprint;

	private final Map<Integer, Claim> claims = new HashMap<>();
	private final Map<Integer, Long> deferred = new HashMap<>();
	/** Recently seen builders. */
	private final Map<UUID, Long> builders = new HashMap<>();
	/** Items that deferred tasks were lacking, with how often. */
	public final Map<Item, Integer> missing = new LinkedHashMap<>();

	private int clearCursor;
	private boolean clearDone, clearFound; // Clearing finished; the current clear pass found work.
	private int layer; // Lowest layer that may still have work.
	private boolean checking; // Set while re-checking the whole build after the top layer.
	private final int[] layerLeft; // Placement work left per layer, updated as layers are scanned.
	public int remaining = -1; // Blocks left to place.

	private BuildSite(BuildPlans.Plan plan, Blueprint blueprint) {
		this.plan = plan;
		this.blueprint = blueprint;
		// The clear scan runs from the highest index down, so upper blocks are broken first.
		clearCursor = blueprint.volume() - 1;
		clearDone = !plan.clear; // Nothing to clear: the queue opens on the first layer.
		layerLeft = new int[blueprint.sizeY]; // Lazily: a cell counts until a visit finds it done.
		int per = blueprint.sizeX * blueprint.sizeZ;
		// Indices run layer by layer, so index / (sizeX*sizeZ) is the layer: with 5x4x5, per is 25
		// and index 60 lies in layer 2.
		for (int i = 0; i < blueprint.volume(); i++)
			if (!blueprint.get(i).isAir())
				layerLeft[i / per]++;
		recount();
	}

	/** Where blueprint-local {@code index} stands in the world. */
	public BlockPos world(int index) {
		return plan.placement.world(blueprint.local(index));
	}

	/** What goes at blueprint-local {@code index}, placed and sanitized. */
	public BlockState wanted(int index) {
		return BuildItems.sanitize(plan.placement.state(blueprint.get(index)));
	}

	public AABB box() {
		return plan.placement.box(blueprint);
	}

	private void recount() {
		int n = 0;
		for (int v : layerLeft)
			n += v;
		remaining = n;
	}

	/** Whether {@code index} is unclaimed, undeferred, and fit for this worker. */
	private boolean free(int index, UUID by, long now) {
		Claim c = claims.get(index);
		// Expired claims and the builder's own claims never block.
		if (c != null && c.until() > now && !c.by().equals(by))
			return false;
		Long d = deferred.get(index);
		return d == null || d <= now;
	}

	/** What's still to be done at {@code index}, if doable right now. */
	@Nullable
	private Kind work(ServerLevel level, int index) {
		BlockState want = blueprint.get(index);
		BlockPos pos = world(index);
		if (!level.isLoaded(pos))
			return null; // Unloaded: not a verdict — a later pass decides.
		BlockState here = level.getBlockState(pos);
		if (want.isAir()) { // Air wanted: clear whatever stands there.
			// Liquids are never cleared, and nothing is cleared when the plan doesn't allow it.
			if (plan.clear && !here.isAir() && !here.liquid() && Worker.breakable(level, pos, here))
				return Kind.CLEAR;
			return null;
		}
		BlockState wanted = wanted(index);
		// Blocks that come with another one, or that need no item, aren't placed on their own.
		if (BuildItems.comesWithAnother(wanted) || BuildItems.need(wanted) == null)
			return null;
		if (BuildItems.matches(here, wanted))
			return null;
		return Kind.PLACE;
	}

	/**
	 * Registers {@code me} on the site and returns the enlisted crew, sorted, so
	 * each worker's share is a stable slab. Seen-ness fades on its own after
	 * {@link #ACTIVE}.
	 */
	private List<UUID> crew(UUID me, long now) {
		builders.put(me, now);
		// Builders unseen for longer than ACTIVE drop out, which shifts everyone's slab.
		builders.values().removeIf(t -> now - t > ACTIVE);
		TreeSet<UUID> sorted = new TreeSet<>(builders.keySet());
		// Sorted by UUID so every builder derives the same order and thus disjoint slabs.
		return new ArrayList<>(sorted);
	}

	/** How many builders are on the site — never less than one. */
	public int crewSize(long now) {
		int n = 0;
		for (long t : builders.values())
			if (now - t <= ACTIVE)
				n++;
		// The floor of one lets callers divide by it.
		return Math.max(1, n);
	}

	/**
	 * Claims up to {@code maxTasks} tasks for {@code c}: clearing first, then
	 * placing layer by layer.
	 *
	 * @param maxItems The most item units one batch may need.
	 */
	public List<Task> claimBatch(ServerLevel level, ConstructEntity c, int maxTasks, int maxItems) {
		long now = level.getGameTime();
		UUID by = c.getUUID();
		List<UUID> crew = crew(by, now); // Refreshes, and orders, the enlisted.
		if (!clearDone) { // Clearing comes before building.
			// Clearing batches are capped at 48 tasks whatever maxTasks is.
			List<Task> out = claimClear(level, c, now, Math.min(maxTasks, 48));
			if (clearDone && out.isEmpty()) {
				/* Clearing just finished with nothing left: fall through to building
				 * rather than coming back empty-handed. */
			} else
				return out;
		}
		return claimLayer(level, c, now, crew, maxTasks, maxItems);
	}

	/** Claims clearing tasks, scanning the volume from the top index down. */
	private List<Task> claimClear(ServerLevel level, ConstructEntity c, long now, int max) {
		List<Task> out = new ArrayList<>();
		UUID by = c.getUUID();
		// At most 16384 cells per call, so a large volume takes several calls per pass.
		for (int i = 0; i < 16384 && out.size() < max; i++) {
			if (clearCursor < 0) { // One pass done: finished, unless it found work or claims are still open.
				// Only a pass that found no clear work, with no live claims, ends clearing;
				// otherwise scanning restarts from the top.
				if (clearFound || claims.values().stream().anyMatch(cl -> cl.until() > now)) {
					clearFound = false;
					clearCursor = blueprint.volume() - 1;
				} else
					clearDone = true;
				return out;
			}
			int idx = clearCursor--;
			if (!blueprint.get(idx).isAir() || work(level, idx) != Kind.CLEAR)
				continue;
			// Set before the free check, so work claimed by others still forces another pass.
			clearFound = true;
			if (!free(idx, by, now))
				continue;
			BlockPos pos = world(idx);
			// Cells this builder may not break are left unclaimed for later passes.
			if (Worker.mayBreak(c, pos)) {
				claims.put(idx, new Claim(by, now + CLAIM));
				out.add(new Task(Kind.CLEAR, idx, pos, null));
			}
		}
		return out;
	}

	/** Places the current layer, falling back to the layer above when nothing here is free. */
	private List<Task> claimLayer(ServerLevel level, ConstructEntity c, long now, List<UUID> crew, int maxTasks, int maxItems) {
		UUID by = c.getUUID();
		int per = blueprint.sizeX * blueprint.sizeZ;
		// Skip finished layers.
		while (layer < blueprint.sizeY) {
			List<Integer> todo = layerWork(level, layer, per);
			// Only scanned layers get a fresh count; layers above keep their initial count, so
			// remaining mixes the two.
			layerLeft[layer] = todo.size();
			recount();
			if (!todo.isEmpty())
				break;
			layer++;
		}
		// Completion needs two arrivals here in a row; any layer with work resets checking, so the
		// last pass must find nothing to place.
		if (layer >= blueprint.sizeY) { // All layers done: once claims settle, check everything once more.
			if (claims.values().stream().anyMatch(cl -> cl.until() > now))
				return List.of(); // Wait for claimed work to finish.
			if (checking) {
				plan.complete = true;
				return List.of();
			}
			checking = true; // One more pass catches changes made in the meantime.
			layer = 0;
			// The check pass clears again too.
			if (plan.clear) {
				clearDone = false;
				clearCursor = blueprint.volume() - 1;
			}
			return List.of();
		}
		checking = false;
		List<Task> out = take(level, c, now, crew, layer, per, maxTasks, maxItems, false);
		// Nothing free on this layer: help with the next one where it's supported.
		if (out.isEmpty() && layer + 1 < blueprint.sizeY)
			out = take(level, c, now, crew, layer + 1, per, maxTasks, maxItems, true);
		return out;
	}

	/** Every place the layer still wants a block. */
	private List<Integer> layerWork(ServerLevel level, int y, int per) {
		List<Integer> out = new ArrayList<>();
		for (int i = y * per; i < per * (y + 1); i++)
			if (!blueprint.get(i).isAir() && work(level, i) == Kind.PLACE)
				out.add(i);
		return out;
	}

	private List<Task> take(ServerLevel level, ConstructEntity c, long now, List<UUID> crew,
			int y, int per, int maxTasks, int maxItems, boolean above) {
		UUID by = c.getUUID();
		List<Integer> free = new ArrayList<>();
		for (int i : layerWork(level, y, per)) {
			if (!free(i, by, now))
				continue;
			if (above) {
				BlockPos below = world(i).below();
				// Only used for the layer above the current one, so y is at least 1 and under is
				// never negative.
				int under = i - per;
				// Skipped while the planned block beneath is missing; cells whose support is air
				// in the plan go ahead.
				if (!blueprint.get(under).isAir() && level.getBlockState(below).canBeReplaced())
					continue; // Its planned support isn't in place yet: wait for the layer below.
			}
			free.add(i);
		}
		if (free.isEmpty())
			return List.of();
		// Each builder works its own slab along the longer side, so the crew
		// spreads out instead of crowding the same spot.
		boolean alongX = blueprint.sizeX >= blueprint.sizeZ;
		int length = alongX ? blueprint.sizeX : blueprint.sizeZ;
		int n = crew.size(), me = Math.max(0, crew.indexOf(by));
		// Integer division splits the long side: length 10 with three builders gives slabs 0-2,
		// 3-5 and 6-9.
		int from = me * length / n, to = (me + 1) * length / n;
		List<Integer> mine = new ArrayList<>();
		for (int i : free) {
			BlockPos l = blueprint.local(i);
			int along = alongX ? l.getX() : l.getZ();
			if (along >= from && along < to)
				mine.add(i);
		}
		BlockPos feet = c.blockPosition();
		if (mine.isEmpty()) { // Nothing in this builder's slab: take the nearest free cells.
			// Fallback takes free cells nearest the builder, capped at maxTasks.
			mine = free;
			mine.sort(Comparator.comparingDouble(i -> world(i).distSqr(feet)));
			// Capped at maxTasks.
			if (mine.size() > maxTasks)
				mine = new ArrayList<>(mine.subList(0, maxTasks));
		}
		// Sweep line by line, alternating direction on each line.
		List<Integer> order = new ArrayList<>(mine);
		// Line by line along the long side; within a line, odd lines run backwards, so line 0 goes
		// 0..4 and line 1 goes 4..0.
		order.sort(Comparator
			.comparingInt((Integer i) -> alongX ? blueprint.local(i).getX() : blueprint.local(i).getZ())
			.thenComparingInt(i -> {
				BlockPos l = blueprint.local(i);
				int line = alongX ? l.getX() : l.getZ();
				int across = alongX ? l.getZ() : l.getX();
				return (line & 1) == 0 ? across : -across;
			}));
		// Start from the end nearer the builder.
		if (world(order.get(order.size() - 1)).distSqr(feet) < world(order.get(0)).distSqr(feet))
			Collections.reverse(order);
		List<Task> out = new ArrayList<>();
		int items = 0;
		for (int i : order) {
			if (out.size() >= maxTasks)
				break;
			BlockState want = wanted(i);
			BuildItems.Need need = BuildItems.need(want);
			// Cells needing no item are skipped and stay unclaimed.
			if (need == null)
				continue;
			// The first task is always taken, even if it alone exceeds maxItems, so an expensive
			// block never empties the batch.
			if (!out.isEmpty() && items + need.count() > maxItems)
				break;
			items += need.count();
			claims.put(i, new Claim(by, now + CLAIM));
			out.add(new Task(Kind.PLACE, i, world(i), want));
		}
		return out;
	}

	public void release(Task t) {
		// Drops the claim whoever holds it.
		claims.remove(t.index());
	}

	/** Extends the task's claim and marks the builder as active. */
	public void renew(ServerLevel level, Task t, ConstructEntity c) {
		claims.put(t.index(), new Claim(c.getUUID(), level.getGameTime() + CLAIM));
		builders.put(c.getUUID(), level.getGameTime());
	}

	/** Parks a task whose materials ran out and records what's lacking. */
	public void defer(ServerLevel level, Task t, Item lacking) {
		claims.remove(t.index());
		deferred.put(t.index(), level.getGameTime() + DEFER);
		missing.merge(lacking, 1, Integer::sum);
		// At most 32 entries; the oldest inserted item goes first, and merging into an existing
		// key doesn't move it.
		if (missing.size() > 32)
			missing.remove(missing.keySet().iterator().next());
	}

	public boolean contains(BlockPos p) {
		// Tests the block's centre, so blocks on the box edge count.
		return box().contains(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5);
	}

	/** What this blueprint wants at {@code world}, or null when outside the blueprint. */
	@Nullable
	public BlockState wantedAt(BlockPos world) {
		BlockPos l = plan.placement.local(world);
		// Any coordinate outside the blueprint's size means the position isn't part of it.
		if (l.getX() < 0 || l.getY() < 0 || l.getZ() < 0
			|| l.getX() >= blueprint.sizeX || l.getY() >= blueprint.sizeY || l.getZ() >= blueprint.sizeZ)
			return null;
		return wanted(blueprint.index(l.getX(), l.getY(), l.getZ()));
	}

	public static List<AABB> boxesIn(ServerLevel level) {
		List<AABB> out = new ArrayList<>();
		for (BuildSite s : SITES.values())
			if (s.plan.dimension == level.dimension() && !s.plan.complete)
				out.add(s.box());
		return out;
	}

}
