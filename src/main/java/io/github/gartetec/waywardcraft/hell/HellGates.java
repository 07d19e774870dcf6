package io.github.gartetec.waywardcraft.hell;

import io.github.gartetec.waywardcraft.debug.WaywardDebug;
import io.github.gartetec.waywardcraft.registry.WaywardBlocks;
import io.github.gartetec.waywardcraft.world.SafeLanding;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The two gates. Arrivals settle via {@link HellPortalBlock#settle}.
 */
public final class HellGates {
    private HellGates() {}

    /**
     * Returns null when the Hell level is unavailable. For players, records the portal they used
     * so the way back can find it. Arrival keeps the portal's x and z, with no coordinate scaling.
     */
    public static DimensionTransition descentTransition(ServerLevel from, Entity entity, BlockPos portal) {
        ServerLevel hell = HellHelper.hell(from.getServer());
        if (hell == null) return null; // Hell dimension not available

        // Land beside a seeded hell_hell_gate twin if one covers this chunk; otherwise pick an arrival spot.
        StructureStart twin = startIn(hell, new ChunkPos(portal), "hell_hell_gate");
        // landingOn is null when the twin's centre column has no portal block, which also falls
        // back to a searched arrival spot.
        BlockPos twinLanding = (twin != null) ? landingOn(hell, twin) : null;
        // The search for a free spot starts from y 64 at the portal's own x and z.
        BlockPos spot = twinLanding != null ? twinLanding : HellHelper.arrivalSpot(hell, new BlockPos(portal.getX(), 64, portal.getZ()));

        // Remember where the player came from so the way back can return them there.
        if (entity instanceof ServerPlayer p) {
            // Stores the entry portal's position, not the arrival. The way back lands 6 blocks
            // south of it, so the player does not step straight back into the portal.
            CompoundTag ret = new CompoundTag();
            ret.putString("dim", from.dimension().location().toString());
            ret.putInt("x", portal.getX());
            ret.putInt("y", portal.getY());
            ret.putInt("z", portal.getZ());
            // Overwritten on every descent and never removed here, so the latest descent always
            // wins.
            p.getPersistentData().put(RETURN_KEY, ret);
        }
        return new DimensionTransition(hell, HellPortalBlock.feet(spot), Vec3.ZERO,
            entity.getYRot(), entity.getXRot(), e -> {
                HellPortalBlock.settle(e);
                // A seeded twin already has its way back; otherwise build one beside the arrival.
                if (twinLanding == null) ensureReturnGate(hell, spot);
                if (e instanceof ServerPlayer p) {
                    p.sendSystemMessage(Component.literal("The heat finds you before the light does. This is Hell.")
                        .withStyle(ChatFormatting.DARK_RED));
                    WaywardDebug.log(WaywardDebug.SPECIES, "{} descended into Hell at {}", p.getName().getString(), spot);
                }
            });
    }

    /**
     * Tries three landings in order: paired gates, then the stored return point, then the respawn
     * point or the shared spawn.
     */
    public static DimensionTransition returnTransition(ServerLevel hell, Entity entity, BlockPos portal) {
        MinecraftServer server = hell.getServer();
        ServerLevel target = server.overworld();
        BlockPos land = null;

        ChunkPos here = new ChunkPos(portal);
        StructureStart twin = startIn(hell, here, "hell_hell_gate");
        // Pairing needs the portal inside the twin's bounds and an overworld hell_gate start in
        // the same chunk.
        if (twin != null && twin.getBoundingBox().isInside(portal)
            && startIn(server.overworld(), here, "hell_gate") != null) {
            // Paired gates: land in the overworld just south of this chunk's centre.
            target = server.overworld();
            // 6 blocks south of the chunk middle, e.g. chunk (0,0) has middle (8,8), so the
            // landing column is (8,14).
            int x = here.getMiddleBlockX(), z = here.getMiddleBlockZ() + HellGatePiece.DOOR_OFFSET + 2;
            land = SafeLanding.top(target, x, z);
        }
        if (land == null && entity instanceof ServerPlayer p && p.getPersistentData().contains(RETURN_KEY)) {
            CompoundTag ret = p.getPersistentData().getCompound(RETURN_KEY);
            // If the stored dimension is no longer loaded, stored is null and the next fallback
            // applies.
            ServerLevel stored = server.getLevel(ResourceKey.create(Registries.DIMENSION,
                ResourceLocation.parse(ret.getString("dim"))));
            if (stored != null) {
                target = stored;
                // The same 6-block southward offset, applied to the stored portal's x and z.
                int x = ret.getInt("x"), z = ret.getInt("z") + HellGatePiece.DOOR_OFFSET + 2;
                land = SafeLanding.top(target, x, z);
            }
        }
        if (land == null) {
            target = server.overworld();
            // The respawn point counts only when it lies in the overworld, and it is used as
            // stored, without SafeLanding.
            if (entity instanceof ServerPlayer p && p.getRespawnPosition() != null
                && p.getRespawnDimension() == Level.OVERWORLD) land = p.getRespawnPosition();
            else {
                BlockPos s = target.getSharedSpawnPos();
                land = SafeLanding.top(target, s.getX(), s.getZ());
            }
        }
        BlockPos arrival = land;
        return new DimensionTransition(target, HellPortalBlock.feet(arrival), Vec3.ZERO,
            entity.getYRot(), entity.getXRot(), e -> {
                HellPortalBlock.settle(e);
                if (e instanceof ServerPlayer p) p.sendSystemMessage(Component.literal("You climb out into cooler air.").withStyle(ChatFormatting.GRAY));
            });
    }

    /** The valid structure start for {@code id} in {@code chunk} of {@code level}, or null. */
    @Nullable
    private static StructureStart startIn(ServerLevel level, ChunkPos chunk, String id) {
        // Null when the structure id is not registered under the waywardcraft namespace.
        Structure structure = level.registryAccess().registryOrThrow(Registries.STRUCTURE)
            .get(ResourceLocation.fromNamespaceAndPath("waywardcraft", id));
        if (structure == null) return null;
        StructureStart start = level.getChunk(chunk.x, chunk.z).getStartForStructure(structure);
        // Starts that are not valid count as no structure.
        return (start != null && start.isValid()) ? start : null;
    }

    /** Find the portal block in the centre column of {@code start} and return the landing spot beside it. */
    @Nullable
    private static BlockPos landingOn(ServerLevel hell, StructureStart start) {
        BoundingBox box = start.getBoundingBox();
        // Integer midpoint. A gate piece's box is symmetric about its cx, so this lands on cx,
        // e.g. box x 1..15 gives 8.
        int x = (box.minX() + box.maxX()) / 2;
        int z = (box.minZ() + box.maxZ()) / 2;
        for (int y = box.minY(); y <= box.maxY(); y++) {
            if (hell.getBlockState(new BlockPos(x, y, z)).is(WaywardBlocks.HELL_PORTAL.get())) {
                // The pool spans z±1, so z+3 is rim brick on the platform. y+1 is the first air
                // block above the pool.
                return new BlockPos(x, y + 1, z + 3); // above the floor, three blocks south of the centre
            }
        }
        return null;
    }

    /**
     * Stamp a small portal beside the arrival so arriving in the Hell always leaves a way back.
     * Floor at {@code y-1} with one support layer beneath, cleared 3 tall above, with chiseled
     * pillars topped by soul campfires at the corners. Skips if a portal is already nearby.
     */
    public static void ensureReturnGate(ServerLevel hell, BlockPos arrival) {
        // Gate centred 3 east, so its 5x5 footprint covers x+1..x+5 and never overwrites the
        // arrival column.
        BlockPos center = arrival.offset(3, 0, 0);
        // Searches a 17x7x17 box. A portal found anywhere in it, including one stamped by an
        // earlier call, skips building.
        for (BlockPos p : BlockPos.betweenClosed(arrival.offset(-8, -3, -8), arrival.offset(8, 3, 8))) {
            if (hell.getBlockState(p).is(WaywardBlocks.HELL_PORTAL.get())) return; // already gated here
        }
        hell.getChunk(center); // load the chunk before writing
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                BlockPos floor = center.offset(dx, -1, dz);
                boolean inner = Math.abs(dx) <= 1 && Math.abs(dz) <= 1;
                // Flag 3 triggers block updates and sends the change to clients.
                hell.setBlock(floor.below(), Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState(), 3); // support
                hell.setBlock(floor, inner ? WaywardBlocks.HELL_PORTAL.get().defaultBlockState()
                    : Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState(), 3);
                // Clears 3 blocks of headroom from the arrival level. The floor sits at y-1.
                for (int dy = 0; dy <= 2; dy++) hell.setBlock(center.offset(dx, dy, dz), Blocks.AIR.defaultBlockState(), 3);
            }
        }
        // soul-lit pillars at the corners
        for (int[] c : new int[][]{{-2, -2}, {2, -2}, {-2, 2}, {2, 2}}) {
            for (int dy = 0; dy <= 2; dy++) {
                // Pillars are written after the clearing loop, which would otherwise erase them.
                hell.setBlock(center.offset(c[0], dy, c[1]), dy == 2
                    ? Blocks.SOUL_CAMPFIRE.defaultBlockState()
                    : Blocks.CHISELED_POLISHED_BLACKSTONE.defaultBlockState(), 3);
            }
        }
    }

    public static final String RETURN_KEY = "waywardcraft:hell_return";
}
