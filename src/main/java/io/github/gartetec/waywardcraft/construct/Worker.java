package io.github.gartetec.waywardcraft.construct;

import com.mojang.authlib.GameProfile;

import io.github.gartetec.waywardcraft.entity.ConstructEntity;
import io.github.gartetec.waywardcraft.world.BlockPermission;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;

import org.jetbrains.annotations.Nullable;

/**
 * What a construct does in the world, on its hands and pack: reach, the pack, working blocks
 * and using items by running the real player logic in a {@link FakePlayer}, picking up drops,
 * reaching into storage, and matching items and blocks against names.
 */
public final class Worker {
    private Worker() {}

    // ─── reach ───────────────────────────────────────────────────────────────────────────────────

    /** The construct's reach, in blocks: a base of 4.5, plus its extra reach and the reach perk. */
    public static double reach(ConstructEntity c) {
        return 4.5 + c.extraReach() + ConstructSkillTrees.perk(c, "reach");
    }

    /** Is the block's centre within reach of the construct's eyes? Distance only, no line of sight. */
    public static boolean inReach(ConstructEntity c, BlockPos pos) {
        double r = reach(c);
        // Compares squared distances to skip a square root. Base reach 4.5 gives 20.25.
        return c.getEyePosition().distanceToSqr(Vec3.atCenterOf(pos)) <= r * r;
    }

    // ─── the construct's own hand ──────────────────────────────────────────────────────────────

    private static final GameProfile HANDS =
            new GameProfile(UUID.fromString("7c0b1d8e-2f3a-4b8e-9a51-5c3e1f2d0a77"), "[Construct]");

    /** A FakePlayer wearing the construct as its body: its position, its facing, its held item. */
    private static FakePlayer hands(ConstructEntity c, @Nullable Vec3 at, ItemStack held) {
        FakePlayer p = FakePlayerFactory.get((ServerLevel) c.level(), HANDS);
        // The fake player is fetched by level and profile each call, so it starts cleared.
        // Leftovers from an earlier use are not counted again. The clear must come before the held
        // item is set, or it would wipe it.
        p.getInventory().clearContent();
        float yaw = c.getYRot();
        float pitch = c.getXRot();
        if (at != null) { // face what we work, so it works
            Vec3 d = at.subtract(c.getEyePosition());
            // Turns the offset into a player yaw, which is 0 when facing +z. Target straight at
            // +z: atan2(1, 0) = 90°, minus 90 gives yaw 0.
            yaw = (float) (Math.toDegrees(Math.atan2(d.z, d.x)) - 90.0);
            // Pitch is negative when looking up. A target 1 up and 1 across gives atan2(1, 1) =
            // 45°, so pitch -45.
            pitch = (float) -Math.toDegrees(Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)));
        }
        p.moveTo(c.getX(), c.getY(), c.getZ(), yaw, pitch);
        p.setItemInHand(InteractionHand.MAIN_HAND, held);
        p.setShiftKeyDown(false);
        return p;
    }

    /** Hand back what the fake player holds to the construct's hand, put anything else it got
     * into the pack (or drop it), and close any container it opened. */
    private static void release(ConstructEntity c, FakePlayer p) {
        // what the fake hand still holds is the construct's work — back to hand…
        ItemStack held = p.getMainHandItem();
        c.setItemSlot(EquipmentSlot.MAINHAND, held.isEmpty() ? ItemStack.EMPTY : held);
        // The main hand is a slot of the fake player's inventory, so it must be emptied here
        // first. Otherwise the loop below would also give the held stack to the pack, and it would
        // exist twice.
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // …and whatever the body picked up (items from right-clicks) into its pack
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            ItemStack s = p.getInventory().removeItemNoUpdate(i);
            if (!s.isEmpty()) giveOrDrop(c, s);
        }
        // An open menu would stay on the shared fake player into its next use.
        if (p.containerMenu != p.inventoryMenu) p.closeContainer(); // an opened chest doesn't stay with it
    }

    // ─── the pack ───────────────────────────────────────────────────────────────────────────────────

    public static ConstructPack pack(ConstructEntity c) { return c.inventory(); }

    /** Put {@code stack} into the pack; returns what wouldn't fit (empty when all went in). */
    public static ItemStack give(ConstructEntity c, ItemStack stack) {
        if (stack.isEmpty()) return ItemStack.EMPTY;
        return pack(c).addItem(stack);
    }

    /** Give or, all full, drop at its feet. */
    public static void giveOrDrop(ConstructEntity c, ItemStack stack) {
        ItemStack left = give(c, stack);
        if (!left.isEmpty()) c.spawnAtLocation(left);
    }

    /** Is every slot of the pack taken? */
    public static boolean isFull(ConstructEntity c) {
        SimpleContainer pack = pack(c);
        // A slot holding a partial stack counts as taken, so full here does not mean nothing more
        // fits. A pack of zero slots reads as full.
        for (int i = 0; i < pack.getContainerSize(); i++) if (pack.getItem(i).isEmpty()) return false;
        return true;
    }

    /**
     * How much does it have, of a kind? Counted across the pack and the hands both — a log in the
     * hand is still a log at hand.
     */
    public static int count(ConstructEntity c, Predicate<ItemStack> test) {
        int n = 0;
        SimpleContainer pack = pack(c);
        for (int i = 0; i < pack.getContainerSize(); i++) if (test.test(pack.getItem(i))) n += pack.getItem(i).getCount();
        // Both hands are counted, so take() below can draw from them too.
        for (InteractionHand h : InteractionHand.values()) if (test.test(c.getItemInHand(h))) n += c.getItemInHand(h).getCount();
        return n;
    }

    public static int count(ConstructEntity c, Item item) { return count(c, s -> s.is(item)); }

    /**
     * Take up to {@code n} matching items out of the pack — reaching into the hands too —
     * returned as one stack of a single kind.
     */
    public static ItemStack take(ConstructEntity c, Predicate<ItemStack> test, int n) {
        ItemStack out = ItemStack.EMPTY;
        SimpleContainer pack = pack(c);
        // With n ≤ 0 nothing is taken and EMPTY is returned. Example: n = 10 over slots of 6 and 8
        // logs takes 6, then 4, leaving 4.
        for (int i = 0; i < pack.getContainerSize() && n > 0; i++) {
            ItemStack s = pack.getItem(i);
            if (s.isEmpty() || !test.test(s)) continue;
            // Only the first matching kind is taken. Other matching kinds are skipped so the
            // result stays one stack.
            if (!out.isEmpty() && !ItemStack.isSameItemSameComponents(out, s)) continue;
            // split changes the pack's stack in place and leaves the rest in the slot.
            ItemStack part = s.split(Math.min(n, s.getCount()));
            n -= part.getCount();
            if (out.isEmpty()) out = part; else out.grow(part.getCount());
            pack.setChanged(); // splitting in place needs a change notice
        }
        for (InteractionHand h : InteractionHand.values()) {
            ItemStack s = c.getItemInHand(h);
            if (n <= 0 || s.isEmpty() || !test.test(s)) continue;
            if (!out.isEmpty() && !ItemStack.isSameItemSameComponents(out, s)) continue;
            // The hand's stack is split in place. No setItemSlot is needed, and an emptied hand
            // stack reads as empty.
            ItemStack part = s.split(Math.min(n, s.getCount()));
            n -= part.getCount();
            if (out.isEmpty()) out = part; else out.grow(part.getCount());
        }
        return out;
    }

    /**
     * Make sure something matching {@code test} is in the hand. Swaps rather than piles: what
     * was there goes back to the pack, where it belongs.
     */
    public static boolean wield(ConstructEntity c, Predicate<ItemStack> test) {
        if (test.test(c.getMainHandItem())) return true;
        SimpleContainer pack = pack(c);
        for (int i = 0; i < pack.getContainerSize(); i++) {
            ItemStack s = pack.getItem(i);
            if (s.isEmpty() || !test.test(s)) continue;
            // The held stack goes into the found slot even when it is empty, so this is a swap and
            // never a merge. Only the main hand is tested.
            pack.setItem(i, c.getMainHandItem());
            c.setItemSlot(EquipmentSlot.MAINHAND, s);
            return true;
        }
        return false;
    }

    /** Stow whatever is in hand; what doesn't fit stays in the hand. */
    public static void emptyHand(ConstructEntity c) {
        ItemStack held = c.getMainHandItem();
        if (held.isEmpty()) return;
        ItemStack left = give(c, held);
        // Whatever give() could not fit is put back in the hand, so nothing is lost.
        c.setItemSlot(EquipmentSlot.MAINHAND, left);
    }

    /**
     * The best tool in the pack for this block, into the hand, if it beats what is held. A
     * worn-out pick is no pick.
     */
    public static void wieldBestFor(ConstructEntity c, BlockState state) {
        float best = speed(c.getMainHandItem(), state);
        int bestSlot = -1;
        SimpleContainer pack = pack(c);
        for (int i = 0; i < pack.getContainerSize(); i++) {
            float s = speed(pack.getItem(i), state);
            // The 0.001 margin means a tie keeps what is held, so equal tools are not swapped back
            // and forth.
            if (s > best + 0.001f) { best = s; bestSlot = i; }
        }
        if (bestSlot >= 0) {
            ItemStack tool = pack.getItem(bestSlot);
            pack.setItem(bestSlot, c.getMainHandItem());
            c.setItemSlot(EquipmentSlot.MAINHAND, tool);
        }
    }

    /**
     * How fast {@code s} breaks that — a tool at its last point of durability scores a tenth,
     * so it isn't chosen and broken.
     */
    private static float speed(ItemStack s, BlockState state) {
        // An empty hand breaks at speed 1, the baseline a tool must beat.
        if (s.isEmpty()) return 1f;
        float v = s.getDestroySpeed(state);
        // One use or fewer left. A pick with speed 8 then scores 0.8, below a bare hand's 1, so it
        // is never chosen over an empty hand.
        if (s.isDamageableItem() && s.getMaxDamage() - s.getDamageValue() <= 1) v *= 0.1f;
        return v;
    }

    /** Is this tool good for work — or is it about to break itself? (For the predicates.) */
    public static boolean usable(ItemStack s) {
        return !s.isEmpty()
                && (!s.isDamageableItem() || s.getMaxDamage() - s.getDamageValue() > 1);
    }

    /**
     * Is this cheap scaffold: dirt, overworld or nether base stone, or cobblestone of some kind,
     * placed as a plain block?
     */
    public static boolean isScaffold(ItemStack s) {
        if (!(s.getItem() instanceof BlockItem bi)) return false;
        Block block = bi.getBlock();
        // falling blocks and blocks with block entities don't make scaffold
        if (block instanceof FallingBlock || block instanceof EntityBlock) return false;
        // Tags are read from the block's default state.
        BlockState state = block.defaultBlockState();
        return state.is(BlockTags.DIRT)
                || state.is(BlockTags.BASE_STONE_OVERWORLD)
                || state.is(BlockTags.BASE_STONE_NETHER)
                || s.is(Items.COBBLESTONE) || s.is(Items.COBBLED_DEEPSLATE)
                || s.is(Items.MOSSY_COBBLESTONE);
    }

    /** Asks the block permissions as the master player, or as the construct itself without one. */
    public static boolean mayBreak(ConstructEntity c, BlockPos pos) {
        // With a master player the permissions are the player's, otherwise the construct's own.
        Entity actor = c.masterPlayer() != null ? c.masterPlayer() : c;
        return BlockPermission.mayBreak(c.level(), pos, actor);
    }

    public static boolean mayPlace(ConstructEntity c, BlockPos pos) {
        Entity actor = c.masterPlayer() != null ? c.masterPlayer() : c;
        return BlockPermission.mayPlace(c.level(), pos, actor);
    }

    /** Is that a breakable block — not air, not liquid, not unbreakable? */
    public static boolean breakable(ServerLevel level, BlockPos pos, BlockState state) {
        // A destroy speed below zero marks an unbreakable block.
        return !state.isAir() && !state.liquid() && state.getDestroySpeed(level, pos) >= 0f;
    }

    // ─── working the world ───────────────────────────────────────────────────────────────

    /** Break progress per tick on this block with the held tool, as a player would get it,
     * scaled up by the work_speed perk. */
    public static float progress(ConstructEntity c, BlockPos pos) {
        ServerLevel level = (ServerLevel) c.level();
        BlockState state = level.getBlockState(pos);
        FakePlayer p = hands(c, Vec3.atCenterOf(pos), c.getMainHandItem());
        // An airborne player mines slower, so the fake player is set on the ground.
        p.setOnGround(true); // no airborne mining penalty
        float f = state.getDestroyProgress(p, level, pos);
        // Nothing was used here, so release is skipped. Clearing the fake hand keeps the
        // construct's tool from lingering in the fake player.
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY); // the tool stays the construct's
        // Example: a per-tick progress of 0.05 with a work_speed perk of 0.2 gives 0.05 × 1.25 ×
        // 1.2 = 0.075. That is about 14 ticks instead of 20.
        return f * 1.25f * (float) (1.0 + ConstructSkillTrees.perk(c, "work_speed"));
    }

    /**
     * Break the block as a player would: drops, wear on the tool, effects. Then the drops nearby
     * are collected into the pack and the break is credited to the skill trees.
     */
    public static boolean destroy(ConstructEntity c, BlockPos pos) {
        ServerLevel level = (ServerLevel) c.level();
        if (!mayBreak(c, pos)) return false;
        // The state is read before breaking, since afterwards the position holds what replaced it.
        BlockState was = level.getBlockState(pos); // read before the block goes and takes it with it
        FakePlayer p = hands(c, Vec3.atCenterOf(pos), c.getMainHandItem());
        boolean done;
        // The finally hands the tool and any pickups back even if the break throws.
        try { done = p.gameMode.destroyBlock(pos); } finally { release(c, p); } // back to the construct
        // The breaker id must be the one the crack overlay was shown under, here the construct's
        // entity id.
        level.destroyBlockProgress(c.getId(), pos, -1); // clear the crack overlay
        if (done) {
            // a scavenger sweeps wider and takes older drops too
            boolean scavenger = ConstructSkillTrees.perk(c, "scavenger") > 0;
            // inflate(1.5) on a one-block box gives 4×4×4 blocks, and 4.0 gives 9×9×9. Without the
            // perk only items under 20 ticks old are taken, which are the drops of this break.
            collect(c, new AABB(pos).inflate(scavenger ? 4.0 : 1.5), !scavenger);
            ConstructSkillTrees.earn(c, ConstructSkillTrees.breakValue(c, was));
        }
        return done;
    }

    /**
     * Use the thing in the hand on a block, at {@code hit} within it. A use that consumes the
     * action is credited to the skill trees.
     */
    public static InteractionResult useOn(ConstructEntity c, BlockPos pos, Direction face, Vec3 hit) {
        ServerLevel level = (ServerLevel) c.level();
        // Passes only if both the clicked block and the block on the clicked face may be placed on,
        // since the use acts on the clicked block and a placement lands on the adjacent block.
        if (!mayPlace(c, pos) || !mayPlace(c, pos.relative(face))) return InteractionResult.FAIL;
        // The hit is relative to the block's corner, each part in 0..1. (0.5, 1, 0.5) with face UP
        // is the top centre.
        Vec3 at = new Vec3(pos.getX() + hit.x, pos.getY() + hit.y, pos.getZ() + hit.z);
        FakePlayer p = hands(c, at, c.getMainHandItem());
        try {
            InteractionResult r = p.gameMode.useItemOn(p, level, p.getMainHandItem(),
                    InteractionHand.MAIN_HAND, new BlockHitResult(at, face, pos, false));
            // the work actually landed (not FAIL, not PASS)
            if (r.consumesAction()) ConstructSkillTrees.earn(c, ConstructSkillTrees.useValue(c));
            return r;
        } finally { release(c, p); } // what the use left behind comes home with us
    }

    /**
     * Use the thing in the hand with no block targeted, like a player's click into the air.
     */
    public static InteractionResult use(ConstructEntity c) {
        ServerLevel level = (ServerLevel) c.level();
        // With no target the construct's own yaw and pitch are kept.
        FakePlayer p = hands(c, null, c.getMainHandItem());
        try { return p.gameMode.useItem(p, level, p.getMainHandItem(), InteractionHand.MAIN_HAND); }
        finally { release(c, p); } // what the use left behind comes home with us
    }

    /** Use the thing in the hand on an entity — shears on a sheep, a bucket on a cow. */
    public static InteractionResult useOnEntity(ConstructEntity c, Entity target) {
        FakePlayer p = hands(c, target.getEyePosition(), c.getMainHandItem());
        try { return p.interactOn(target, InteractionHand.MAIN_HAND); }
        finally { release(c, p); } // what the use left behind comes home with us
    }

    /**
     * Pull dropped items in the box into the pack; returns how many items were taken. What
     * doesn't fit stays on the ground.
     *
     * <p>{@code fresh} limits it to items less than 20 ticks old.
     */
    public static int collect(ConstructEntity c, AABB box, boolean fresh) {
        int n = 0;
        for (ItemEntity item : c.level().getEntitiesOfClass(ItemEntity.class, box,
                e -> e.isAlive() && !e.getItem().isEmpty() && (!fresh || e.getAge() < 20))) {
            // The copy is given to the pack. The entity is then removed, or left holding only the
            // remainder, so no item is counted twice.
            ItemStack stack = item.getItem().copy();
            int before = stack.getCount();
            ItemStack left = give(c, stack);
            // Counts items, not stacks. A stack of 64 with 40 fitting adds 40.
            n += before - left.getCount();
            if (left.isEmpty()) item.discard(); else item.setItem(left);
        }
        return n;
    }

    // ─── storage — reaching into chests ─────────────────────────────────────────────────

    /** A store: its block position, its item handler, and whether it is virtual. */
    public record Store(BlockPos pos, IItemHandler handler, boolean virtual) {
        /**
         * A store made without the flag is not virtual.
         */
        public Store(BlockPos pos, IItemHandler handler) { this(pos, handler, false); }
    }

    /**
     * The block's inventory as an {@link IItemHandler}. Tried without a side, then on
     * {@code face}, then on every side in turn.
     */
    @Nullable
    public static IItemHandler handlerAt(ServerLevel level, BlockPos pos, @Nullable Direction face) {
        // The side-less query comes first. If a face is given, it is tried next, then each of the
        // six sides. Null when none gives a handler.
        IItemHandler h = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, null);
        if (h == null && face != null) h = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, face);
        if (h == null) for (Direction d : Direction.values()) {
            h = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, d);
            if (h != null) return h;
        }
        return h;
    }

    /** Words in a block id's path that mark the block as storage. */
    private static final String[] STORAGE_WORDS =
            {"chest", "barrel", "shelf", "shulker_box", "hopper", "crate", "drawer", "relay"};

    /** Is this block storage by name — does its id path contain one of the storage words? */
    public static boolean isStorage(ServerLevel level, BlockPos p) {
        String id = BuiltInRegistries.BLOCK.getKey(level.getBlockState(p).getBlock()).getPath();
        // A substring test, so any path containing a word counts. trapped_chest matches "chest".
        for (String w : STORAGE_WORDS) if (id.contains(w)) return true;
        return false;
    }

    /**
     * Every storage block with an item handler inside a work area, nearest to {@code from}
     * first. Found through the loaded chunks' block entities, not by scanning every block.
     */
    public static List<Store> stores(ServerLevel level, ConstructOrders.Area area, BlockPos from) {
        List<Store> out = new ArrayList<>();
        // >> 4 turns a block coordinate into a chunk coordinate and floors negatives: -1 >> 4 =
        // -1, 15 >> 4 = 0.
        int cx0 = area.min().getX() >> 4, cx1 = area.max().getX() >> 4;
        int cz0 = area.min().getZ() >> 4, cz1 = area.max().getZ() >> 4;
        for (int cx = cx0; cx <= cx1; cx++) for (int cz = cz0; cz <= cz1; cz++) {
            // Unloaded chunks are skipped, so a search never loads a chunk. Stores there are not
            // found.
            if (!level.hasChunk(cx, cz)) continue;
            LevelChunk chunk = level.getChunk(cx, cz);
            for (BlockEntity be : chunk.getBlockEntities().values()) {
                BlockPos p = be.getBlockPos();
                if (!area.contains(p)) continue;
                // storage blocks only, not the slots of machines
                if (!isStorage(level, p)) continue;
                IItemHandler h = handlerAt(level, p, null);
                // Stores with zero slots are left out so callers always have a slot to try.
                if (h != null && h.getSlots() > 0) out.add(new Store(p.immutable(), h));
            }
        }
        // Sorted by squared distance, which has the same order as true distance.
        out.sort(Comparator.comparingDouble(s -> s.pos().distSqr(from)));
        return out;
    }

    /** Put a stack into a specific slot if it fits, then stack what's left in anywhere else.
     *  Returns what wouldn't fit anywhere. */
    public static ItemStack insert(IItemHandler h, ItemStack stack, int slot) {
        // An out-of-range slot skips straight to stacked insertion anywhere.
        if (slot >= 0 && slot < h.getSlots()) stack = h.insertItem(slot, stack, false);
        if (stack.isEmpty()) return stack;
        return ItemHandlerHelper.insertItemStacked(h, stack, false);
    }

    /** Up to {@code n} matching items out of a handler, trying {@code slot} first and then the
     * rest. Several slots gladly; one kind of item only, per call. */
    public static ItemStack extract(IItemHandler h, Predicate<ItemStack> test, int n, int slot) {
        ItemStack out = ItemStack.EMPTY;
        // the given slot first, then every other slot in order
        List<Integer> order = new ArrayList<>();
        // A slot out of range, such as -1, just means every slot in order.
        if (slot >= 0 && slot < h.getSlots()) order.add(slot);
        for (int i = 0; i < h.getSlots(); i++) if (i != slot) order.add(i);
        for (int i : order) {
            if (n <= 0) break;
            ItemStack in = h.getStackInSlot(i);
            if (in.isEmpty() || !test.test(in)) continue;
            if (!out.isEmpty() && !ItemStack.isSameItemSameComponents(out, in)) continue;
            // Capped at the stack size, since one extraction gives at most one stack.
            ItemStack got = h.extractItem(i, Math.min(n, in.getMaxStackSize()), false);
            if (got.isEmpty()) continue;
            n -= got.getCount();
            if (out.isEmpty()) out = got; else out.grow(got.getCount());
        }
        return out;
    }

    // ─── matching — what the orders call things ──────────────────────────────────────────────────

    /** The item with this id, if there is one. */
    @Nullable
    public static Item item(String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        // The containsKey check decides existence. The registry get alone would not say whether
        // the id is there.
        return rl != null && BuiltInRegistries.ITEM.containsKey(rl) ? BuiltInRegistries.ITEM.get(rl) : null;
    }

    public static String id(Item item) { return BuiltInRegistries.ITEM.getKey(item).toString(); }

    /** Does any of the names match this stack? */
    public static boolean matches(List<String> names, ItemStack stack) {
        // Note the opposite rule in blockMatches, where an empty list matches nothing.
        if (names.isEmpty()) return true; // an empty list matches anything
        for (String n : names)
            if (matches(n, stack)) return true;
        return false;
    }

    /** Does this stack match the name? {@code #ns:tag} is an item tag, a bare id its item. */
    public static boolean matches(String name, ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (name.startsWith("#")) {
            ResourceLocation rl = ResourceLocation.tryParse(name.substring(1));
            return rl != null && stack.is(TagKey.create(Registries.ITEM, rl));
        }
        ResourceLocation rl = ResourceLocation.tryParse(name);
        // tryParse gives a bare id the minecraft namespace, so "stone" matches minecraft:stone.
        // Malformed names match nothing.
        return rl != null && BuiltInRegistries.ITEM.getKey(stack.getItem()).equals(rl);
    }

    /** Does any of the names match this block-state? Same forms as above, resolved against
     *  the block registry and block tags. An empty list matches nothing. */
    public static boolean blockMatches(List<String> names, BlockState state) {
        // An empty list falls through to false.
        for (String n : names) {
            if (n.startsWith("#")) {
                ResourceLocation rl = ResourceLocation.tryParse(n.substring(1));
                if (rl != null && state.is(TagKey.create(Registries.BLOCK, rl))) return true;
                continue;
            }
            ResourceLocation rl = ResourceLocation.tryParse(n);
            if (rl != null && BuiltInRegistries.BLOCK.getKey(state.getBlock()).equals(rl)) return true;
        }
        return false;
    }
}
