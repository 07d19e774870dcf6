package io.github.gartetec.waywardcraft.construct;

import io.github.gartetec.supernaturalcore.energy.EnergyAPI;
import io.github.gartetec.waywardcraft.WaywardCraft;
import io.github.gartetec.waywardcraft.build.BuildItems;
import io.github.gartetec.waywardcraft.build.BuildPlans;
import io.github.gartetec.waywardcraft.build.BuildSite;
import io.github.gartetec.waywardcraft.entity.ConstructEntity;
import io.github.gartetec.waywardcraft.storage.RelayNetworks;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.AttachedStemBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.NetherWartBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * What a Construct does on its own: a queue of {@link Actions actions} it works
 * through, filled in from the job its orders describe. A fault in its work is
 * logged, the plan thrown away, and the Construct put to work again after a moment.
 */
public final class ConstructBrain {
	private final ConstructEntity construct;
	private final Deque<Actions.Action> queue = new ArrayDeque<>();
	private String status = "";
	/** Set when something wants it to sprint; read and cleared by {@link #takeSprint}. */
	private boolean sprint;
	private int idle;
	private int supplyCheck;
	/** The current job's scan through its area; made on first use. */
	@Nullable private Scanner scanner;
	/** The "program" job's place in the steps; negative means it hasn't gone to the start yet. */
	private int programIndex = -1;
	/** Ticks before checking the base again for a tool a job needs. */
	private int toolWait;
	/** The head action the brain last ticked, and the tick it became the head. */
	@Nullable private Actions.Action lastHead;
	private long headSince;
	/** The last tick the Construct got anything done. */
	private long lastProgress;

	public ConstructBrain(ConstructEntity construct) {
		this.construct = construct;
	}

	public String status() {
		return this.status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void wantSprint(boolean sprint) {
		this.sprint = sprint;
	}

	public boolean takeSprint() {
		boolean s = this.sprint;
		this.sprint = false;
		return s;
	}

	public void reset() {
		releaseBatch();
		this.queue.clear();
		this.scanner = null;
		this.programIndex = -1;
		this.idle = 0;
		// Clear any block-breaking crack it left showing.
		construct.level().destroyBlockProgress(construct.getId(), construct.blockPosition(), -1);
	}

	private ConstructOrders orders() {
		return this.construct.orders();
	}

	/** Where finished work goes, and what it stocks itself from: the relay if it links, and its base's storage. */
	public List<Worker.Store> baseStores() {
		List<Worker.Store> out = new ArrayList<>();
		Worker.Store relay = relayStore();
		if (relay != null) out.add(relay);
		ConstructOrders.Area base = orders().area("base");
		if (base != null) out.addAll(Worker.stores((ServerLevel) construct.level(), base, construct.blockPosition()));
		return out;
	}

	/** Its master's relay network as a store, when it has the Ender Link perk. */
	@Nullable
	public Worker.Store relayStore() {
		// Both a master and an Ender Link rank above zero are needed.
		if (construct.master() == null || ConstructSkillTrees.perk(construct, "ender_link") <= 0) return null;
		RelayNetworks.Network n = RelayNetworks.get(((ServerLevel) construct.level()).getServer())
				.ifAny(construct.master());
		return n == null ? null : new Worker.Store(construct.blockPosition(), n.handler(true, true), true);
	}

	/** Unloads into the linked relay network without walking home; true if that made room. */
	private boolean unloadRemotely() {
		Worker.Store relay = relayStore();
		if (relay == null || !orders().deliver) return false;
		Actions.Deposit.putAway(construct, List.of(relay), unloadable());
		// Progress is marked only when the unload freed room.
		boolean room = !Worker.isFull(construct);
		if (room) {
			((ServerLevel) construct.level()).sendParticles(ParticleTypes.PORTAL,
					construct.getX(), construct.getY() + 1.0, construct.getZ(), 12, 0.3, 0.5, 0.3, 0.2);
			progressed();
		}
		return room;
	}

	/** What the Construct is missing before its current orders can be carried out, in plain words; empty when
	 *  it can get on with them. */
	public List<String> needs() {
		List<String> out = new ArrayList<>();
		ConstructOrders o = orders();
		// Only a working Construct with a job gets any needs listed.
		if (o.mode != ConstructOrders.Mode.WORK || o.job == ConstructOrders.Job.NONE) return out;
		ServerLevel level = (ServerLevel) construct.level();
		switch (o.job) {
			case LUMBERJACK, MINER, FARMER, GATHERER -> {
				if (o.area("work") == null) out.add("A work area (Work page)");
			}
			case COURIER -> {
				if (o.area("source") == null) out.add("A fetch area (Work page)");
				if (o.area("dest") == null && o.area("base") == null) out.add("A deliver area or a base (Work page)");
			}
			case BUILDER -> {
				if (BuildSite.get(level.getServer(), o.buildId) == null)
					out.add("A build: choose one in a Schematic Planner, then use the planner on it");
			}
			case PROGRAM -> {
				if (o.program.isEmpty()) out.add("A program (teach it with a Construct Recorder)");
			}
			default -> {}
		}
		if (o.job == ConstructOrders.Job.GATHERER && o.filter.isEmpty())
			out.add("A list of blocks to gather (Lists page)");
		TagKey<Item> tool = jobTool();
		if (tool != null && !hasTool(tool))
			out.add(capital(toolName(tool)) + " (any kind that isn't worn out)");
		int ladders = laddersWanted();
		// The shortfall counts against min(ladders, 16). The message shows the full wanted count
		// minus what it holds.
		if (ladders > 0 && Worker.count(construct, Items.LADDER) < Math.min(ladders, 16))
			out.add((ladders - Worker.count(construct, Items.LADDER)) + " ladders, for its quarry");
		for (ConstructOrders.Supply sup : o.supplies) {
			Item item = Worker.item(sup.item());
			if (item == null) continue;
			int have = Worker.count(construct, item);
			if (have < sup.count())
				out.add((sup.count() - have) + " " + item.getDescription().getString()
						+ " (kept on hand)");
		}
		if (shortItem != null && Worker.count(construct, shortItem) == 0)
			out.add("What it takes to make " + shortItem.getDescription().getString());
		if (o.job == ConstructOrders.Job.FARMER && Worker.count(construct, this::isSeed) == 0)
			out.add("Seeds to plant");
		if (o.job == ConstructOrders.Job.LUMBERJACK
				&& Worker.count(construct, x -> x.is(ItemTags.SAPLINGS)) == 0)
			out.add("Saplings to replant");
		if (o.job == ConstructOrders.Job.MINER
				&& ConstructSkillTrees.perk(construct, "torchbearer") > 0
				&& Worker.count(construct, Items.TORCH) == 0)
			out.add("Torches (Torchbearer)");
		if (o.job == ConstructOrders.Job.FARMER
				&& ConstructSkillTrees.perk(construct, "green_thumb") > 0
				&& Worker.count(construct, Items.BONE_MEAL) == 0)
			out.add("Bone meal (Green Thumb)");
		if (o.job == ConstructOrders.Job.BUILDER) {
			// What its last passes found short, joined with what the site reports missing.
			java.util.Map<Item, Integer> shortfall = new java.util.LinkedHashMap<>(buildLack);
			BuildSite site = BuildSite.get(level.getServer(), o.buildId);
			// Taking the larger of the two figures per item, rather than the sum, avoids counting
			// the same shortfall twice.
			if (site != null) site.missing.forEach((item, n) -> shortfall.merge(item, n, Math::max));
			int shown = 0;
			for (var e : shortfall.entrySet()) {
				// At most eight build items are listed.
				if (shown++ >= 8) break;
				out.add(e.getValue() + " " + e.getKey().getDescription().getString() + " for its build");
			}
		}
		if (Worker.isFull(construct)) {
			if (o.area("base") == null && relayStore() == null)
				out.add("Somewhere to unload: a base (or Ender Link)");
			else if (this.baseFullWait > 0) out.add("Room in its base's containers");
		}
		// The list is cut to 16 entries.
		return out.size() > 16 ? new ArrayList<>(out.subList(0, 16)) : out;
	}

	/** One tick's work: keep the head of the queue ticking, or queue more work. */
	public void tickWork() {
		try {
			// When watch spent the tick getting unstuck, the work tick is skipped.
			if (!watch()) tick();
		} catch (Exception e) {
			WaywardCraft.LOG.error("[construct] {} ({}) failed at \"{}\"; starting its work over",
					construct.getName().getString(), construct.getUUID(), this.status, e);
			// Whatever it was doing is what faulted; try again from nothing, shortly.
			reset();
			rest(40, "Confused; starting over");
		}
	}

	private void tick() {
		if (this.idle > 0) {
			this.idle--;
			return;
		}
		Actions.Action head = this.queue.peek();
		if (head != null) {
			// A fresh head is a new piece of work: reset the clock the stuck check watches.
			if (head != this.lastHead) {
				this.lastHead = head;
				this.headSince = this.construct.level().getGameTime();
			}
			String d = head.describe();
			if (!d.isEmpty()) this.status = capital(d);
			// The head is removed by identity rather than polled, because its own tick can push
			// actions to the front (the ore check after a quarry break calls queueVein, which uses
			// addFirst), and a poll would then drop the wrong action.
			if (head.tick(this.construct)) this.queue.remove(head);
			return;
		}
		plan();
	}

	/** The spots it has stood in over the last minute, a sample every second. A walk that
	 *  isn't going anywhere loops through the same handful of spots. */
	private final BlockPos[] trail = new BlockPos[60];
	private int trailAt, trailCount;
	private long lastTrail;
	private int ladderWait;
	private int gatherTries;
	/** Layers left below the quarry's current depth; how many ladders it wants. */
	private int quarryDepthLeft;
	private int baseFullWait;
	/** A supply it couldn't stock or make on its last trip home. */
	@Nullable private Item shortItem;

	public void progressed() {
		this.lastProgress = this.construct.level().getGameTime();
	}

	/** The tick's look at the work from above: true when it spent its turn on getting unstuck. */
	private boolean watch() {
		long now = this.construct.level().getGameTime();
		// 0 means unset, so the first tick starts the clock instead of reading as ages without
		// progress.
		if (this.lastProgress == 0) this.lastProgress = now;
		String who = this.construct.getName().getString() + " (" + this.construct.getUUID() + ")";
		Actions.Action head = this.queue.peek();
		// One action not done in two minutes, with nothing else getting done for half a
		// minute: throw it out and carry on.
		if (head != null && head == this.lastHead && now - this.headSince > 2400
				&& now - this.lastProgress > 600) {
			WaywardCraft.LOG.warn("[construct] {} gave up on \"{}\" after two minutes",
					who, head.describe());
			this.queue.remove(head);
			this.lastHead = null;
			return true;
		}
		// Nothing at all done for five minutes of work: start the work over.
		if (orders().mode == ConstructOrders.Mode.WORK && orders().job != ConstructOrders.Job.NONE
				&& now - this.lastProgress > 6000
				// Statuses that are waits of their own, not being stuck.
				&& !status.startsWith("The build") && !status.startsWith("No trees")
				&& !status.startsWith("Has dug") && !status.startsWith("Waiting for the crops")
				&& !status.startsWith("Nothing") && !status.startsWith("Has no")) {
			WaywardCraft.LOG.warn("[construct] {} got nothing done in five minutes"
					+ " (\"{}\"); starting its work over", who, this.status);
			reset();
			// Moving the progress clock to now keeps this check from firing again on the next
			// tick.
			this.lastProgress = now;
			return true;
		}
		// One sample every 20 ticks into a 60-slot ring, so a full trail covers the last minute.
		// trailAt wraps with the modulo, and trailCount stops at 60.
		if (now - this.lastTrail >= 20) {
			this.lastTrail = now;
			this.trail[this.trailAt] = this.construct.blockPosition();
			this.trailAt = (this.trailAt + 1) % this.trail.length;
			this.trailCount = Math.min(this.trailCount + 1, this.trail.length);
			BlockPos dest = head == null ? null : head.destination();
			// A task it is trying to reach, stood in the same few blocks for a whole minute,
			// and more than eight blocks away: carry it there instead.
			if (this.trailCount == this.trail.length && dest != null
					&& dest.distSqr(this.construct.blockPosition()) > 64.0 && boxed(5)) {
				WaywardCraft.LOG.warn("[construct] {} went back and forth near {} for a"
						+ " minute trying to reach {} (\"{}\")", who,
						this.construct.blockPosition().toShortString(), dest.toShortString(),
						head.describe());
				// Emptying the trail means a full new minute must pass before another carry can be
				// tried.
				this.trailCount = 0;
				carryTo(dest);
				return true;
			}
		}
		return false;
	}

	/** True when the whole trail fits in a box {@code 2r} blocks across on every axis. */
	private boolean boxed(int r) {
		int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
		for (BlockPos p : this.trail) {
			if (p == null) return false;
			minX = Math.min(minX, p.getX());
			minY = Math.min(minY, p.getY());
			minZ = Math.min(minZ, p.getZ());
			maxX = Math.max(maxX, p.getX());
			maxY = Math.max(maxY, p.getY());
			maxZ = Math.max(maxZ, p.getZ());
		}
		return maxX - minX <= 2 * r && maxY - minY <= 2 * r && maxZ - minZ <= 2 * r;
	}

	/** Energy to carry a Construct a distance: 10 plus a quarter per block, at most 100. */
	private static double carryCost(double dist) {
		// For example, 40 blocks costs 10 + 40 / 4 = 20, and anything from 360 blocks on costs the
		// cap of 100.
		return Math.min(100.0, 10.0 + dist / 4.0);
	}

	/** The fallback when a Construct can't walk where it means to go: carry it there, at the
	 *  master's expense. Without the master or the energy, it starts its work over. */
	private void carryTo(BlockPos dest) {
		ServerLevel level = (ServerLevel) this.construct.level();
		Player master = this.construct.masterPlayer();
		double cost = carryCost(Math.sqrt(dest.distSqr(this.construct.blockPosition())));
		BlockPos spot = Actions.standingNear(level, dest, 3);
		// All three are checked before any energy is spent, so a failed carry costs nothing.
		if (master == null || spot == null || !EnergyAPI.hasEnergy(master, cost)) {
			WaywardCraft.LOG.debug("[construct] {} couldn't be carried (master away or short of"
					+ " energy); starting over", this.construct.getName().getString());
			reset();
			rest(100, "Stuck, and its master isn't here to carry it: trying again");
			return;
		}
		EnergyAPI.tryConsume(master, cost);
		level.sendParticles(ParticleTypes.SOUL, this.construct.getX(), this.construct.getY() + 1.0,
				this.construct.getZ(), 16, 0.3, 0.6, 0.3, 0.02);
		this.construct.teleportTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5);
		this.construct.getNavigation().stop();
		master.displayClientMessage(Component.literal(this.construct.getName().getString()
				+ " was stuck: your power carries it on (" + (int) cost + " energy).")
				.withStyle(ChatFormatting.DARK_AQUA), true);
		WaywardCraft.LOG.debug("[construct] {} carried to {} for {} energy",
				this.construct.getName().getString(), spot.toShortString(), cost);
		progressed();
	}

	private static String capital(String s) {
		return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}

	/** Idles for a while before it has need of doing anything again. */
	private void rest(int ticks, String why) {
		this.idle = ticks;
		this.status = why;
	}

	private void plan() {
		ConstructOrders o = orders();
		// Scaffolding in reach comes first, then a trip home, then the job's own work.
		if (tidyInReach()) return;
		if (needsBase()) {
			baseRun();
			return;
		}
		switch (o.job) {
			case LUMBERJACK -> lumberjack();
			case MINER -> miner();
			case FARMER -> farmer();
			case GATHERER -> gatherer();
			case COURIER -> courier();
			case BUILDER -> builder();
			case PROGRAM -> program();
			// Taken off the job, it still takes down the scaffolding it stood up.
			case NONE -> {
				if (!takeDownTemps(null)) rest(40, "Has no job");
			}
		}
	}

	/** The item tag a job needs in hand to get anything done, or null. */
	@Nullable
	private TagKey<Item> jobTool() {
		return switch (orders().job) {
			case LUMBERJACK -> ItemTags.AXES;
			case MINER -> ItemTags.PICKAXES;
			default -> null;
		};
	}

	/** Whether it carries a usable tool of the kind. */
	private boolean hasTool(TagKey<Item> tool) {
		return Worker.count(construct, s -> s.is(tool) && Worker.usable(s)) > 0;
	}

	/** Ladders worth keeping in its pack: one per layer left in the quarry, for a miner. */
	private int laddersWanted() {
		if (orders().job != ConstructOrders.Job.MINER || this.quarryDepthLeft <= 0) return 0;
		return Math.min(256, this.quarryDepthLeft);
	}

	/** Whether it should go home now: to unload, for a tool, for ladders, or for its kept stock. */
	private boolean needsBase() {
		// A full pack unloads into the relay first, when it links; couriers deliver instead.
		if (orders().job != ConstructOrders.Job.COURIER && Worker.isFull(construct)
				&& orders().deliver) unloadRemotely();
		ConstructOrders.Area base = orders().area("base");
		if (base == null || orders().job == ConstructOrders.Job.COURIER) return false;
		// A full base parks the deliveries for a while.
		if (this.baseFullWait > 0) this.baseFullWait--;
		if (orders().deliver && Worker.isFull(construct) && this.baseFullWait <= 0)
			return true;
		TagKey<Item> tool = jobTool();
		// toolWait is set by restock when no tool could be had; until it runs down, a missing tool
		// doesn't send it home again.
		if (tool != null && !hasTool(tool) && this.toolWait <= 0) return true;
		if (this.ladderWait > 0) this.ladderWait--;
		int ladders = laddersWanted();
		if (ladders > 0 && this.ladderWait <= 0
				&& Worker.count(construct, Items.LADDER) < Math.min(ladders, 16))
			return true;
		// Stock to keep on hand, checked every 200 ticks.
		if (--this.supplyCheck <= 0) {
			this.supplyCheck = 200;
			for (ConstructOrders.Supply s : orders().supplies) {
				Item item = Worker.item(s.item());
				if (item != null && Worker.count(construct, item) < s.count()) return true;
			}
		}
		return false;
	}

	/** Walks home, puts away what it won't use, and restocks from the base's storage. */
	private void baseRun() {
		ConstructOrders.Area base = orders().area("base");
		if (base == null) return;
		this.queue.add(new Actions.GoTo(base.centre(), 3.0, false) {
			@Override
			public String describe() {
				return "going back to its base";
			}
		});
		// Unload first, so the restock below has the pack's room to fill.
		if (orders().deliver) queue.add(new Actions.Deposit(base, unloadable()));
		this.queue.add(Actions.now(x -> restock()));
	}

	/** Everything safe to put away: all but what the job keeps, holding back up to 64 scaffolding. */
	private Predicate<ItemStack> unloadable() {
		// The counter lives in an array so the lambda can change it, and it lasts as long as this
		// one predicate. Stacks are held back until 64 is reached, so the total kept can pass 64
		// by most of a stack: stacks of 40 and 40 are both kept (0, then 40 < 64), and a third is
		// put away.
		int[] scaffold = {0};
		return s -> {
			if (keeps(s)) return false;
			if (Worker.isScaffold(s) && scaffold[0] < 64) {
				scaffold[0] += s.getCount();
				return false;
			}
			return true;
		};
	}

	/** Work things a job keeps on hand rather than putting them away. */
	private boolean keeps(ItemStack s) {
		TagKey<Item> tool = jobTool();
		if (tool != null && s.is(tool)) return Worker.usable(s);
		// A miner keeps its ladders, torches and a usable shovel.
		if (orders().job == ConstructOrders.Job.MINER
				&& (s.is(Items.LADDER) || s.is(Items.TORCH)
						|| s.is(net.minecraft.tags.ItemTags.SHOVELS) && Worker.usable(s))) return true;
		// Kept stock stays aboard.
		for (ConstructOrders.Supply sup : orders().supplies)
			if (Worker.matches(sup.item(), s)) return true;
		return switch (orders().job) {
			case LUMBERJACK -> s.is(ItemTags.SAPLINGS);
			case FARMER -> isSeed(s);
			// A builder keeps its batch's materials and usable pickaxes, axes and shovels.
			case BUILDER -> buildNeeds.contains(s.getItem()) || s.isDamageableItem()
					&& Worker.usable(s) && (s.is(ItemTags.PICKAXES) || s.is(ItemTags.AXES)
							|| s.is(ItemTags.SHOVELS));
			case PROGRAM -> programUses(s);
			default -> false;
		};
	}

	/** True if any program step takes this: as a use on a block, a use, a drop, an interaction, or an
	 *  item put into a container. */
	private boolean programUses(ItemStack s) {
		for (Program.Step step : orders().program.steps()) {
			switch (step.kind()) {
				case USE_ON, USE, DROP, INTERACT -> {
					if (!step.item().isEmpty() && Worker.matches(step.item(), s)) return true;
				}
				case CONTAINER -> {
					for (Program.Transfer t : step.transfers())
						if (t.in() && Worker.matches(t.item(), s)) return true;
				}
				default -> {}
			}
		}
		return false;
	}

	/** What the build was short of on its passes, kept until it holds some. */
	private final java.util.Map<Item, Integer> buildLack = new java.util.LinkedHashMap<>();
	private boolean courierWaited;

	private void restock() {
		if (orders().deliver && Worker.isFull(construct)) {
			// Still full after unloading: the base has no room; don't try again for a minute.
			this.baseFullWait = 1_200;
			this.status = "Its base's storage is full";
			WaywardCraft.LOG.debug("[construct] {}: base storage full",
					construct.getName().getString());
		}
		List<Worker.Store> stores = baseStores();
		this.shortItem = null;
		for (ConstructOrders.Supply s : orders().supplies) {
			Item item = Worker.item(s.item());
			if (item == null) continue;
			// need can be zero or negative when it already holds enough; the store loop then stops
			// at once.
			int need = s.count() - Worker.count(construct, item);
			for (Worker.Store store : stores) {
				if (need <= 0) break;
				ItemStack got = Worker.extract(store.handler(), x -> x.is(item), need, -1);
				need -= got.getCount();
				Worker.giveOrDrop(construct, got);
			}
			// Craft what's still short from the stores' materials.
			for (int i = 0; i < 64 && Worker.count(construct, item) < s.count(); i++)
				if (!ConstructCrafting.craft(construct, item, stores)) break;
			if (Worker.count(construct, item) < s.count()) this.shortItem = item; // short; a lap gathers for it
		}
		int ladders = laddersWanted();
		if (ladders > 0) {
			for (Worker.Store store : stores) {
				int need = ladders - Worker.count(construct, Items.LADDER);
				if (need <= 0) break;
				Worker.giveOrDrop(construct, Worker.extract(store.handler(),
						x -> x.is(Items.LADDER), need, -1));
			}
			// Craft the rest from the stores' materials.
			for (int i = 0; i < 96 && Worker.count(construct, Items.LADDER) < ladders; i++)
				if (!ConstructCrafting.craft(construct, Items.LADDER, stores)) break;
			// The trip home counts as done once it holds min(ladders, 16). Fewer than that holds
			// off the next ladder trip for a minute.
			if (Worker.count(construct, Items.LADDER) < Math.min(ladders, 16)) this.ladderWait = 1_200;
		}
		// A miner takes a usable shovel along too.
		if (orders().job == ConstructOrders.Job.MINER
				&& Worker.count(construct, x -> x.is(net.minecraft.tags.ItemTags.SHOVELS) && Worker.usable(x)) == 0) {
			for (Worker.Store store : stores) {
				ItemStack got = Worker.extract(store.handler(),
						x -> x.is(net.minecraft.tags.ItemTags.SHOVELS) && Worker.usable(x), 1, -1);
				if (!got.isEmpty()) {
					Worker.giveOrDrop(construct, got);
					break;
				}
			}
		}
		TagKey<Item> tool = jobTool();
		if (tool != null && !hasTool(tool) && !ensureTool(tool, stores)) {
			// None to fetch or craft: gather for the cheapest kind it knows how to make.
			Item best = bestCraftable(tool);
			// A gather lap queued here ends the restock early, so the wield below waits for the
			// next trip home.
			if (best != null && gatherFor(best, stores)) return;
			this.toolWait = 600;
			this.status = "Needs " + toolName(tool) + " (none at its base, and nothing to make one from)";
		}
		// Gather for a supply it couldn't stock or make, at most twice in a row.
		if (this.shortItem != null && this.gatherTries < 2
				&& gatherFor(this.shortItem, stores)) return;
		// gatherTries goes back to zero only on a restock that queues no lap, so two laps in a row
		// is the most.
		this.gatherTries = 0;
		// Get the tool in hand.
		if (tool != null) Worker.wield(construct, s -> s.is(tool) && Worker.usable(s));
	}

	/** The least durable tool of the kind that it knows a recipe for: the cheapest to make. */
	@Nullable
	private Item bestCraftable(net.minecraft.tags.TagKey<Item> tool) {
		Item best = null;
		int worst = Integer.MAX_VALUE;
		for (net.minecraft.core.Holder<Item> h : BuiltInRegistries.ITEM.getTagOrEmpty(tool)) {
			Item k = h.value();
			int dmg = new ItemStack(k).getMaxDamage();
			// A max damage of 0 means the item has no durability, so it is passed over.
			if (dmg > 0 && dmg < worst
					&& ConstructCrafting.knowsRecipe((ServerLevel) construct.level(), k)) {
				worst = dmg;
				best = k;
			}
		}
		return best;
	}

	/** A lap for what it came up short of making: breaks up to four of the nearest blocks that
	 *  drop a missing ingredient, within 16 blocks of where it stands or else of its work area,
	 *  then goes home so the restock can craft. At most two tries in a row. */
	private boolean gatherFor(Item item, List<Worker.Store> stores) {
		Ingredient raw = ConstructCrafting.lacking(construct, item, stores);
		// Two laps in a row without success and it stops trying, until a restock with no lap
		// resets the count.
		if (raw == null || this.gatherTries >= 2) return false;
		ServerLevel level = (ServerLevel) this.construct.level();
		List<BlockPos> found = new ArrayList<>();
		java.util.Map<net.minecraft.world.level.block.Block, Boolean> drops = new java.util.HashMap<>();
		BlockPos from = construct.blockPosition();
		ConstructOrders.Area work = orders().area("work");
		List<BlockPos> centres = new ArrayList<>(List.of(from));
		if (work != null) centres.add(work.centre());
		for (BlockPos centre : centres) {
			// The box is 33 by 17 by 33 blocks around each centre, so up to 18,513 positions are
			// looked at per centre.
			for (BlockPos p : BlockPos.betweenClosed(centre.offset(-16, -8, -16),
					centre.offset(16, 8, 16))) {
				BlockState st = level.getBlockState(p);
				if (st.isAir() || !Worker.breakable(level, p, st)) continue;
				// One drop table check per block type rather than per position.
				boolean gives = drops.computeIfAbsent(st.getBlock(), b -> {
					for (ItemStack d : Block.getDrops(st, level, p, null, construct,
							bestTool(st)))
						if (raw.test(d)) return true;
					return false;
				});
				if (gives && Worker.mayBreak(construct, p)) found.add(p.immutable());
			}
			// The work area is searched only when nothing turned up around where it stands.
			if (!found.isEmpty()) break; // found some here; don't look around the next centre
		}
		if (found.isEmpty()) return false;
		found.sort(Comparator.comparingDouble(p -> p.distSqr(from)));
		this.gatherTries++;
		String what = raw.getItems().length > 0
				? raw.getItems()[0].getHoverName().getString() : "materials";
		// These are the four nearest to where it stands, each broken and then picked up.
		for (BlockPos p : found.subList(0, Math.min(4, found.size()))) {
			BlockState st = level.getBlockState(p);
			this.queue.add(named(new Actions.Break(p, false, x -> x.getBlock() == st.getBlock()),
					"fetching " + what + " to make " + item.getDescription().getString()));
			this.queue.add(new Actions.PickUp(p, 2.5));
		}
		baseRun(); // back home, where the restock crafts from what it brought
		return true;
	}

	/** The item in hand or in the pack that breaks this block fastest. */
	private ItemStack bestTool(BlockState st) {
		ItemStack best = construct.getMainHandItem();
		for (int i = 0; i < Worker.pack(construct).getContainerSize(); i++) {
			ItemStack s = Worker.pack(construct).getItem(i);
			if (!s.isEmpty() && s.getDestroySpeed(st) > best.getDestroySpeed(st)) best = s;
		}
		return best;
	}

	/** Gets a working tool into the pack from the stores, or failing that crafts one, trying the
	 *  most durable kind first. */
	private boolean ensureTool(TagKey<Item> tool, List<Worker.Store> stores) {
		for (Worker.Store store : stores) {
			ItemStack got = Worker.extract(store.handler(),
					s -> s.is(tool) && Worker.usable(s), 1, -1);
			if (!got.isEmpty()) {
				Worker.giveOrDrop(construct, got);
				return true;
			}
		}
		List<Item> kinds = new ArrayList<>();
		BuiltInRegistries.ITEM.getTagOrEmpty(tool).forEach(h -> kinds.add(h.value()));
		// Most durable first, so a craftable diamond tool is tried before stone or wood.
		kinds.sort(Comparator.<Item>comparingInt(i -> new ItemStack(i).getMaxDamage()).reversed());
		for (Item k : kinds) if (ConstructCrafting.craft(construct, k, stores)) return true;
		return false;
	}

	private static String toolName(TagKey<Item> tool) {
		return tool == ItemTags.AXES ? "an axe"
				: tool == ItemTags.PICKAXES ? "a pickaxe" : "a tool";
	}

	/** Gets the job's tool in hand. Without a base it tries the relay; a miner with no pickaxe
	 *  waits, other jobs carry on without their tool. */
	private boolean readyTool() {
		TagKey<Item> tool = jobTool();
		if (tool == null) return true;
		// toolWait is counted down here as well as in needsBase, so it runs out while it works
		// without a tool.
		if (this.toolWait > 0) this.toolWait--;
		if (Worker.wield(construct, s -> s.is(tool) && Worker.usable(s))) return true;
		ConstructOrders.Area base = orders().area("base");
		if (base == null
				&& ensureTool(tool, relayStore() == null ? List.of() : List.of(relayStore()))) {
			Worker.wield(construct, s -> s.is(tool) && Worker.usable(s));
			return true;
		}
		// Only a miner stops for want of its tool; a lumberjack without an axe still fells by
		// hand.
		if (tool != ItemTags.PICKAXES) return true;
		rest(20, "Needs " + toolName(tool)
				+ (base == null ? " (and has no base to get one from)" : ""));
		return false;
	}

	@Nullable
	private ConstructOrders.Area workArea() {
		ConstructOrders.Area area = orders().area("work");
		if (area == null) rest(60, "Needs a work area");
		return area;
	}

	/** The scanner for an area, started afresh when the area changes. */
	private Scanner scanner(ConstructOrders.Area area, boolean topDown) {
		// Equality on the area decides reuse. The miner passes an area already stretched to the
		// world's floor, so the stretched one is what gets compared.
		if (this.scanner == null || !this.scanner.area.equals(area)) this.scanner = new Scanner(area, topDown);
		return this.scanner;
	}

	/** Where a survey job has gotten to: it goes through its area a layer at a time (top down,
	 *  for a quarry), a budget of positions per call, so no tick scans the whole area. */
	static final class Scanner {
		final ConstructOrders.Area area;
		private final boolean topDown;
		private int x, y, z;
		boolean done;
		private final List<BlockPos> found = new ArrayList<>();

		Scanner(ConstructOrders.Area area, boolean topDown) {
			this.area = area;
			this.topDown = topDown;
			restart();
		}

		/** Layers still to scan, counting the current one. */
		int depthLeft() {
			// For example, a top-down scan of an area from y 0 to 10, now at y 7, has 7 - 0 + 1 =
			// 8 layers left.
			return done ? 0 : topDown ? y - area.min().getY() + 1 : area.max().getY() - y + 1;
		}

		/** Steps the scan back so its next look starts at {@code p}. */
		private void backTo(BlockPos p) {
			this.x = p.getX();
			this.y = p.getY();
			this.z = p.getZ();
			this.done = false;
		}

		void restart() {
			this.x = this.area.min().getX();
			this.z = this.area.min().getZ();
			this.y = this.topDown ? this.area.max().getY() : this.area.min().getY();
			this.done = false;
			this.found.clear();
		}

		/** Steps to the next position, or false past the last layer. */
		private boolean advance() {
			// x steps fastest, then z, then the layer, so each layer is finished before the next
			// is started.
			if (++this.x > this.area.max().getX()) {
				this.x = this.area.min().getX();
				if (++this.z > this.area.max().getZ()) {
					this.z = this.area.min().getZ();
					this.y += this.topDown ? -1 : 1;
					if (this.topDown ? this.y < this.area.min().getY()
							: this.y > this.area.max().getY()) {
						this.done = true;
						return false;
					}
				}
			}
			return true;
		}

		/** The next block in the scan matching the test, looking at most at {@code budget} positions.
		 *  Positions in unloaded chunks are stepped over. */
		@Nullable
		BlockPos next(ServerLevel level, Predicate<BlockState> match, int budget) {
			net.minecraft.core.BlockPos.MutableBlockPos m = new net.minecraft.core.BlockPos.MutableBlockPos();
			for (int i = 0; i < budget && !this.done; i++) {
				m.set(this.x, this.y, this.z);
				boolean loaded = level.isLoaded(m), hit = loaded && match.test(level.getBlockState(m));
				BlockPos at = hit ? m.immutable() : null;
				// The scan advances before returning a hit, so the next call won't find the same
				// position again.
				advance();
				if (at != null) return at;
			}
			return null;
		}

		/** The nearest matching block among those gathered across calls, so each call stays cheap. */
		@Nullable
		BlockPos nearest(ServerLevel level, BlockPos from, Predicate<BlockState> match, int budget) {
			return nearest(level, from, match, budget, null);
		}

		/** The nearest matching block that also passes {@code test} (say, a ripe crop). */
		@Nullable
		BlockPos nearest(ServerLevel level, BlockPos from, Predicate<BlockState> match, int budget,
				@Nullable Test test) {
			net.minecraft.core.BlockPos.MutableBlockPos m = new net.minecraft.core.BlockPos.MutableBlockPos();
			// Stopping at 512 found positions bounds the list each call has to prune and search.
			for (int i = 0; i < budget && !this.done && this.found.size() < 512; i++) {
				m.set(this.x, this.y, this.z);
				if (level.isLoaded(m)) {
					BlockState st = level.getBlockState(m);
					if (match.test(st) && (test == null || test.test(level, m, st)))
						this.found.add(m.immutable());
				}
				advance();
			}
			// Drop what changed since it was found.
			this.found.removeIf(pos -> {
				BlockState state = level.getBlockState(pos);
				return !match.test(state) || test != null && !test.test(level, pos, state);
			});
			if (this.found.isEmpty()) return null;
			BlockPos best = this.found.get(0);
			for (BlockPos p : this.found)
				if (p.distSqr(from) < best.distSqr(from)) best = p;
			// The block handed out leaves the list, so each is given once per pass through the
			// area.
			this.found.remove(best);
			return best;
		}
	}

	/** A check on a block in place, beyond its state alone. */
	public interface Test {
		boolean test(ServerLevel level, BlockPos pos, BlockState state);
	}

	private void lumberjack() {
		ConstructOrders.Area area = workArea();
		if (area == null || !readyTool()) return;
		ServerLevel level = (ServerLevel) this.construct.level();
		Scanner s = scanner(area, false);
		BlockPos log = s.nearest(level, this.construct.blockPosition(),
				state -> state.is(net.minecraft.tags.BlockTags.LOGS), 4096);
		if (log == null) {
			if (s.done) {
				s.restart();
				if (takeDownTemps(null)) return;
				rest(100, "No trees left to fell");
			}
			return;
		}
		// At most 256 logs, and the search runs within 3 blocks of the area sideways and up to 24
		// above its top.
		Set<BlockPos> tree = flood(level, log,
				state -> state.is(net.minecraft.tags.BlockTags.LOGS), 256, area);
		int bottom = tree.stream().mapToInt(net.minecraft.core.Vec3i::getY)
				.min().orElse(log.getY());
		// Several trunks can share a floor (the big 2x2 kinds): a sapling for each.
		List<BlockPos> base = tree.stream().filter(p -> p.getY() == bottom).toList();
		String woodName = BuiltInRegistries.BLOCK.getKey(level.getBlockState(log).getBlock()).getPath();
		List<BlockPos> logs = new ArrayList<>(tree);
		logs.sort(Comparator.comparingInt(net.minecraft.core.Vec3i::getY)); // bottom up
		// Logs are queued bottom up.
		for (BlockPos p : logs) this.queue.add(named(new Actions.Break(p, p.getY() > bottom + 1,
						x -> x.is(net.minecraft.tags.BlockTags.LOGS)), "felling a tree at "
				+ base.get(0).toShortString()));
		// Natural leaves and beehives around the logs, at most 96.
		List<BlockPos> leaves = new ArrayList<>();
		for (BlockPos p : logs)
			for (BlockPos q : BlockPos.betweenClosed(p.offset(-3, -1, -3), p.offset(3, 3, 3))) {
				if (leaves.size() >= 96) break;
				net.minecraft.world.level.block.state.BlockState st = level.getBlockState(q);
				boolean leaf = st.getBlock() instanceof LeavesBlock
						&& !st.getValue(LeavesBlock.PERSISTENT);
				if (!(leaf || st.is(net.minecraft.tags.BlockTags.BEEHIVES))
						|| leaves.contains(q)) continue;
				leaves.add(q.immutable());
			}
		// Persistent (player-placed) leaves are left alone.
		for (BlockPos q : leaves) this.queue.add(named(new Actions.Break(q, true, x -> x.getBlock() instanceof LeavesBlock
						|| x.is(net.minecraft.tags.BlockTags.BEEHIVES)), "clearing leaves"));
		// 30 ticks is a second and a half.
		this.queue.add(new Actions.Wait(30)); // let the drops settle before the pickup walk
		this.queue.add(new Actions.PickUp(base.get(0), 6.0));
		for (BlockPos p : base) this.queue.add(new Actions.UseOn(p.below(), Direction.UP,
				new net.minecraft.world.phys.Vec3(0.5, 1.0, 0.5), sapling(woodName)) {
			@Override
			public boolean tick(ConstructEntity construct) {
				// Only plants where the trunk's spot is clear and there's dirt under it.
				ServerLevel l = (ServerLevel) construct.level();
				// A block already in the trunk's spot, or no dirt under it, ends the action
				// without planting.
				if (!l.getBlockState(p).isAir() || !l.getBlockState(p.below()).is(net.minecraft.tags.BlockTags.DIRT))
					return true;
				return super.tick(construct);
			}

			@Override
			public String describe() {
				return "replanting";
			}
		});
	}

	/** Saplings of the log's wood; any sapling when it carries none of that wood. */
	private java.util.function.Predicate<net.minecraft.world.item.ItemStack>
			sapling(String woodName) {
		// For example, "stripped_dark_oak_log" becomes "dark_oak", which matches
		// "dark_oak_sapling" and not "oak_sapling".
		String kind = woodName.replace("stripped_", "").replace("_log", "")
				.replace("_wood", "").replace("_stem", "");
		return s -> {
			if (!s.is(net.minecraft.tags.ItemTags.SAPLINGS)) return false;
			boolean same = net.minecraft.core.registries.BuiltInRegistries.ITEM
					.getKey(s.getItem()).getPath().startsWith(kind);
			// A sapling of another wood passes only when it carries none of this wood at all.
			return same || Worker.count(construct, x -> x.is(net.minecraft.tags.ItemTags.SAPLINGS)
					&& net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(x.getItem())
					.getPath().startsWith(kind)) == 0;
		};
	}

	/** What a quarry digs: anything solid a pickaxe or shovel mines, bar bedrock. */
	private static final java.util.function.Predicate<net.minecraft.world.level.block.state.BlockState>
			STONE = s -> !s.isAir() && !s.liquid()
					&& !s.is(net.minecraft.world.level.block.Blocks.BEDROCK)
					&& (s.is(net.minecraft.tags.BlockTags.MINEABLE_WITH_PICKAXE)
							|| s.is(net.minecraft.tags.BlockTags.MINEABLE_WITH_SHOVEL));

	private void miner() {
		ConstructOrders.Area marked = workArea();
		if (marked == null || !readyTool()) return;
		ServerLevel level = (ServerLevel) this.construct.level();
		// The quarry goes down to the bottom of the world, whatever depth the area was marked at.
		ConstructOrders.Area area = new ConstructOrders.Area(new BlockPos(marked.min().getX(),
				level.getMinBuildHeight(), marked.min().getZ()), marked.max());
		Scanner s = scanner(area, true); // quarry from the top down
		BlockPos next;
		// Skip block entities, unbreakable blocks, and blocks it may not break.
		while ((next = s.next(level, STONE, 4096)) != null && (level.getBlockEntity(next) != null
				|| !Worker.breakable(level, next, level.getBlockState(next)) || !Worker.mayBreak(construct, next)))
			;
		// This is read by laddersWanted, so the ladder count follows the quarry's remaining depth.
		this.quarryDepthLeft = s.depthLeft();
		// Ore in reach comes first: dig out its vein.
		BlockPos ore = oreInReach(level, area);
		if (ore != null) {
			queueVein(level, ore, area);
			return;
		}
		if (next == null) {
			// Dug out: take down scaffolding, rest, and carry home what it doesn't keep.
			if (s.done) {
				if (takeDownTemps(null)) return;
				rest(200, "Has dug out its whole area");
				// This goes home only when it holds something it wouldn't keep.
				if (orders().area("base") != null && orders().deliver
						&& Worker.count(construct, x -> !keeps(x)) > 0) baseRun();
				s.restart();
			}
			return;
		}
		// Take a short row of blocks on the same layer rather than one at a time.
		List<BlockPos> row = new ArrayList<>(List.of(next));
		// Up to 16 more blocks, each from a short 512-position look. A block on another layer ends
		// the row and is left for the next plan; block entities and blocks it may not break are skipped.
		for (int i = 0; i < 16; i++) {
			BlockPos more = s.next(level, STONE, 512);
			if (more == null) break;
			if (more.getY() != next.getY()) {
				s.backTo(more);
				break;
			}
			// A chest or spawner inside the area is not the quarry's to tear out either.
			if (level.getBlockEntity(more) != null
					|| !Worker.mayBreak(construct, more)) continue;
			row.add(more);
		}
		// The rung is the area's min-x, min-z corner on the current layer. placeLadder hangs the
		// ladder on the block to the west of it.
		BlockPos rung = new BlockPos(area.min().getX(), next.getY(),
				area.min().getZ());
		for (BlockPos p : row) {
			net.minecraft.world.level.block.state.BlockState st = level.getBlockState(p);
			this.queue.add(named(new Actions.Break(p, false, x -> x.getBlock() == st.getBlock()),
					"quarrying at " + p.toShortString()));
			// Then the vein of any ore the broken block lay against.
			this.queue.add(x -> {
				for (Direction d : Direction.values()) {
					BlockPos n = p.relative(d);
					// Ore counts only within 3 blocks of the area, the same bounds queueVein keeps
					// to.
					if (isOre(level.getBlockState(n)) && area.box().inflate(3.0).contains(Vec3.atCenterOf(n))) {
						queueVein(level, n, area);
						break;
					}
				}
				return true;
			});
			// A ladder in the area's corner column, once that block is dug.
			if (p.equals(rung)) this.queue.add(x -> {
				placeLadder(rung);
				return true;
			});
		}
		// Torchbearer: light where it stands once the row is done.
		if (ConstructSkillTrees.perk(this.construct, "torchbearer") > 0)
			this.queue.add(x -> {
				placeTorch();
				return true;
			});
	}

	/** Any block tagged as ore. */
	private static boolean isOre(BlockState st) {
		return st.is(net.neoforged.neoforge.common.Tags.Blocks.ORES);
	}

	/** The nearest ore in and around the work area that it can reach and may break. */
	@Nullable
	private BlockPos oreInReach(ServerLevel level, ConstructOrders.Area area) {
		BlockPos feet = this.construct.blockPosition();
		int r = (int) Math.ceil(Worker.reach(construct));
		// The box is widened 2 blocks sideways only. Height stays the area's, which reaches down
		// to the world's floor.
		AABB box = area.box().inflate(2.0, 0.0, 2.0);
		BlockPos best = null;
		double bestD = Double.MAX_VALUE;
		// This cube around its feet runs one block higher above than below.
		for (BlockPos p : BlockPos.betweenClosed(feet.offset(-r, -r, -r), feet.offset(r, r + 1, r))) {
			if (!box.contains(Vec3.atCenterOf(p))) continue;
			if (isOre(level.getBlockState(p)) && Worker.inReach(construct, p) && Worker.mayBreak(construct, p)) {
				double d = p.distSqr(feet);
				if (d < bestD) {
					bestD = d;
					best = p.immutable();
				}
			}
		}
		return best;
	}

	/** Queues the block and the ore touching it (up to 48 blocks), ahead of everything else,
	 *  nearest first. */
	private void queueVein(ServerLevel level, BlockPos from, ConstructOrders.Area area) {
		Set<BlockPos> vein = new java.util.LinkedHashSet<>();
		Deque<BlockPos> todo = new java.util.ArrayDeque<>(List.of(from.immutable()));
		AABB box = area.box().inflate(3.0);
		// Breadth first from the start, at most 48 blocks. Neighbours are the six faces, within 3
		// blocks of the area.
		while (!todo.isEmpty() && vein.size() < 48) {
			BlockPos p = todo.poll();
			if (!vein.add(p)) continue;
			for (Direction d : Direction.values()) {
				BlockPos n = p.relative(d);
				if (!vein.contains(n) && box.contains(Vec3.atCenterOf(n)) && isOre(level.getBlockState(n)))
					todo.add(n.immutable());
			}
		}
		// Farthest first, each pushed to the front: the nearest ends up first in the queue.
		List<BlockPos> order = new ArrayList<>(vein);
		BlockPos feet = this.construct.blockPosition();
		order.sort(java.util.Comparator.comparingDouble(p -> -p.distSqr(feet)));
		// Sorted farthest first and each pushed to the front, so the nearest ore ends up at the
		// head, in front of everything already queued.
		for (BlockPos p : order) {
			if (!Worker.mayBreak(construct, p)) continue;
			this.queue.addFirst(named(
					new Actions.Break(p, false, x -> isOre(x)), "mining ore at " + p.toShortString()));
		}
	}

	/** Sets a ladder in the rung's spot against the block to its west. Needs a free spot and a
	 *  sturdy wall; quietly skipped otherwise. */
	private void placeLadder(BlockPos rung) {
		ServerLevel level = (ServerLevel) this.construct.level();
		BlockPos wall = rung.west();
		// The rung has to be replaceable and the wall's east face sturdy; otherwise it places
		// nothing.
		if (!level.getBlockState(rung).canBeReplaced()
				|| !level.getBlockState(wall).isFaceSturdy(level, wall, Direction.EAST)) return;
		if (Worker.inReach(this.construct, wall) && Worker.wield(this.construct, x -> x.is(Items.LADDER))) {
			this.construct.swing(InteractionHand.MAIN_HAND);
			// The hit vector (1.0, 0.5, 0.5) is the middle of the wall's east face.
			Worker.useOn(this.construct, wall, Direction.EAST, new net.minecraft.world.phys.Vec3(1.0, 0.5, 0.5));
		}
	}

	/** Sets a torch at its feet when it's dark there and the floor below is sturdy. */
	private void placeTorch() {
		ServerLevel level = (ServerLevel) this.construct.level();
		BlockPos feet = this.construct.blockPosition();
		// It lights only where the raw light is under 8 and its feet stand in air.
		if (level.getMaxLocalRawBrightness(feet) >= 8 || !level.getBlockState(feet).isAir()) return;
		if (!level.getBlockState(feet.below()).isFaceSturdy(level, feet.below(), Direction.UP)) return;
		if (Worker.wield(this.construct, x -> x.is(Items.TORCH)))
			Worker.useOn(this.construct, feet.below(), Direction.UP, new net.minecraft.world.phys.Vec3(0.5, 1.0, 0.5));
	}

	/** What a builder's batch needs, kept rather than put away. */
	private Set<Item> buildNeeds = Set.of();
	/** Positions of the Construct's own temporary scaffolding, as placed. */
	private final Set<BlockPos> temps = new java.util.LinkedHashSet<>();
	/** Attempts at taking down each temp; after two it is forgotten. */
	private final java.util.Map<BlockPos, Integer> tempTries = new java.util.HashMap<>();

	/** Remembers one of the Construct's own scaffolding placements, for {@link #takeDownTemps}. */
	public void noteTemp(BlockPos p) {
		// Past 1024 temps, new placements are not remembered, so they are never taken down.
		if (this.temps.size() < 1024) this.temps.add(p.immutable());
	}

	/** True for scaffolding it placed itself. */
	public boolean isTemp(BlockPos p) {
		return this.temps.contains(p);
	}

	public long[] saveTemps() {
		return this.temps.stream().mapToLong(BlockPos::asLong).toArray();
	}

	public void loadTemps(long[] packed) {
		this.temps.clear();
		for (long l : packed) this.temps.add(BlockPos.of(l));
	}

	/** Whether a temp spot still holds a scaffolding block. */
	private boolean stillTemp(ServerLevel level, BlockPos p) {
		BlockState here = level.getBlockState(p);
		return !here.isAir() && Worker.isScaffold(new ItemStack(here.getBlock().asItem()));
	}

	/** True when the block under a temp is open: the scaffold bridges a gap. */
	private static boolean bridging(ServerLevel level, BlockPos p) {
		return level.getBlockState(p.below()).canBeReplaced();
	}

	/** Takes down scaffolding that's already within reach, top first, before the next task.
	 *  Temps inside a build's box, and those in its own column below its feet, are left. */
	private boolean tidyInReach() {
		if (this.temps.isEmpty()) return false;
		ServerLevel level = (ServerLevel) this.construct.level();
		BlockPos feet = this.construct.blockPosition();
		List<net.minecraft.world.phys.AABB> builds = BuildSite.boxesIn(level);
		int n = 0;
		List<BlockPos> order = new ArrayList<>(this.temps);
		// Highest first, so a temp isn't removed from under one still standing above it.
		order.sort(Comparator.comparingInt(p -> -p.getY()));
		for (BlockPos p : order) {
			if (!stillTemp(level, p)) {
				this.temps.remove(p);
				continue;
			}
			if (!Worker.inReach(this.construct, p)) continue;
			// Not what it stands on.
			if (p.getX() == feet.getX() && p.getZ() == feet.getZ() && p.getY() < feet.getY())
				continue;
			boolean inBuild = false;
			for (net.minecraft.world.phys.AABB b : builds)
				if (b.contains(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5)) inBuild = true;
			if (inBuild) continue;
			this.temps.remove(p);
			queue.add(named(new Actions.Break(p, false, null, bridging(level, p)),
					"taking down its scaffolding"));
			n++;
		}
		return n > 0;
	}

	/** What a builder stocks itself from: its base stores and the storage in its source area. */
	private List<Worker.Store> buildStores() {
		List<Worker.Store> out = new ArrayList<>(baseStores());
		ConstructOrders.Area src = orders().area("source");
		if (src != null)
			out.addAll(Worker.stores((ServerLevel) construct.level(), src, construct.blockPosition()));
		return out;
	}

	/** The build tasks it has claimed and is working on. */
	private final List<BuildSite.Task> batch = new ArrayList<>();
	private int batchBuild;
	/** Whether this batch's shopping trip has been planned. */
	private boolean batchShopped;
	private long lastDump;

	private void releaseBatch() {
		if (this.batch.isEmpty()) return;
		BuildSite site = construct.level() instanceof ServerLevel l
				? BuildSite.get(l.getServer(), this.batchBuild) : null;
		if (site != null) for (BuildSite.Task t : this.batch) site.release(t);
		this.batch.clear();
		this.batchShopped = false;
	}

	/** Blocks placed at once: one plus its Multi Place rank. */
	private int hands() {
		return 1 + (int) ConstructSkillTrees.perk(construct, "multi_place");
	}

	private void builder() {
		ServerLevel level = (ServerLevel) construct.level();
		BuildSite site = BuildSite.get(level.getServer(), orders().buildId);
		if (site == null) {
			releaseBatch();
			rest(100, "Has no build: choose one in a Schematic Planner and use the planner on it");
			return;
		}
		// A different build than the batch's: the old claims go back.
		if (this.batchBuild != orders().buildId) releaseBatch();
		this.batchBuild = orders().buildId;
		String name = "\"" + site.plan.name + "\"";
		if (site.plan.dimension != level.dimension()) {
			rest(100, "Its build " + name + " is in another world");
			return;
		}
		if (site.plan.complete) {
			releaseBatch();
			this.buildNeeds = Set.of();
			// Finished: its scaffolding comes down, then it puts away what it won't use.
			if (takeDownTemps(site)) return;
			if (dumpUnneeded(level, true)) return;
			rest(200, "The build " + name + " is finished");
			return;
		}
		if (this.batch.isEmpty()) {
			if (freeSlots() < 4) {
				// Nearly full: put away what it won't use before claiming more.
				this.buildNeeds = Set.of();
				if (dumpUnneeded(level, true)) return;
			}
			// Claim at most what one carry can hold.
			this.batch.addAll(site.claimBatch(level, this.construct, 256, carryRoom()));
			this.batchShopped = false;
		}
		if (this.batch.isEmpty()) {
			if (site.plan.complete) BuildPlans.get(level.getServer()).changed();
			rest(10, "Building " + name + ": looking for what's left");
			return;
		}
		// Keep its claims on the batch.
		for (BuildSite.Task t : this.batch) site.renew(level, t, construct);
		// Clearing ground comes first, from the top down.
		if (this.batch.get(0).kind() == BuildSite.Kind.CLEAR) {
			List<BuildSite.Task> run = new ArrayList<>(this.batch);
			run.sort(Comparator.comparingInt((BuildSite.Task t1) -> -t1.pos().getY()));
			for (BuildSite.Task t : run) this.queue.add(named(new Actions.Break(t.pos(), false, null),
					"clearing the ground for " + name));
			this.queue.add(x -> {
				releaseBatch();
				return true;
			});
			return;
		}
		// What the batch needs, by item.
		Map<Item, Integer> wants = new LinkedHashMap<>();
		for (BuildSite.Task t : this.batch) {
			BuildItems.Need need = BuildItems.need(t.state());
			if (need != null) wants.merge(need.item(), need.count(), Integer::sum);
		}
		this.buildNeeds = Set.copyOf(wants.keySet());
		Map<Item, Integer> lack = lacking(wants);
		// Once per batch: put away what it won't use, and go fetch what's short.
		if (!this.batchShopped) {
			this.batchShopped = true;
			boolean trip = dumpUnneeded(level, true);
			if (!lack.isEmpty() && shopFor(site, level, lack)) trip = true;
			if (trip) return;
		}
		if (!lack.isEmpty()) {
			// Craft what's still short from the stores' materials.
			List<Worker.Store> stores = buildStores();
			for (Item item : lack.keySet())
				for (int i = 0; i < 32 && Worker.count(construct, x -> BuildItems.plain(x, item))
						< wants.get(item); i++)
					if (!ConstructCrafting.craft(construct, item, stores)) break;
			lack = lacking(wants);
			// Still short: gather for the first missing item.
			if (!lack.isEmpty() && this.gatherTries < 2) {
				Item first = lack.keySet().iterator().next();
				if (gatherFor(first, stores)) {
					// Clearing the flag lets the next plan shop again after the lap brings
					// materials home.
					this.batchShopped = false; // shop again once it's back
					return;
				}
			}
			this.gatherTries = 0;
		}
		// Place what it has enough for; the rest is deferred on the site.
		Map<Item, Integer> have = new HashMap<>();
		List<Actions.Place> places = new ArrayList<>();
		List<BuildSite.Task> todo = new ArrayList<>();
		for (BuildSite.Task t : this.batch) {
			BuildItems.Need need = BuildItems.need(t.state());
			if (need == null) {
				// A task with no item need is handed back to the site, not kept in the batch.
				site.release(t);
				continue;
			}
			// The have map tracks what is left after earlier tasks in this batch, so two tasks
			// can't both count the same stock. Holding 5 stone with three tasks needing 2 each:
			// the first two are placed (5, then 3, then 1 left) and the third is deferred.
			int got = have.computeIfAbsent(need.item(),
					it -> Worker.count(construct, x -> BuildItems.plain(x, it)));
			if (got < need.count()) {
				site.defer(level, t, need.item());
				// This sums across passes and is pruned further down once it holds any of the
				// item. needs() shows it merged with the site's missing list.
				this.buildLack.merge(need.item(), need.count(), Integer::sum);
				continue;
			}
			have.put(need.item(), got - need.count());
			BlockState here = level.getBlockState(t.pos());
			// Something else in the way: break it first.
			if (!here.isAir() && !here.canBeReplaced()
					&& !BuildItems.matches(here, t.state()))
				this.queue.add(named(new Actions.Break(t.pos(), false, null), "making room for " + name));
			places.add(new Actions.Place(t.pos(), t.state(), need));
			todo.add(t);
		}
		this.batch.clear();
		this.batch.addAll(todo);
		if (places.isEmpty()) {
			this.status = "Short of things for " + name;
			releaseBatch();
			return;
		}
		this.buildLack.keySet()
				.removeIf(k -> Worker.count(construct, x -> BuildItems.plain(x, k)) > 0);
		this.queue.add(new Actions.PlaceMany(places, hands(), "building " + name));
		this.queue.add(x -> {
			releaseBatch();
			return true;
		});
	}

	private int freeSlots() {
		ConstructPack pack = Worker.pack(construct);
		int n = 0;
		for (int i = 0; i < pack.getContainerSize(); i++) if (pack.getItem(i).isEmpty()) n++;
		return n;
	}

	/** How much one carry can hold: a stack for each pack slot but three, times the pack's
	 *  multiplier; at least a stack. */
	private int carryRoom() {
		ConstructPack pack = Worker.pack(construct);
		// For example, 27 slots at multiplier 1 gives 24 × 64 = 1536. A pack of three slots or
		// fewer still gets 64.
		return Math.max(64, (pack.getContainerSize() - 3) * 64 * pack.multiplier());
	}

	/** How many of each wanted item it is short, counting only plain stacks. */
	private Map<Item, Integer> lacking(Map<Item, Integer> wants) {
		Map<Item, Integer> lack = new LinkedHashMap<>();
		wants.forEach((item, n) -> {
			int have = Worker.count(construct, s -> BuildItems.plain(s, item));
			if (have < n) lack.put(item, n - have);
		});
		return lack;
	}

	/** Puts away what the job won't use: straight into the relay when it links, or else a trip to
	 *  the base's (or source area's) storage. True when a trip was queued. Unless {@code now}, at
	 *  most once a minute. */
	private boolean dumpUnneeded(ServerLevel level, boolean now) {
		if (!now && level.getGameTime() - this.lastDump < 1200) return false;
		java.util.function.Predicate<ItemStack> spare = unloadable();
		// The item in hand is excluded by identity, so the held tool never counts as spare.
		if (Worker.count(this.construct, s -> !s.isEmpty() && s != this.construct.getMainHandItem()
				&& spare.test(s)) == 0) return false;
		this.lastDump = level.getGameTime();
		Worker.Store relay = relayStore();
		// Going through the relay needs no walk, so it reports that no trip was queued.
		if (relay != null) {
			Actions.Deposit.putAway(construct, List.of(relay), unloadable());
			return false;
		}
		ConstructOrders.Area to = orders().area("base");
		if (to == null) to = orders().area("source");
		if (to != null && !Worker.stores(level, to, construct.blockPosition()).isEmpty()) {
			queue.add(named(new Actions.Deposit(to, unloadable()), "putting back what it won't use"));
			return true;
		}
		return false;
	}

	/** Plans a trip to up to four stores that hold what the build is short of, taking a share of
	 *  the stock split across the site's crew. True when a trip was queued. */
	private boolean shopFor(BuildSite site, ServerLevel level, Map<Item, Integer> lack) {
		List<Worker.Store> stores = buildStores();
		// How much of what's lacking the stores hold, in plain stacks.
		Map<Item, Integer> avail = new HashMap<>();
		for (Worker.Store store : stores)
			for (int i = 0; i < store.handler().getSlots(); i++) {
				ItemStack in = store.handler().getStackInSlot(i);
				// Only stacks with no component changes count, matching the plain stacks the count
				// uses.
				if (lack.containsKey(in.getItem()) && in.getComponentsPatch().isEmpty())
					avail.merge(in.getItem(), in.getCount(), Integer::sum);
			}
		if (avail.isEmpty()) return false;
		// Split the stock among the builders at the site.
		int crew = site.crewSize(level.getGameTime());
		Map<Item, Integer> take = new LinkedHashMap<>();
		lack.forEach((item, n) -> {
			int there = avail.getOrDefault(item, 0);
			if (there <= 0) return;
			// All it needs when there's enough for the whole crew; otherwise a crew share,
			// but no less than a stack (or what it needs).
			int share = there >= n * crew ? n : Math.max(Math.min(n, 64), (there + crew - 1) / crew);
			take.put(item, Math.min(n, share));
		});
		// Up to four stores that hold anything on the list.
		List<Worker.Store> with = new ArrayList<>();
		for (Worker.Store store : stores) {
			boolean any = false;
			for (int i = 0; i < store.handler().getSlots() && !any; i++) {
				ItemStack in = store.handler().getStackInSlot(i);
				any = take.containsKey(in.getItem()) && in.getComponentsPatch().isEmpty();
			}
			if (any) with.add(store);
			if (with.size() >= 4) break;
		}
		if (with.isEmpty()) return false;
		// What it should hold of each item once the trip is done.
		Map<Item, Integer> target = new HashMap<>();
		// Targets are fixed when the trip is planned, as what it holds now plus its share. Later
		// stores then take only what is still short of that.
		take.forEach((item, n) -> target.put(item,
				Worker.count(construct, s -> BuildItems.plain(s, item)) + n));
		for (Worker.Store store : with) {
			this.queue.add(named(Actions.GoTo.reach(construct, store.pos()), "fetching building things"));
			this.queue.add(x -> {
				// Take until it holds its target, the store runs dry, or its pack is full.
				for (Map.Entry<Item, Integer> e : target.entrySet()) {
					int need = e.getValue() - Worker.count(construct, s -> BuildItems.plain(s, e.getKey()));
					// It stops at a full pack even with the target unmet, and what is still short
					// shows up in the next plan's lack.
					while (need > 0 && !Worker.isFull(construct)) {
						ItemStack got = Worker.extract(store.handler(),
								s -> BuildItems.plain(s, e.getKey()), need, -1);
						if (got.isEmpty()) break;
						need -= got.getCount();
						Worker.giveOrDrop(construct, got);
					}
				}
				return true;
			});
		}
		return true;
	}

	/** Queues taking down its own scaffolding, up to 16 at a time. Temps that are gone, that the
	 *  site wants as they stand, that are over 64 blocks away, or that were tried twice are
	 *  forgotten instead. */
	private boolean takeDownTemps(@Nullable BuildSite site) {
		if (this.temps.isEmpty()) return false;
		ServerLevel level = (ServerLevel) this.construct.level();
		BlockPos feet = this.construct.blockPosition();
		List<BlockPos> todo = new ArrayList<>();
		java.util.Iterator<BlockPos> it = this.temps.iterator();
		while (it.hasNext()) {
			BlockPos p = it.next();
			BlockState here = level.getBlockState(p);
			BlockState wanted = site == null ? null : site.wantedAt(p);
			// A temp is forgotten when it is gone, when it already matches what the site wants,
			// when it is over 64 blocks away (distSqr 4096), or when it has been tried twice.
			boolean forget = !stillTemp(level, p) || wanted != null && BuildItems.matches(here, wanted)
					|| p.distSqr(feet) > 4096.0 // over 64 blocks away
					|| this.tempTries.getOrDefault(p, 0) >= 2;
			if (forget) {
				it.remove();
				this.tempTries.remove(p);
			} else todo.add(p);
		}
		if (todo.isEmpty()) return false;
		// Topmost first, then farthest.
		todo.sort(Comparator.<BlockPos>comparingInt(p -> -p.getY())
				.thenComparingDouble(p -> -p.distSqr(feet)));
		for (BlockPos p : todo.subList(0, Math.min(16, todo.size()))) {
			// The try is counted when queued, so a temp that won't come down is forgotten after
			// two rounds.
			this.tempTries.merge(p, 1, Integer::sum);
			this.queue.add(named(
					new Actions.Break(p, false, null, bridging(level, p)), "taking down its scaffolding"));
		}
		return true;
	}

	/** Breaks the blocks on its list in the work area, and picks up what drops. */
	private void gatherer() {
		ConstructOrders.Area area = workArea();
		if (area == null) return;
		if (orders().filter.isEmpty()) {
			rest(60, "Needs a list of what to gather");
			return;
		}
		ServerLevel level = (ServerLevel) this.construct.level();
		Scanner s = scanner(area, false);
		BlockPos next = s.nearest(level, this.construct.blockPosition(),
				state -> Worker.blockMatches(orders().filter, state), 4096);
		if (next == null) {
			if (s.done) {
				s.restart();
				if (takeDownTemps(null)) return;
				rest(200, "Nothing left to gather");
			}
			return;
		}
		// Break a small group together, each next one nearest to the last.
		for (int i = 0; next != null && i < 8; i++) {
			final BlockPos at = next;
			BlockState st = level.getBlockState(at);
			this.queue.add(named(new Actions.Break(at, false, x -> x.getBlock() == st.getBlock()),
					"gathering at " + at.toShortString()));
			this.queue.add(new Actions.PickUp(at, 2.5));
			next = s.nearest(level, at, x -> Worker.blockMatches(orders().filter, x), 512);
		}
	}

	/**
	 * Tends up to eight spots at a time: harvests ripe crops and replants them, plants empty
	 * farmland, and with Green Thumb feeds bone meal to young crops.
	 */
	private void farmer() {
		ConstructOrders.Area area = workArea();
		if (area == null) return;
		ServerLevel level = (ServerLevel) this.construct.level();
		Scanner s = scanner(area, false);
		// Bone meal only with the perk, and with meal to spend.
		boolean greenThumb = ConstructSkillTrees.perk(this.construct, "green_thumb") > 0
				&& Worker.count(this.construct, Items.BONE_MEAL) > 0;
		BlockPos next = s.nearest(level, this.construct.blockPosition(),
				st -> !st.isAir(), 4096,
				(l, p, st) -> ripe(l, p, st) || bare(l, p, st)
						|| greenThumb && young(st));
		if (next == null) {
			if (s.done) {
				s.restart();
				if (takeDownTemps(null)) return;
				rest(200, "Waiting for the crops to grow");
			}
			return;
		}
		// The first spot, then the next nearest ones from there.
		for (int i = 0; i < 8 && next != null; i++, next = s.nearest(level, next,
				st -> !st.isAir(), 512, (l, p, st) -> ripe(l, p, st) || bare(l, p, st)
						|| greenThumb && young(st))) {
			final BlockPos at = next;
			BlockState st = level.getBlockState(at);
			// Empty farmland: plant seeds from the pack.
			if (bare(level, at, st)) {
				this.queue.add(named(
						new Actions.UseOn(at, Direction.UP, new net.minecraft.world.phys.Vec3(0.5, 1.0, 0.5),
								this::isSeed), "planting at " + at.toShortString()));
				continue;
			}
			if (greenThumb && young(st)) {
				this.queue.add(named(
						new Actions.UseOn(at, Direction.UP, new net.minecraft.world.phys.Vec3(0.5, 0.5, 0.5),
								x -> x.is(Items.BONE_MEAL)), "tending the crops"));
				continue;
			}
			// Berries are picked with a use, leaving the bush standing.
			if (st.getBlock() instanceof net.minecraft.world.level.block.SweetBerryBushBlock) {
				this.queue.add(named(
						new Actions.UseOn(at, Direction.UP, new net.minecraft.world.phys.Vec3(0.5, 0.5, 0.5),
								null), "picking berries"));
				this.queue.add(new Actions.PickUp(at, 2.0));
				continue;
			}
			// This is taken before the break, since the state belongs to the block still standing.
			Item seed = st.getBlock().asItem();
			this.queue.add(named(new Actions.Break(at, false, x -> x.getBlock() == st.getBlock()),
					"harvesting at " + at.toShortString()));
			this.queue.add(new Actions.PickUp(at, 2.0));
			// Replant crops and nether wart with their own seed.
			if (st.getBlock() instanceof CropBlock || st.getBlock() instanceof NetherWartBlock)
				this.queue.add(new Actions.UseOn(at.below(), Direction.UP,
						new net.minecraft.world.phys.Vec3(0.5, 1.0, 0.5), x -> x.is(seed)));
		}
	}

	/** Not harvestable yet, but bone meal would make it so. */
	private static boolean young(BlockState st) {
		return st.getBlock() instanceof CropBlock crop && !crop.isMaxAge(st);
	}

	/** Whether a plant is grown enough to harvest. */
	private static boolean ripe(ServerLevel level, BlockPos p, BlockState st) {
		var b = st.getBlock();
		if (b instanceof CropBlock crop) return crop.isMaxAge(st);
		if (b instanceof net.minecraft.world.level.block.NetherWartBlock)
			return st.getValue(net.minecraft.world.level.block.NetherWartBlock.AGE) >= 3;
		// Cocoa and berry bushes at age 2 or more.
		if (b instanceof net.minecraft.world.level.block.CocoaBlock)
			return st.getValue(net.minecraft.world.level.block.CocoaBlock.AGE) >= 2;
		if (b instanceof net.minecraft.world.level.block.SweetBerryBushBlock)
			return st.getValue(net.minecraft.world.level.block.SweetBerryBushBlock.AGE) >= 2;
		// A pumpkin or melon is ripe when a stem beside it is attached to it.
		if (st.is(net.minecraft.world.level.block.Blocks.PUMPKIN)
				|| st.is(net.minecraft.world.level.block.Blocks.MELON)) {
			for (Direction d : Direction.Plane.HORIZONTAL) {
				BlockState n = level.getBlockState(p.relative(d));
				if (n.getBlock() instanceof AttachedStemBlock
						&& n.getValue(AttachedStemBlock.FACING) == d.getOpposite()) return true;
			}
			return false;
		}
		// Cane, cactus and bamboo: the second block of a stand, so the bottom one stays to regrow.
		if (st.is(net.minecraft.world.level.block.Blocks.SUGAR_CANE)
				|| st.is(net.minecraft.world.level.block.Blocks.CACTUS)
				|| st.is(net.minecraft.world.level.block.Blocks.BAMBOO)) {
			// Only the second block of a stand qualifies, so the bottom block stays rooted.
			return level.getBlockState(p.below()).is(b) && !level.getBlockState(p.below(2)).is(b);
		}
		return false;
	}

	private static boolean bare(ServerLevel level, BlockPos p, BlockState st) {
		// Farmland with air above is empty and ready for seed.
		return st.getBlock() instanceof net.minecraft.world.level.block.FarmBlock
				&& level.getBlockState(p.above()).isAir();
	}

	private boolean isSeed(ItemStack s) {
		if (s.is(ItemTags.VILLAGER_PLANTABLE_SEEDS)) return true;
		// Or any item that places a crop block.
		return s.getItem() instanceof net.minecraft.world.item.BlockItem bi
				&& bi.getBlock() instanceof CropBlock;
	}

	/** Deliver matching items it carries, or fetch more when it carries none; never both at once. */
	private void courier() {
		ConstructOrders.Area from = orders().area("source");
		ConstructOrders.Area to = orders().area("dest");
		if (to == null) to = orders().area("base");
		if (from == null || to == null) {
			rest(60, "Needs a source area and a delivery area (or a base)");
			return;
		}
		java.util.function.Predicate<ItemStack> which = s -> Worker.matches(orders().filter, s);
		// Anything matching aboard means delivering comes before any more fetching; the tool in
		// hand stays aboard.
		if (Worker.count(construct, s -> !s.isEmpty() && which.test(s) && !isTool(s)) > 0) {
			this.queue.add(named(new Actions.GoTo(to.centre(), 3.0, false), "delivering"));
			this.queue.add(new Actions.Deposit(to, s -> which.test(s) && !isTool(s)));
			courierWaited = false;
		} else {
			// Nothing aboard right after a fetch: rest a while before fetching again.
			if (courierWaited) {
				courierWaited = false;
				rest(100, "Nothing to carry");
				return;
			}
			this.queue.add(named(new Actions.GoTo(from.centre(), 3.0, false), "fetching"));
			this.queue.add(new Actions.Fetch(from, s -> which.test(s) && !isTool(s), 1728));
			this.queue.add(Actions.now(x -> courierWaited = true));
		}
	}

	private boolean isTool(ItemStack s) {
		// This compares the exact stack in hand by identity, not just its kind.
		return s.isDamageableItem() && this.construct.getMainHandItem() == s;
	}

	/**
	 * Executes the taught sequence one step per plan: first a walk to its start, then each
	 * step, then a walk to its end and a short wait before it begins again.
	 */
	private void program() {
		Program p = orders().program;
		if (p.isEmpty()) {
			rest(60, "Has no program (teach it one with a Construct Recorder)");
			return;
		}
		// programIndex runs from -1 (walk to the start), through 0 to size - 1 (one step per
		// plan), to size (walk to the end and wait). Then it goes back to -1.
		if (this.programIndex < 0) {
			if (p.start() != null) this.queue.add(named(
					new Actions.GoTo(p.start(), 1.5, false), "going to where its work starts"));
			this.programIndex = 0;
			return;
		}
		if (this.programIndex >= p.steps().size()) {
			// Done: go to where its work ends and wait a moment before starting over.
			if (p.end() != null) this.queue.add(named(
					new Actions.GoTo(p.end(), 1.5, false), "going to where its work ends"));
			this.queue.add(new Actions.Wait(20));
			this.programIndex = -1;
			return;
		}
		// The index is incremented before the label is built, so the label counts steps from 1.
		Program.Step step = p.steps().get(this.programIndex++);
		Actions.Action action = actionFor(step);
		// A step with no usable action still uses up its place in the sequence.
		if (action != null) this.queue.add(named(action, "step " + this.programIndex + " of "
				+ p.steps().size() + ": " + step.describe()));
	}

	/** A Program step as the queue action it stands for; null when it names no usable item. */
	@Nullable
	private static Actions.Action actionFor(Program.Step s) {
		java.util.function.Predicate<ItemStack> item = s.item().isEmpty() ? null
				: st -> Worker.matches(s.item(), st);
		return switch (s.kind()) {
			case USE_ON -> new Actions.UseOn(s.pos(), s.face(), s.hit(), item);
			case USE -> item == null ? null : new Actions.Use(item);
			case DROP -> item == null ? null : new Actions.Drop(item, s.count());
			case INTERACT -> new Actions.Interact(s.pos(), s.entity(), item);
			case CONTAINER -> new Actions.Container(s.pos(), s.face(), s.transfers());
			case MOVE -> new Actions.GoTo(s.pos(), 1.5, false);
			case BREAK -> new Actions.Break(s.pos(), false, st ->
					s.item().isEmpty() // no block named: whatever stands there; else only that kind
							|| net.minecraft.core.registries.BuiltInRegistries.BLOCK
							.getKey(st.getBlock()).toString().equals(s.item()));
			case ATTACK -> new Actions.Attack(s.pos(), s.entity());
			case PICKUP -> new Actions.PickUp(s.pos(), 3.0);
			case CRAFT -> {
				Item it = Worker.item(s.item());
				yield it == null ? null : new Actions.Craft(it, s.count());
			}
			// count holds the ticks to wait, 1 to 1200
			case WAIT -> new Actions.Wait(Math.min(1200, Math.max(1, s.count())));
		};
	}

	/** A wrapper that overrides an action's label while delegating everything else. */
	private static Actions.Action named(Actions.Action inner, String what) {
		return new Actions.Action() {
			@Override
			public boolean tick(ConstructEntity construct) {
				return inner.tick(construct);
			}

			@Override
			public String describe() {
				return what;
			}

			@Override
			public BlockPos destination() {
				return inner.destination();
			}
		};
	}

	/** Flood-fills matching blocks 3D from a start, up to {@code max} of them. */
	private static Set<BlockPos> flood(ServerLevel level, BlockPos from, Predicate<BlockState> match, int max,
			ConstructOrders.Area area) {
		Set<BlockPos> seen = new HashSet<>();
		Deque<BlockPos> todo = new ArrayDeque<>();
		todo.add(from.immutable());
		seen.add(from.immutable());
		// The cap is checked once per block taken off the queue, so the set can pass max by up to
		// 26.
		while (!todo.isEmpty() && seen.size() < max) {
			BlockPos p = todo.poll();
			// All 26 neighbours count, diagonals included, so branches that only touch at an edge
			// or corner join the tree.
			for (BlockPos q : BlockPos.betweenClosed(p.offset(-1, -1, -1), p.offset(1, 1, 1))) {
				// Within 3 blocks of the area sideways, and from its floor to 24 above its top.
				if (seen.contains(q) || q.getX() < area.min().getX() - 3 || q.getX() > area.max().getX() + 3
						|| q.getZ() < area.min().getZ() - 3 || q.getZ() > area.max().getZ() + 3
						|| q.getY() < area.min().getY() || q.getY() > area.max().getY() + 24
						|| !match.test(level.getBlockState(q)))
					continue;
				BlockPos im = q.immutable();
				seen.add(im);
				todo.add(im);
			}
		}
		// Only the blocks that still match.
		Set<BlockPos> out = new HashSet<>();
		// The start is in seen even if it doesn't match, and this filter drops it.
		for (BlockPos p : seen) if (match.test(level.getBlockState(p))) out.add(p);
		return out;
	}

	/** Runs the brain's work each tick while it is in work mode, commanded, and has no target. */
	public static final class WorkGoal extends Goal {
		private final ConstructEntity construct;

		public WorkGoal(ConstructEntity construct) {
			this.construct = construct;
			// MOVE and LOOK keep other goals wanting those from running alongside it.
			this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
		}

		@Override
		public boolean canUse() {
			return this.construct.orders().mode == ConstructOrders.Mode.WORK
					&& this.construct.getTarget() == null && this.construct.isCommanded();
		}

		@Override
		public boolean canContinueToUse() {
			return canUse();
		}

		@Override
		public boolean requiresUpdateEveryTick() {
			// Every tick, so idle countdowns and the stuck clocks run in game ticks.
			return true;
		}

		@Override
		public void tick() {
			this.construct.brain().tickWork();
		}

		@Override
		public void stop() {
			this.construct.getNavigation().stop();
		}
	}
}
