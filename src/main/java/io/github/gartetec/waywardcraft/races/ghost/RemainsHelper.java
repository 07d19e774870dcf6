package io.github.gartetec.waywardcraft.races.ghost;

import com.mojang.authlib.GameProfile;

import io.github.gartetec.waywardcraft.block.RemainsBlock;
import io.github.gartetec.waywardcraft.block.RemainsBodyBlock;
import io.github.gartetec.waywardcraft.block.RemainsWallSkullBlock;
import io.github.gartetec.waywardcraft.combat.LimbSource;
import io.github.gartetec.waywardcraft.entity.VengefulGhosts;
import io.github.gartetec.waywardcraft.flesh.FleshBlockEntity;
import io.github.gartetec.waywardcraft.flesh.FleshItems;
import io.github.gartetec.waywardcraft.flesh.FleshLayout;
import io.github.gartetec.waywardcraft.flesh.FleshPart;
import io.github.gartetec.waywardcraft.flesh.FleshStructure;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/** Placement, tracking and burning of death remains built as flesh structures
 *  (see {@link io.github.gartetec.waywardcraft.flesh.FleshStructure}), and routing
 *  of the owner's ghost when remains burn. */
public final class RemainsHelper {

    public static final String DEATH_BODY_KEY = "waywardcraft:death_body";
    public static final String PURGATORY_PREFIX = "purgatory:";

    private RemainsHelper() {}

    /**
     * Key format is "x,y,z", e.g. (10, -5, 3) gives "10,-5,3"; parsePos reads it back, so both
     * must keep the same format.
     */
    private static String key(BlockPos pos) {
        return pos.getX() + "," + pos.getY() + "," + pos.getZ();
    }

    /** The flesh structure's master cell, the map key remains are tracked under. */
    public static BlockPos anchor(BlockGetter level, BlockPos pos) {
        // When no master is found, the position itself serves as the key.
        BlockPos m = FleshStructure.master(level, pos);
        return m != null ? m : pos;
    }

    /** Tracks or untracks a resting in RemainsWorldData, keyed by its master, from what is there now. */
    public static void track(Level level, BlockPos master, FleshBlockEntity be) {
        // Only server levels have saved data; on the client this does nothing.
        if (!(level instanceof ServerLevel sl)) return;
        FleshPart head = be.deathHead();
        RemainsWorldData data = RemainsWorldData.get(sl);
        // Without a death head there are no remains to track, so any earlier entry under this
        // master is dropped.
        if (head == null) data.remove(key(master));
        else data.put(key(master),
                new RemainsWorldData.Entry(head.death().ownerUuid(), head.death().deathId()));
    }

    /** Untracks the remains at this master. */
    public static void untrack(Level level, BlockPos master) {
        if (level instanceof ServerLevel sl)
            RemainsWorldData.get(sl).remove(key(master));
    }

    /**
     * Places the dead player's body with the stashed loot as belongings, scattering
     * anything that does not fit. When the body cannot be placed, a remains item
     * holding the loot is dropped instead.
     */
    @Nullable
    public static BlockPos place(ServerPlayer dead, ServerLevel level, BlockPos pos, String deathId) {
        RemainsBody body = deathBody(dead);
        RemainsComponent death = new RemainsComponent(dead.getUUID(), deathId);
        BlockPos at = placeBody(level, pos, dead.getDirection(), false, death, body, false);
        List<ItemStack> things = RemainsLoot.take(dead);
        // If a body was placed but holds no FleshBlockEntity, the loot falls through to the
        // scatter loop below.
        if (at != null && level.getBlockEntity(at) instanceof FleshBlockEntity be) {
            // Marks the body so drops fired later in this same tick go into it rather than being
            // stashed.
            RemainsLoot.placedAt(dead, at);
            things = be.addBelongings(things);
        } else if (at == null) {
            // The loot travels inside the remains item, so clearing the list keeps the loop below
            // from dropping it a second time.
            ItemStack remains = FleshItems.remains(FleshLayout.lying(body, Direction.NORTH, death, false), things);
            things = List.of();
            Block.popResource(level, pos, remains);
        }
        // Leftovers drop at the death spot, not at the body.
        for (ItemStack s : things) Block.popResource(level, pos, s);
        return at;
    }

    /** Places a whole body built from the profile for the given owner. */
    @Nullable
    public static BlockPos placeFor(UUID owner, GameProfile profile, ServerLevel level, BlockPos pos, String deathId) {
        return placeFor(owner, profile, level, pos, deathId, RemainsBody.whole(LimbSource.ofProfile(profile, Optional.empty())));
    }

    /** Places the given body for the given owner, lying in a random direction. */
    @Nullable
    public static BlockPos placeFor(UUID owner, GameProfile profile, ServerLevel level, BlockPos pos, String deathId, RemainsBody body) {
        // nextInt(4) yields 0 to 3, one of the four horizontal facings.
        return placeBody(level, pos, Direction.from2DDataValue(level.getRandom().nextInt(4)),
                false, new RemainsComponent(owner, deathId), body, false);
    }

    /** The body the death captured for this player, stashed in their persistent data;
     *  the current body for any death that did not record one. */
    private static RemainsBody deathBody(ServerPlayer dead) {
        // The stash is removed as it is read, so a later death cannot reuse it; a missing compound
        // reads as empty.
        CompoundTag saved = dead.getPersistentData().getCompound(RemainsHelper.DEATH_BODY_KEY);
        dead.getPersistentData().remove(RemainsHelper.DEATH_BODY_KEY);
        RemainsBody body = saved.isEmpty() ? RemainsBody.EMPTY : RemainsBody.load(saved);
        return body.isEmpty() ? RemainsBody.of(dead, false) : body;
    }

    /**
     * Places a body hanging (wall) or lying at the spot. Unless exact, it also
     * tries nearby cells above and, when lying, the other facings.
     * Returns the master cell, or null.
     */
    @Nullable
    public static BlockPos placeBody(ServerLevel level, BlockPos spot, Direction facing,
                                     boolean wall, @Nullable RemainsComponent death, RemainsBody body, boolean exact) {
        // An empty body places nothing and returns null.
        if (body.isEmpty()) return null;
        if (wall) {
            List<FleshPart> parts = FleshLayout.hanging(body, facing, death, false);
            // Cells are tried in this order, below first; exact still tries the cell below before
            // the spot itself.
            for (BlockPos at : exact ? List.of(spot.below(), spot)
                    : List.of(spot.below(), spot, spot.above())) {
                if (FleshStructure.apply(level, at, parts, null) == FleshStructure.Result.OK) return at;
            }
            return null;
        }
        // Up to six heights (0 to 5 above the spot) when not exact, only the spot when exact.
        for (int dy = 0; dy < (exact ? 1 : 6); dy++) {
            BlockPos at = spot.above(dy);
            // Heights whose cell is occupied are skipped before any facing is tried.
            if (!level.getBlockState(at).canBeReplaced()) continue;
            for (int turn = 0; turn < (exact ? 1 : 4); turn++) {
                // Facing values past 3 wrap, e.g. 3 + 2 = 5 gives facing 1.
                Direction d = Direction.from2DDataValue(facing.get2DDataValue() + turn);
                if (FleshStructure.apply(level, at, FleshLayout.lying(body, d, death, false), null)
                        == FleshStructure.Result.OK) return at;
            }
        }
        return null;
    }

    /**
     * Places a body with a raw owner identity. Returns the master cell, or null.
     */
    @Nullable
    public static BlockPos placeBody(ServerLevel level, BlockPos spot, Direction facing, boolean wall,
                                     @Nullable UUID owner, String deathId, RemainsBody body, boolean exact) {
        // A null owner places the body without a death component; a null death id becomes "".
        return placeBody(level, spot, facing, wall,
                owner == null ? null : new RemainsComponent(owner, deathId == null ? "" : deathId), body, exact);
    }

    /**
     * Burns the tracked remains at this position away, dropping its belongings,
     * and routes the owner's ghost. Returns true when it burned.
     */
    public static boolean burn(ServerLevel level, BlockPos pos) {
        // Resolving the anchor lets any cell of the structure start the burn.
        BlockPos at = anchor(level, pos);
        // The entry is removed first, so a second burn of the same body returns false.
        RemainsWorldData.Entry entry = RemainsWorldData.get(level).remove(key(at));
        if (entry == null) return false;
        burnAway(level, at);
        routeGhost(level.getServer(), new RemainsComponent(entry.ownerUuid(), entry.deathId()));
        return true;
    }

    private static void burnAway(ServerLevel level, BlockPos master) {
        // Belongings are taken before the structure is cleared and are dropped afterwards.
        List<ItemStack> things = level.getBlockEntity(master) instanceof FleshBlockEntity be
                ? be.takeBelongings() : List.of();
        level.sendParticles(ParticleTypes.FLAME,
                master.getX() + 0.5, master.getY() + 0.5, master.getZ() + 0.5, 30, 0.6, 0.4, 0.6, 0.02);
        FleshStructure.clear(level, master);
        for (ItemStack s : things) Block.popResource(level, master, s);
    }

    /** Does nothing. */
    public static void onRemainsItemJoin(ItemEntity itemEntity) {
    }

    /**
     * Tracked restings: burn the ones with fire nearby, and drop the tracking
     * for any whose position no longer holds remains.
     */
    public static void tick(MinecraftServer server) {
        // Runs every 10th server tick.
        if (server.getTickCount() % 10 != 0) return;
        for (ServerLevel level : server.getAllLevels()) {
            RemainsWorldData data = RemainsWorldData.get(level);
            List<String> toRemove = new ArrayList<>();
            List<RemainsWorldData.Entry> toRoute = new ArrayList<>();
            List<BlockPos> toBurn = new ArrayList<>();
            // Changes are gathered and applied after the loop because entries() is the live map.
            for (Map.Entry<String, RemainsWorldData.Entry> e : data.entries().entrySet()) {
                BlockPos pos = parsePos(e.getKey());
                // A key that does not parse is dropped.
                if (pos == null) { toRemove.add(e.getKey()); continue; }
                // Entries in unloaded chunks are kept and checked again once loaded.
                if (!level.isLoaded(pos)) continue;
                BlockState state = level.getBlockState(pos);
                // A cell that no longer holds remains loses its entry without routing the ghost.
                if (!isRemains(state)) { toRemove.add(e.getKey()); continue; }
                if (level.getBlockEntity(pos) instanceof FleshBlockEntity be
                        && hasFireNear(level, be.worldBounds())) {
                    toRemove.add(e.getKey());
                    toRoute.add(e.getValue());
                    toBurn.add(pos);
                }
            }
            for (String k : toRemove) data.remove(k);
            for (BlockPos p : toBurn) burnAway(level, p);
            for (RemainsWorldData.Entry entry : toRoute)
                routeGhost(server, new RemainsComponent(entry.ownerUuid(), entry.deathId()));
        }
    }

    /**
     * A death remains was destroyed: route its owner's ghost binding.
     * Stale remains (from another death) are ignored.
     */
    public static void routeGhost(MinecraftServer server, RemainsComponent remains) {
        if (remains == null || remains.ownerUuid() == null) return;
        // NPC remains lay the ghost to rest, whatever the death id.
        if (remains.isNpc()) {
            VengefulGhosts.layToRest(server, remains.ownerUuid(), "Its bones burn, and it is gone.");
            return;
        }
        // Purgatory remains never rebind the ghost.
        if (isPurgatoryRemains(remains.deathId())) return;
        ServerPlayer owner = server.getPlayerList().getPlayer(remains.ownerUuid());
        // Offline owners and owners who are not ghosts are left alone.
        if (owner == null || !GhostUtil.isGhost(owner)) return;
        if (GhostUtil.realmOf(owner) != null) return;
        GhostUtil.getGhostInstance(owner).ifPresent(g -> {
            if ("item".equals(GhostData.getBindType(g))) return;
            // Only remains of the ghost's current death (or without a death id) trigger it.
            String deathId = owner.getPersistentData().getString("waywardcraft:death_id");
            // An empty death id matches any death.
            if (!remains.deathId().isEmpty() && !remains.deathId().equals(deathId)) return;
            GhostUtil.handleBoundItemDeath(owner);
        });
    }

    private static boolean hasFireNear(ServerLevel level, AABB bounds) {
        // The box grows by one block on every side, e.g. bounds 0 to 2 scan cells -1 to 3, 125
        // cells in all.
        BlockPos lo = BlockPos.containing(bounds.minX - 1, bounds.minY - 1, bounds.minZ - 1);
        BlockPos hi = BlockPos.containing(bounds.maxX + 1, bounds.maxY + 1, bounds.maxZ + 1);
        for (BlockPos p : BlockPos.betweenClosed(lo, hi)) {
            if (level.getBlockState(p).is(BlockTags.FIRE)) return true;
        }
        return false;
    }

    /** The tracked remains data for the body at this position, if any. */
    @Nullable
    public static RemainsWorldData.Entry entryAt(ServerLevel level, BlockPos pos) {
        return RemainsWorldData.get(level).get(key(anchor(level, pos)));
    }

    /** Takes the body's belongings and clears it, for harvesting. */
    public static List<ItemStack> consume(ServerLevel level, BlockPos pos) {
        BlockPos at = anchor(level, pos);
        List<ItemStack> things = level.getBlockEntity(at) instanceof FleshBlockEntity be
                ? be.takeBelongings() : List.of();
        // The tracking entry is left in place here.
        FleshStructure.clear(level, at);
        return things;
    }

    /** True when the death id carries the purgatory prefix. */
    public static boolean isPurgatoryRemains(@Nullable String deathId) {
        return deathId != null && deathId.startsWith(PURGATORY_PREFIX);
    }

    /** Blocks every resting form is built from or tracked by. */
    public static boolean isRemains(BlockState state) {
        return FleshStructure.isFlesh(state)
                || state.getBlock() instanceof RemainsBodyBlock
                || state.getBlock() instanceof io.github.gartetec.waywardcraft.block.RemainsBlock
                || state.getBlock() instanceof RemainsWallSkullBlock;
    }

    @Nullable
    private static BlockPos parsePos(String s) {
        String[] xyz = s.split(",");
        // A key such as "1,2" splits into two parts and is rejected.
        if (xyz.length != 3) return null;
        try {
            return new BlockPos(Integer.parseInt(xyz[0]), Integer.parseInt(xyz[1]), Integer.parseInt(xyz[2]));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
