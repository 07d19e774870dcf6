package io.github.gartetec.waywardcraft.construct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Records what a player does into a Program:
 *
 * - use an item (or hand) on a block     → USE_ON
 * - use a container and move stacks      → CONTAINER (the USE_ON step is replaced)
 * - break a block                        → BREAK
 * - use a held item in the air           → USE
 * - attack / right-click an entity       → ATTACK / INTERACT
 * - toss a stack                         → DROP
 * - pick up an item nearby               → PICKUP
 * - craft an item                        → CRAFT
 * - walk                                 → MOVE, every STRIDE blocks on the ground
 *
 * Fake players are never recorded.
 */
public final class Recording {
    private Recording() {}

    /** Distance walked between recorded MOVE steps. */
    private static final double STRIDE = 3.0;

    public static void init() {
        // Registering the class rather than an instance subscribes only the static handlers.
        NeoForge.EVENT_BUS.register(Recording.class);
    }

    /** One player's open session: the steps so far and where the last move was marked. */
    private static final class Session {
        final ServerPlayer player;
        final BlockPos start;
        final List<Program.Step> steps = new ArrayList<>();
        Vec3 lastMark;
        /** The last USE_ON step, the container it opened, and that container's contents at opening. */
        int lastUseIndex = -1;
        long lastUseTick;
        @Nullable AbstractContainerMenu open;
        int openIndex = -1;
        Map<Integer, ItemStack> before = new HashMap<>();

        Session(ServerPlayer player) {
            this.player = player;
            this.start = player.blockPosition();
            this.lastMark = player.position();
        }

        /**
         * Steps past the cap are dropped without notice.
         */
        void add(Program.Step s) {
            if (steps.size() < Program.MAX_STEPS) steps.add(s);
        }
    }

    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    public static boolean isRecording(Player player) {
        return SESSIONS.containsKey(player.getUUID());
    }

    /** Begin recording, replacing any earlier session of this player. */
    public static void start(ServerPlayer player) {
        // put replaces any earlier session, discarding its steps.
        SESSIONS.put(player.getUUID(), new Session(player));
    }

    /** Abandon the recording without keeping it. */
    public static void stop(ServerPlayer player) {
        SESSIONS.remove(player.getUUID());
    }

    /**
     * Ends the session as a Program from the start position to where the
     * player now stands. Trailing moves are trimmed, so a recording without
     * any action yields an empty program.
     */
    public static Program finish(ServerPlayer player) {
        Session s = SESSIONS.remove(player.getUUID());
        if (s == null) return Program.EMPTY;
        // Moves after the last action are left out; they also would not affect any action.
        while (!s.steps.isEmpty() && s.steps.get(s.steps.size() - 1).kind() == Program.Kind.MOVE) {
            s.steps.remove(s.steps.size() - 1);
        }
        if (s.steps.isEmpty()) return Program.EMPTY;
        // The end is taken now, so it is where the player stands when finishing, not where the
        // last step was.
        return new Program(s.start, player.blockPosition(), List.copyOf(s.steps));
    }

    /** The player's own live session — never recorded from a fake player. */
    @Nullable
    private static Session session(@Nullable Player player) {
        // Only real server-side players are recorded; client players and fake players get no
        // session.
        if (!(player instanceof ServerPlayer sp) || player instanceof FakePlayer) {
            return null;
        }
        Session s = SESSIONS.get(player.getUUID());
        // A session is used only by the player object that started it. Another ServerPlayer with
        // the same UUID is ignored.
        return s != null && s.player == sp ? s : null;
    }

    private static boolean near(Session s, BlockPos pos) {
        // Reach gets 2 blocks of slack and is compared squared; a range of 4.5 allows a squared
        // distance up to 42.25.
        double reach = s.player.blockInteractionRange() + 2.0;
        return s.player.getEyePosition().distanceToSqr(Vec3.atCenterOf(pos)) <= reach * reach;
    }

    /** The item id a program step reads ("" for an empty hand). */
    private static String id(ItemStack stack) {
        return stack.isEmpty() ? "" : BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
    }

    @SubscribeEvent
    public static void onTick(PlayerTickEvent.Post event) {
        Session s = session(event.getEntity());
        if (s == null) return;
        ServerPlayer p = s.player;
        // Marks are set only on the ground, so jumping or falling never add a MOVE. A 3-block
        // stride spent mid-air is marked on landing.
        if (p.position().distanceTo(s.lastMark) >= STRIDE && p.onGround()) {
            s.lastMark = p.position();
            s.add(Program.Step.of(Program.Kind.MOVE, p.blockPosition()));
        }
    }

    /**
     * Lowest priority with the cancel check records only breaks that no other handler cancelled.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (event.isCanceled()) return;
        Session s = session(event.getPlayer());
        if (s == null || !near(s, event.getPos())) return;
        // For BREAK the item field holds the block id, with count 0.
        s.add(Program.Step.of(Program.Kind.BREAK, event.getPos())
                .with(BuiltInRegistries.BLOCK.getKey(event.getState().getBlock()).toString(), 0));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onUseOn(PlayerInteractEvent.RightClickBlock event) {
        // Right-click fires once per hand; only the main hand is kept so one click makes one step.
        if (event.isCanceled() || event.getHand() != InteractionHand.MAIN_HAND) return;
        // The recorder itself is never recorded.
        if (event.getItemStack().getItem() instanceof ConstructRecorderItem) return;
        Session s = session(event.getEntity());
        if (s == null || !near(s, event.getPos())) return;
        BlockPos pos = event.getPos();
        // The hit is made relative to the block's corner. A hit at (10.5, 65.0, -3.25) on block
        // (10, 64, -4) becomes (0.5, 1.0, 0.75).
        Vec3 hit = event.getHitVec().getLocation().subtract(pos.getX(), pos.getY(), pos.getZ());
        int n = s.steps.size();
        s.add(Program.Step.of(Program.Kind.USE_ON, pos)
                .with(id(event.getItemStack()), 0)
                .on(event.getFace() == null ? Direction.UP : event.getFace(), hit));
        // A container opened right after this use turns the step into a CONTAINER step.
        s.lastUseIndex = s.steps.size() > n ? s.steps.size() - 1 : -1;
        s.lastUseTick = event.getLevel().getGameTime();
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onUse(PlayerInteractEvent.RightClickItem event) {
        if (event.isCanceled() || event.getHand() != InteractionHand.MAIN_HAND) return;
        // Using an empty hand in the air is not recorded.
        if (event.getItemStack().isEmpty()) return;
        if (event.getItemStack().getItem() instanceof ConstructRecorderItem) return;
        Session s = session(event.getEntity());
        if (s == null) return;
        s.add(Program.Step.of(Program.Kind.USE, event.getEntity().blockPosition())
                .with(id(event.getItemStack()), 0));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        if (event.isCanceled() || event.getHand() != InteractionHand.MAIN_HAND) return;
        Session s = session(event.getEntity());
        if (s == null || !near(s, event.getTarget().blockPosition())) return;
        s.add(Program.Step.of(Program.Kind.INTERACT, event.getTarget().blockPosition())
                .with(id(event.getItemStack()), 0)
                .entity(BuiltInRegistries.ENTITY_TYPE.getKey(event.getTarget().getType()).toString()));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onAttack(AttackEntityEvent event) {
        if (event.isCanceled()) return;
        Session s = session(event.getEntity());
        if (s == null || !near(s, event.getTarget().blockPosition())) return;
        String type = BuiltInRegistries.ENTITY_TYPE.getKey(event.getTarget().getType()).toString();
        // Repeated hits on the same entity type are recorded once.
        if (!s.steps.isEmpty()) {
            Program.Step last = s.steps.get(s.steps.size() - 1);
            if (last.kind() == Program.Kind.ATTACK && last.entity().equals(type)) return;
        }
        s.add(Program.Step.of(Program.Kind.ATTACK, event.getTarget().blockPosition()).entity(type));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onToss(ItemTossEvent event) {
        if (event.isCanceled()) return;
        Session s = session(event.getPlayer());
        if (s == null) return;
        // The count is taken from the tossed item entity, so it is the whole stack tossed at once.
        ItemStack stack = event.getEntity().getItem();
        s.add(Program.Step.of(Program.Kind.DROP, event.getPlayer().blockPosition())
                .with(id(stack), stack.getCount()));
    }

    @SubscribeEvent
    public static void onPickup(ItemEntityPickupEvent.Post event) {
        Session s = session(event.getPlayer());
        if (s == null) return;
        BlockPos at = event.getItemEntity().blockPosition();
        // Only pickups within reach count.
        if (!near(s, at)) return;
        // A pickup close to the last pickup or break belongs to it.
        if (!s.steps.isEmpty()) {
            Program.Step last = s.steps.get(s.steps.size() - 1);
            // closerThan is strict, so a pickup exactly 3 blocks away makes a new step.
            if ((last.kind() == Program.Kind.PICKUP || last.kind() == Program.Kind.BREAK)
                    && last.pos().closerThan(at, 3)) return;
        }
        s.add(Program.Step.of(Program.Kind.PICKUP, at));
    }

    @SubscribeEvent
    public static void onCraft(PlayerEvent.ItemCraftedEvent event) {
        Session s = session(event.getEntity());
        // An empty crafting result is not recorded.
        if (s == null || event.getCrafting().isEmpty()) return;
        s.add(Program.Step.of(Program.Kind.CRAFT, event.getEntity().blockPosition())
                .with(id(event.getCrafting()), event.getCrafting().getCount()));
    }

    @SubscribeEvent
    public static void onOpen(PlayerContainerEvent.Open event) {
        Session s = session(event.getEntity());
        if (s == null || s.lastUseIndex < 0) return;
        // Only a container opened by a just-recorded use counts.
        if (event.getEntity().level().getGameTime() - s.lastUseTick > 2) return;
        s.open = event.getContainer();
        s.openIndex = s.lastUseIndex;
        // The snapshot is taken at opening, so only moves made while this menu stays open are
        // counted.
        s.before = snapshot(event.getEntity(), event.getContainer());
    }

    @SubscribeEvent
    public static void onClose(PlayerContainerEvent.Close event) {
        Session s = session(event.getEntity());
        // Only the menu instance that was tied to a use step is handled, and only while that step
        // index still exists.
        if (s == null || s.open != event.getContainer() || s.openIndex < 0 || s.openIndex >= s.steps.size()) return;
        Map<Integer, ItemStack> after = snapshot(event.getEntity(), event.getContainer());
        List<Program.Transfer> moves = new ArrayList<>();
        // A TreeSet gives the union of both snapshots' slots in ascending order, covering stacks
        // that appeared or vanished.
        Set<Integer> slots = new TreeSet<>(s.before.keySet());
        slots.addAll(after.keySet());
        for (int slot : slots) {
            ItemStack a = s.before.getOrDefault(slot, ItemStack.EMPTY);
            ItemStack b = after.getOrDefault(slot, ItemStack.EMPTY);
            // With the same item and components only the count change is recorded. 10 coal before
            // and 4 after gives one take of 6.
            if (ItemStack.isSameItemSameComponents(a, b)) {
                int d = b.getCount() - a.getCount();
                if (d > 0) moves.add(new Program.Transfer(slot, id(b), d, true));
                else if (d < 0) moves.add(new Program.Transfer(slot, id(a), -d, false));
            } else {
                // A different stack: the old one was taken out, the new one put in.
                if (!a.isEmpty()) moves.add(new Program.Transfer(slot, id(a), a.getCount(), false));
                if (!b.isEmpty()) moves.add(new Program.Transfer(slot, id(b), b.getCount(), true));
            }
        }
        Program.Step use = s.steps.get(s.openIndex);
        if (moves.isEmpty()) {
            // Nothing moved: the use step is dropped.
            s.steps.remove(s.openIndex);
        } else {
            // List.sort is stable, so within the takes and within the puts the ascending slot
            // order is kept.
            moves.sort((x, y) -> Boolean.compare(x.in(), y.in())); // takes before puts
            s.steps.set(s.openIndex, new Program.Step(Program.Kind.CONTAINER, use.pos(), use.face(),
                    use.hit(), "", 0, "", List.copyOf(moves)));
        }
        s.open = null;
        s.openIndex = -1;
        s.lastUseIndex = -1;
    }

    private static Map<Integer, ItemStack> snapshot(Player player, AbstractContainerMenu menu) {
        Map<Integer, ItemStack> out = new HashMap<>();
        for (Slot slot : menu.slots) {
            // Player inventory slots are skipped, so the keys are the container's own slot
            // indices.
            if (slot.container == player.getInventory()) continue;
            // Stacks are copied so later changes in the menu do not alter the snapshot.
            out.put(slot.getContainerSlot(), slot.getItem().copy());
        }
        return out;
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // A session left open at logout is discarded without producing a program.
        SESSIONS.remove(event.getEntity().getUUID());
    }
}
