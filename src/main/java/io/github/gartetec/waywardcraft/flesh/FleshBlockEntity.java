package io.github.gartetec.waywardcraft.flesh;

import io.github.gartetec.waywardcraft.combat.BodyPart;
import io.github.gartetec.waywardcraft.registry.WaywardBlockEntities;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/** What a body is made of: the parts, in the one space they share, the other blocks
 * they reach into, and the belongings the body carries. */
public class FleshBlockEntity extends BlockEntity {
    // The first belongings slots, in this order.
    public static final EquipmentSlot[] WORN_SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS,
            EquipmentSlot.FEET, EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND,
    };
    /**
     * 6 worn slots: indices 0-3 armour, 4 main hand, 5 off hand.
     */
    public static final int WORN = WORN_SLOTS.length;
    /** Backpack size — the rest of the inventory. */
    public static final int STORAGE = 9 * 6;
    /**
     * 6 worn + 54 storage = 60 slots; storage starts at index WORN.
     */
    public static final int BELONGINGS = WORN + STORAGE;

    // Replaced, never edited in place, so a reader can hold on to a snapshot.
    private volatile List<FleshPart> parts = List.of();

    /** Other block positions this body's parts reach into. */
    private volatile Set<BlockPos> shared = Set.of();
    public Set<BlockPos> shared() { return shared; }

    /** Swaps in a layout and clears every cache built from the old one. */
    void setParts(List<FleshPart> parts, Set<BlockPos> shared) {
        // Both collections are copied, so the caller's lists can change later without touching
        // this layout.
        this.shared = Set.copyOf(shared);
        this.parts = List.copyOf(parts);
        // Caches are cleared only after the new lists are in place, so a rebuild reads the new
        // layout.
        shapes.clear();
        bounds = null;
        setChanged();
        // Clients need the new shape.
        if (level != null && !level.isClientSide())
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }

    /**
     * Any edit through the container also marks the block entity dirty, or the items would not be
     * saved.
     */
    private final SimpleContainer belongings = new SimpleContainer(BELONGINGS) {
        @Override
        public void setChanged() {
            super.setChanged();
            FleshBlockEntity.this.setChanged(); // saves with the block
        }

        @Override
        public boolean stillValid(Player player) {
            // 64 is 8 blocks squared. A removed body can no longer be used.
            return !FleshBlockEntity.this.isRemoved()
                    && player.distanceToSqr(Vec3.atCenterOf(worldPosition)) < 64;
        }
    };


    // Shapes per section offset; Long.MIN_VALUE holds the origin shape including shared blocks.
    private final Map<Long, VoxelShape> shapes = new ConcurrentHashMap<>();

    /**
     * Offsets are packed with BlockPos.asLong. The origin-plus-shared shape is kept apart under
     * Long.MIN_VALUE.
     */
    private static long key(int dx, int dy, int dz) { return BlockPos.asLong(dx, dy, dz); }

    // Cached world box of the body; cleared when the parts change.
    @Nullable private volatile AABB bounds;

    public FleshBlockEntity(BlockPos pos, BlockState state) {
        super(WaywardBlockEntities.FLESH.get(), pos, state);
    }

    public List<FleshPart> parts() {
        return parts;
    }

    /** The box the whole body fits in, where it stands, or the block itself when it has no parts. */
    public AABB worldBounds() {
        // Reads the volatile once. Two threads may both build the box, and they get the same
        // result.
        AABB b = bounds;
        if (b == null) {
            AABB px = FleshLayout.bounds(parts);
            // Part boxes are in pixels, so dividing by 16 gives blocks: a part box of 0..32 on x
            // becomes 0..2, then is shifted to the block's position.
            b = px == null ? new AABB(worldPosition) : new AABB(
                    px.minX / 16, px.minY / 16, px.minZ / 16,
                    px.maxX / 16, px.maxY / 16, px.maxZ / 16)
                    .move(worldPosition.getX(), worldPosition.getY(), worldPosition.getZ());
            bounds = b;
        }
        return b;
    }

    /** The part whose hitbox this ray goes through first, or -1. */
    public int aimedAt(Vec3 from, Vec3 to) {
        // Both ends go into the same pixel space as the parts: a point at the block's x + 0.5
        // becomes x = 8.
        Vector3f a = toPixels(from);
        Vector3f b = toPixels(to);
        int best = -1;
        double nearest = Double.MAX_VALUE;
        for (int i = 0; i < parts.size(); i++) {
            double t = parts.get(i).hit(a, b);
            // A negative t is a miss. The smallest t is the part met first along the ray.
            if (t >= 0 && t < nearest) {
                nearest = t;
                best = i;
            }
        }
        return best;
    }

    public int aimedAt(Player player) {
        Vec3 eye = player.getEyePosition();
        // The ray reaches one block past the player's interaction range.
        return aimedAt(eye, eye.add(player.getViewVector(1)
                .scale(player.blockInteractionRange() + 1)));
    }

    private Vector3f toPixels(Vec3 world) {
        return new Vector3f(
                (float) ((world.x - worldPosition.getX()) * 16),
                (float) ((world.y - worldPosition.getY()) * 16),
                (float) ((world.z - worldPosition.getZ()) * 16));
    }

    public SimpleContainer belongings() {
        return belongings;
    }

    public boolean hasBelongings() {
        return !belongings.isEmpty();
    }

    /** Empties the body of what it carried and returns it. */
    public List<ItemStack> takeBelongings() {
        List<ItemStack> out = new ArrayList<>();
        for (int i = 0; i < belongings.getContainerSize(); i++) {
            // Removes without per-slot updates; one setChanged at the end covers them all.
            ItemStack s = belongings.removeItemNoUpdate(i);
            if (!s.isEmpty()) {
                out.add(s);
            }
        }
        setChanged();
        return out;
    }

    /** Puts items into the body; returns what did not fit. */
    public List<ItemStack> addBelongings(List<ItemStack> items) {
        List<ItemStack> left = new ArrayList<>();
        for (ItemStack s : items) {
            if (s.isEmpty()) {
                continue;
            }
            // What can be worn goes to its empty worn slot first.
            int worn = wornSlotFor(s);
            // A wearable item takes its worn slot only when that slot is empty. Otherwise it goes
            // to storage like anything else.
            if (worn >= 0 && belongings.getItem(worn).isEmpty()) {
                // Copies are stored, so the stacks in the caller's list are never the ones kept.
                belongings.setItem(worn, s.copy());
                continue;
            }
            ItemStack rest = store(s.copy());
            if (!rest.isEmpty()) {
                left.add(rest);
            }
        }
        return left;
    }

    /** Which {@link #WORN_SLOTS} index an item belongs in, or -1. */
    public static int wornSlotFor(ItemStack s) {
        if (s.getItem() instanceof ArmorItem armor) {
            // Only the four armour slots are searched.
            for (int i = 0; i < 4; i++) {
                if (WORN_SLOTS[i] == armor.getEquipmentSlot()) return i;
            }
        }
        // A shield goes to the last worn slot, the off hand.
        if (s.getItem() instanceof ShieldItem) return WORN_SLOTS.length - 1;
        return -1;
    }

    /** Stacks into matching storage slots, then empty ones. */
    private ItemStack store(ItemStack s) {
        // First pass: top up matching stacks, capped by both the item's and the container's
        // maximum. Example: 50 held, cap 64, 20 incoming: 14 move and 6 remain.
        for (int i = WORN; i < BELONGINGS && !s.isEmpty(); i++) {
            ItemStack in = belongings.getItem(i);
            if (!in.isEmpty() && ItemStack.isSameItemSameComponents(in, s)) {
                int move = Math.min(s.getCount(), Math.min(in.getMaxStackSize(), belongings.getMaxStackSize()) - in.getCount());
                if (move > 0) {
                    in.grow(move);
                    s.shrink(move);
                }
            }
        }
        // Second pass: the remainder goes whole into the first empty storage slot, and count 0
        // ends the loop.
        for (int i = WORN; i < BELONGINGS && !s.isEmpty(); i++) {
            if (belongings.getItem(i).isEmpty()) {
                belongings.setItem(i, s.copy());
                s.setCount(0);
            }
        }
        belongings.setChanged();
        // EMPTY when everything fit; otherwise the leftover stack.
        return s.isEmpty() ? ItemStack.EMPTY : s;
    }

    /** Whether this holds a torso. */
    public boolean isBody() {
        for (FleshPart p : parts) {
            if (p.part() == BodyPart.TORSO) return true;
        }
        return false;
    }

    /** The head of a dead player, or null. */
    @Nullable
    public FleshPart deathHead() {
        for (FleshPart p : parts) {
            if (p.part() == BodyPart.HEAD && p.death() != null && p.death().isSomeone()) return p;
        }
        return null;
    }

    /** The shape of the parts in a section, in that section's coordinates. {@code (0,0,0)} also
     * takes in the portions lying in the shared blocks. */
    public VoxelShape shapeAt(int cx, int cy, int cz) {
        if (cx == 0 && cy == 0 && cz == 0) {
            // The origin shape is cached apart from the per-section shapes because it also
            // includes the shared blocks.
            VoxelShape all = shapes.get(Long.MIN_VALUE);
            if (all != null) return all;
            // The origin section, then the portion of the parts in every shared block.
            VoxelShape s = ownShape(0, 0, 0);
            for (BlockPos c : shared) {
                s = Shapes.or(s, FleshStructure.portionIn(parts, c, 0).move(c.getX(), c.getY(), c.getZ()));
            }
            VoxelShape made = s.optimize();
            // If another thread stored a shape first, that one is returned, so all callers share
            // one instance.
            VoxelShape had = shapes.putIfAbsent(Long.MIN_VALUE, made);
            return had != null ? had : made;
        }
        return ownShape(cx, cy, cz);
    }

    private VoxelShape ownShape(int cx, int cy, int cz) {
        return shapes.computeIfAbsent(key(cx, cy, cz), k -> {
            VoxelShape s = Shapes.empty();
            // Each part is clipped to the section's pixel range and shifted to local coordinates:
            // for cx = 1, x is clipped to 16..32, which becomes 0..16.
            double ox = cx * 16, oy = cy * 16, oz = cz * 16;
            for (FleshPart part : parts) {
                AABB b = part.box();
                double x0 = Math.max(b.minX, ox);
                double y0 = Math.max(b.minY, oy);
                double z0 = Math.max(b.minZ, oz);
                double x1 = Math.min(b.maxX, ox + 16);
                double y1 = Math.min(b.maxY, oy + 16);
                double z1 = Math.min(b.maxZ, oz + 16);
                // A part that misses the section, or only touches it, leaves an extent under 0.001
                // pixel and adds nothing.
                if (x1 - x0 < 1e-3 || y1 - y0 < 1e-3 || z1 - z0 < 1e-3) continue;
                s = Shapes.or(s, Block.box(x0 - ox, y0 - oy, z0 - oz, x1 - ox, y1 - oy, z1 - oz));
            }
            return s.optimize();
        });
    }

    // ---- persistence ----------------------------------------------------------------

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        savePartsTo(tag);
        // All 60 slots are written in slot order, so the indices saved are the container's own.
        NonNullList<ItemStack> items = NonNullList.withSize(BELONGINGS, ItemStack.EMPTY);
        for (int i = 0; i < BELONGINGS; i++) {
            items.set(i, belongings.getItem(i));
        }
        ContainerHelper.saveAllItems(tag, items, registries);
        // Marks a save whose list starts with the worn slots; loading reads this flag.
        tag.putBoolean("worn", true);
    }

    private void savePartsTo(CompoundTag tag) {
        ListTag list = new ListTag();
        for (FleshPart p : parts) {
            list.add(p.save());
        }
        tag.put("parts", list);
        long[] s = new long[shared.size()];
        int i = 0;
        for (BlockPos c : shared) s[i++] = c.asLong();
        tag.putLongArray("shared", s);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Parts that fail to load are skipped.
        List<FleshPart> loaded = new ArrayList<>();
        ListTag list = tag.getList("parts", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            FleshPart p = FleshPart.load(list.getCompound(i));
            if (p != null) loaded.add(p);
        }
        // Parts that fail to load are simply absent; the body loads with the rest.
        parts = List.copyOf(loaded);
        Set<BlockPos> sh = new HashSet<>();
        for (long l : tag.getLongArray("shared")) sh.add(BlockPos.of(l));
        shared = Set.copyOf(sh);
        // Caches built from the previous parts are dropped, so they rebuild from what was loaded.
        shapes.clear();
        bounds = null;

        // Without an "Items" tag, the belongings are left as they were.
        if (tag.contains("Items")) {
            NonNullList<ItemStack> items = NonNullList.withSize(BELONGINGS, ItemStack.EMPTY);
            ContainerHelper.loadAllItems(tag, items, registries);
            // A body saved without the "worn" flag had no worn slots: its list starts at
            // what is now the backpack.
            int shift = tag.getBoolean("worn") ? 0 : WORN;
            // Every slot is cleared first, so slots missing from the tag end up empty.
            for (int i = 0; i < BELONGINGS; i++) {
                belongings.setItem(i, ItemStack.EMPTY);
            }
            for (int i = 0; i + shift < BELONGINGS; i++) {
                belongings.setItem(i + shift, items.get(i));
            }
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients get only parts and shared blocks, which is enough for shape and rendering.
        // Belongings stay on the server.
        CompoundTag tag = new CompoundTag();
        savePartsTo(tag);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet carries the update tag, so it holds only the layout.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
