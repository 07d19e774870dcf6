package io.github.gartetec.waywardcraft.flesh;

import io.github.gartetec.waywardcraft.combat.BodyPart;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Orienting and placing loose flesh parts and whole remains.
 *  <p>
 *  Orientations are built with {@link FleshLayout#basis}; the player's heading is
 *  read from the look yaw, rounded to steps of 22.5 degrees. Placement goes through
 *  {@link FleshStructure}. */
public final class FleshPlacement {
    private FleshPlacement() {}

    /** Rotation for a loose part placed against {@code face}, from the look direction and crouch state. */
    public static Quaternionf orient(BodyPart part, Direction face, float lookYaw, float lookPitch,
                                     boolean crouching) {
        // Snaps the heading to 16 steps, e.g. 100 degrees becomes round(4.44) * 22.5 = 90.
        float yaw = Math.round(lookYaw / 22.5f) * 22.5f;
        // Minecraft yaw 0 faces +Z, so away points horizontally along the look direction and
        // toward points back at the viewer.
        Vector3f away = new Vector3f(-Mth.sin(yaw * Mth.DEG_TO_RAD), 0, Mth.cos(yaw * Mth.DEG_TO_RAD));
        Vector3f toward = new Vector3f(away).negate();
        Vector3f up = new Vector3f(0, 1, 0);
        Vector3f down = new Vector3f(0, -1, 0);

        if (part == BodyPart.HEAD) {
            if (face == Direction.DOWN) // underside of a block
                return crouching ? FleshLayout.basis(toward, up) : FleshLayout.basis(up, away);
            if (face == Direction.UP) { // top of a block
                if (!crouching) return FleshLayout.basis(down, away);
                // Steep downward look uses a different pose.
                if (lookPitch > 50) return FleshLayout.basis(toward, down);
                return FleshLayout.basis(new Vector3f(away).cross(up), away);
            }
            Vector3f out = FleshLayout.dir(face); // side of a block
            if (crouching) return FleshLayout.basis(FleshLayout.dir(face.getClockWise()),
                    new Vector3f(out).negate());
            return FleshLayout.basis(down, new Vector3f(out).negate());
        }

        if (face == Direction.UP)
            return crouching ? FleshLayout.basis(part.isArm() ? up : down, away)
                    : FleshLayout.basis(away, down);
        if (face == Direction.DOWN)
            return FleshLayout.basis(down, away);

        Vector3f out = FleshLayout.dir(face);
        return crouching ? FleshLayout.basis(out, down)
                : FleshLayout.basis(down, new Vector3f(out).negate());
    }

    /** Right click: add to existing flesh, or place as a new flesh block. */
    public static InteractionResult useOn(UseOnContext ctx) {
        ItemStack stack = ctx.getItemInHand();
        FleshItems.Loose loose = FleshItems.partOf(stack);
        if (loose == null) return InteractionResult.PASS;
        Level level = ctx.getLevel();
        Player player = ctx.getPlayer();
        Direction face = ctx.getClickedFace();
        // Without a player (e.g. a dispenser-like use) the part is never treated as crouched.
        boolean crouching = player != null && player.isSecondaryUseActive();
        // With no player, the yaw comes from the context's horizontal direction and the pitch is
        // level.
        float yaw = player != null ? player.getYRot() : ctx.getHorizontalDirection().toYRot();
        float pitch = player != null ? player.getXRot() : 0;
        Quaternionf turn = orient(loose.part(), face, yaw, pitch, crouching);

        // Onto the flesh structure that was clicked.
        BlockPos clicked = ctx.getClickedPos();
        BlockPos m = FleshStructure.master(level, clicked);
        if (m != null && level.getBlockEntity(m) instanceof FleshBlockEntity be) {
            // Parts are stored in the master's local space, so the hit is converted relative to m,
            // not to the clicked block.
            FleshPart p = fit(be.parts(), loose, turn, local(ctx.getClickLocation(), m), face, true);
            InteractionResult r = add(level, m, be.parts(), p, player, stack);
            // A failed add on the clicked block's boundary falls through to the neighbouring cell.
            if (r != InteractionResult.FAIL || !onEdge(ctx.getClickLocation(), clicked, face))
                return r;
        }

        BlockPlaceContext place = new BlockPlaceContext(ctx);
        // This is the clicked block when it is replaceable, otherwise the neighbour on the clicked
        // face.
        BlockPos cell = place.getClickedPos();
        m = FleshStructure.master(level, cell);
        if (m != null && level.getBlockEntity(m) instanceof FleshBlockEntity be)
            return add(level, m, be.parts(), fit(be.parts(), loose, turn, local(ctx.getClickLocation(), m), face, true),
                    player, stack);

        if (!place.canPlace() || level.isOutsideBuildHeight(cell)) return InteractionResult.FAIL;
        Vec3 hit = local(ctx.getClickLocation(), cell);
        // When replacing the clicked block, seat the part on the clicked face's plane.
        if (place.replacingClickedOnBlock()) hit = flush(hit, face);
        return add(level, cell, List.of(), fit(List.of(), loose, turn, hit, face, false), player, stack);
    }

    private static InteractionResult add(Level level, BlockPos master, List<FleshPart> existing,
                                         FleshPart part, @Nullable Player player, ItemStack stack) {
        // The client reports success without changing anything; the server decides and may still
        // refuse.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        // The new part is added to a copy, so the block entity's list is never modified here.
        List<FleshPart> next = new ArrayList<>(existing);
        next.add(part);
        FleshStructure.Result r = FleshStructure.apply(level, master, next, player);
        if (r != FleshStructure.Result.OK) return refuse(player, r);
        level.playSound(null, master, SoundEvents.SLIME_BLOCK_PLACE, SoundSource.BLOCKS, 0.8f, 0.8f);
        level.gameEvent(player, GameEvent.BLOCK_PLACE, master);
        // Creative players keep the item; a null player always consumes it.
        if (player == null || !player.getAbilities().instabuild) stack.shrink(1);
        return InteractionResult.CONSUME;
    }

    /** Lay a loose part against {@code face} at {@code pos} without a player; returns the
     *  resulting part count of the structure, or 0 if it could not be placed. */
    public static int lay(Level level, BlockPos pos, FleshItems.Loose loose, Direction face,
                          Direction look, boolean crouching) {
        // Pitch 90 while crouching selects the steep-look head pose on top faces.
        Quaternionf turn = orient(loose.part(), face, look.toYRot(), crouching ? 90 : 0, crouching);
        BlockPos m = FleshStructure.master(level, pos);
        List<FleshPart> existing = m != null && level.getBlockEntity(m) instanceof FleshBlockEntity be
                ? be.parts() : List.of();
        BlockPos master = m != null ? m : pos;
        // A new structure only goes into a replaceable block.
        if (m == null && !level.getBlockState(pos).canBeReplaced()) return 0;
        // Hit point on the cell's face opposite to the given face, in the master's local space.
        Vec3 centre = new Vec3((pos.getX() - master.getX()) * 16 + 8,
                (pos.getY() - master.getY()) * 16 + 8, (pos.getZ() - master.getZ()) * 16 + 8);
        // For UP, edge is -8, which puts the hit on the cell's floor, where the part rests.
        double edge = face.getAxisDirection() == Direction.AxisDirection.POSITIVE ? -8 : 8;
        Vec3 hit = centre.add(face.getStepX() != 0 ? edge : 0,
                face.getStepY() != 0 ? edge : 0, face.getStepZ() != 0 ? edge : 0);
        // Resting on a block lower than a full cube: drop the hit to that block's top.
        if (face == Direction.UP && m == null) {
            BlockPos below = pos.below();
            VoxelShape s = level.getBlockState(below).getShape(level, below);
            // Only partial-height shapes count, e.g. a slab with max Y 0.5 lowers the hit by 8
            // units.
            if (!s.isEmpty() && s.max(Direction.Axis.Y) < 1)
                hit = hit.add(0, (s.max(Direction.Axis.Y) - 1) * 16, 0);
        }
        List<FleshPart> next = new ArrayList<>(existing);
        next.add(fit(existing, loose, turn, hit, face, true));
        // The part count is at least 1 on success, so 0 unambiguously means failure.
        return FleshStructure.apply(level, master, next, null) == FleshStructure.Result.OK ? next.size() : 0;
    }

    static InteractionResult refuse(@Nullable Player player, FleshStructure.Result r) {
        // The message is sent only on the server, to the action bar; FAIL is returned regardless.
        if (player != null && !player.level().isClientSide())
            player.displayClientMessage(Component.translatable(
                    r == FleshStructure.Result.TOO_FAR ? "block.waywardcraft.flesh.too_far"
                            : "block.waywardcraft.flesh.no_room").withStyle(ChatFormatting.GRAY), true);
        return InteractionResult.FAIL;
    }

    /** Absolute point converted into a block's local space, 16 units a side. */
    static Vec3 local(Vec3 point, BlockPos corner) {
        // For example, a point at x = 10.25 with corner x = 10 gives 4.
        return point.subtract(corner.getX(), corner.getY(), corner.getZ()).scale(16);
    }

    /** The hit pinned to the clicked face's plane. */
    private static Vec3 flush(Vec3 hit, Direction face) {
        // On a replaced block, a positive face pins the hit to the cell's low side (0) and a
        // negative face to its high side (16).
        double edge = face.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 0 : 16;
        return switch (face.getAxis()) {
            case X -> new Vec3(edge, hit.y, hit.z);
            case Y -> new Vec3(hit.x, edge, hit.z);
            case Z -> new Vec3(hit.x, hit.y, edge);
        };
    }

    /** The click point sits within a hair of its block's boundary plane on the face axis. */
    private static boolean onEdge(Vec3 hit, BlockPos block, Direction face) {
        double v = face.getAxis().choose(hit.x - block.getX(), hit.y - block.getY(), hit.z - block.getZ());
        // The tolerance is 0.001 block, about 0.016 local units.
        return face.getAxisDirection() == Direction.AxisDirection.POSITIVE ? v > 0.999 : v < 0.001;
    }

    /** Tangential offsets tried when sliding a fit, nearest first. */
    private static final List<int[]> NEARBY = new ArrayList<>();
    static {
        // There are 17 x 17 = 289 offsets, up to 8 units (half a block) each way. {0, 0} is among
        // them.
        for (int a = -8; a <= 8; a++) for (int b = -8; b <= 8; b++) NEARBY.add(new int[]{a, b});
        // List.sort is stable, so offsets at equal distance keep their loop order and results stay
        // deterministic.
        NEARBY.sort(Comparator.comparingInt(d -> d[0] * d[0] + d[1] * d[1]));
    }

    /** Seat a loose part against the clicked face's plane, snapped to half units, following
     *  the hit along the other axes while staying inside the clicked cell; with {@code slide}
     *  it is moved to the nearest free spot if it would overlap existing parts. */
    public static FleshPart fit(List<FleshPart> existing, FleshItems.Loose loose, Quaternionf turn,
                                Vec3 hit, Direction face, boolean slide) {
        FleshPart probe = loose.at(new Vector3f(), turn);
        AABB b = probe.box();
        double[] lo = {b.minX, b.minY, b.minZ};
        double[] size = {b.getXsize(), b.getYsize(), b.getZsize()};
        double[] h = {hit.x, hit.y, hit.z};
        // Axis ordinals run X, Y, Z, so n indexes the hit and size arrays directly.
        int n = face.getAxis().ordinal();
        double[] min = new double[3];
        for (int i = 0; i < 3; i++) {
            if (i == n) {
                // The face axis snaps to half units, e.g. 7.3 becomes 7.5. On a positive face the
                // part's box starts at that plane; on a negative face it ends there.
                double edge = Math.rint(h[i] * 2) / 2;
                min[i] = face.getAxisDirection() == Direction.AxisDirection.POSITIVE ? edge : edge - size[i];
            } else {
                // Floor rather than truncation keeps negative coordinates in the right cell, e.g.
                // -3 gives cell -16.
                double cell = Math.floor(h[i] / 16) * 16;
                // Follow the hit, half-snapped, but stay inside the cell; larger parts are centred on it.
                double want = Math.rint((h[i] - size[i] / 2) * 2) / 2;
                min[i] = size[i] <= 16 ? Mth.clamp(want, cell, cell + 16 - size[i])
                                       : cell + 8 - size[i] / 2;
            }
        }
        // The probe was built at the origin with its box starting at lo, so shifting by min - lo
        // puts the box minimum exactly at min.
        FleshPart placed = probe.at((float) (min[0] - lo[0]), (float) (min[1] - lo[1]), (float) (min[2] - lo[2]));
        if (!slide || clear(existing, placed)) return placed;
        // u and v are the two axes other than the face axis: X gives (Y, Z), Y gives (X, Z) and Z
        // gives (X, Y). Sliding therefore never moves the part off the face plane.
        int u = n == 0 ? 1 : 0, v = n == 2 ? 1 : 2;
        for (int[] d : NEARBY) {
            float[] off = new float[3];
            off[u] = d[0];
            off[v] = d[1];
            FleshPart moved = placed.moved(off[0], off[1], off[2]);
            if (clear(existing, moved)) return moved;
        }
        return placed; // no free spot found; the overlapping placement is returned as is
    }

    private static boolean clear(List<FleshPart> existing, FleshPart p) {
        // Shrinking by 0.001 keeps parts that only share a face from counting as overlapping.
        AABB box = p.box().deflate(0.001); // touching is fine, overlapping is not
        for (FleshPart o : existing) if (o.box().intersects(box)) return false;
        return true;
    }

    // === Remains on the ground ===

    /** Right-click with a remains item: lay the arrangement there and store its belongings,
     *  dropping what doesn't fit. */
    public static InteractionResult placeRemains(UseOnContext ctx) {
        ItemStack stack = ctx.getItemInHand();
        List<FleshPart> parts = FleshItems.arrangement(stack);
        // An empty arrangement fails on both sides, before the client shortcut.
        if (parts.isEmpty()) return InteractionResult.FAIL;
        Level level = ctx.getLevel();
        Player player = ctx.getPlayer();
        // All placement work below runs only on the server.
        if (level.isClientSide()) return InteractionResult.SUCCESS;

        Direction face = ctx.getClickedFace();
        BlockPlaceContext place = new BlockPlaceContext(ctx);
        BlockPos cell = place.getClickedPos();
        if (!place.canPlace()) return InteractionResult.FAIL;
        Direction heading = ctx.getHorizontalDirection();
        FleshStructure.Result r = layRemains(level, cell, parts, heading, face,
                face.getAxis().isHorizontal() && player != null && player.isSecondaryUseActive(), player);
        if (r != FleshStructure.Result.OK) return refuse(player, r);

        // Belongings that can't be stored are dropped at the cell.
        if (FleshStructure.at(level, cell) instanceof FleshBlockEntity be)
            for (ItemStack left : be.addBelongings(FleshItems.belongings(stack)))
                Block.popResource(level, cell, left);
        level.playSound(null, cell, SoundEvents.SLIME_BLOCK_PLACE, SoundSource.BLOCKS, 1f, 0.7f);
        level.gameEvent(player, GameEvent.BLOCK_PLACE, cell);
        if (player == null || !player.getAbilities().instabuild) stack.shrink(1);
        return InteractionResult.CONSUME;
    }

    /** Lay remains on surface {@code face} of {@code cell}: hung on a wall when {@code hang}
     *  is set and the face is horizontal, otherwise lying on the floor or ceiling. */
    public static FleshStructure.Result layRemains(Level level, BlockPos cell, List<FleshPart> parts,
                                         Direction heading, Direction face, boolean hang,
                                         @Nullable Player player) {
        List<FleshPart> laid;
        if (hang && face.getAxis().isHorizontal())
            laid = BodyShape.of(parts).placedOn(FleshLayout.hanging(FleshItems.bodyOf(parts),
                    face, FleshItems.deathOf(parts), noseless(parts)));
        else
            laid = onFloor(parts, heading, face == Direction.DOWN);
        return FleshStructure.apply(level, cell, laid, player);
    }

    /** Whether the head part, if any, is noseless. */
    private static boolean noseless(List<FleshPart> parts) {
        // Only the first head part found decides.
        for (FleshPart p : parts) if (p.part() == BodyPart.HEAD) return p.noseless();
        return false;
    }

    /** Turn remains to the heading and place them in the cell, on the floor or against the ceiling. */
    public static List<FleshPart> onFloor(List<FleshPart> normalized, Direction heading, boolean fromCeiling) {
        // Turn to the heading in quarter turns from north.
        int quarters = Math.floorMod(heading.get2DDataValue() - Direction.NORTH.get2DDataValue(), 4);
        List<FleshPart> turned = FleshLayout.turned(normalized, new Vector3f(), quarters);
        AABB b = FleshLayout.bounds(turned);
        // Centre in plan;
        double dx = 8 - b.getCenter().x, dz = 8 - b.getCenter().z;
        // then align to the cell edge along the heading axis.
        switch (heading) {
            case NORTH -> dz = 16 - b.maxZ;
            case SOUTH -> dz = -b.minZ;
            case EAST -> dx = -b.minX;
            case WEST -> dx = 16 - b.maxX;
            default -> {}
        }
        // Either the top of the bounds meets the cell's top (16) or the bottom meets 0.
        double dy = fromCeiling ? 16 - b.maxY : -b.minY; // against the ceiling, or on the floor
        return FleshLayout.moved(turned, (float) dx, (float) dy, (float) dz);
    }

}
