package io.github.gartetec.waywardcraft.entity;

import io.github.gartetec.waywardcraft.bounditem.WaywardComponents;
import io.github.gartetec.waywardcraft.config.WaywardConfig;
import io.github.gartetec.waywardcraft.enchantment.WaywardEnchantments;
import io.github.gartetec.waywardcraft.entity.human.HumanEntity;
import io.github.gartetec.waywardcraft.races.ghost.GhostUtil;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

import org.jetbrains.annotations.Nullable;

/**
 * VENGEFUL GHOST MANAGER — spawn and final rest of haunting ghosts.
 *
 * This is pure orchestration; the brain lives in {@link VengefulGhostEntity}.
 *
 * <p>Kill a ghost-eligible human (a plain human or a hunter) and, on a
 * configurable roll, its ghost rises:
 *
 * <ul>
 *   <li><b>The pot case.</b> On a second configurable roll, a random item
 *       from the human's carried stacks is <em>removed</em>, made to cling to
 *       the ghost (tagged with the ghost's UUID and given the Curse of the
 *       Haunted), and dropped where the human died. Iron items never qualify,
 *       as they hurt ghosts.</li>
 *
 *   <li><b>Unfinished business.</b> Every living attacker that hurts the human
 *       is remembered, capped at {@link #MAX_GRUDGES} with the oldest dropped
 *       first. If the killer was a {@link LivingEntity}, it is added as well.
 *       Renamed humans' ghosts keep their name.</li>
 * </ul>
 *
 * Burning the haunting item ({@link #burnt}) lays the ghost to rest: its soul
 * is recorded in the {@link Rested} store and the ghost is removed via
 * {@link #layToRest}.
 */
public final class VengefulGhosts {

    private VengefulGhosts() {}
    
    private static final String GRUDGES = "waywardcraft:grudges";
    private static final int MAX_GRUDGES = 16;


    public static void init() {
        NeoForge.EVENT_BUS.register(VengefulGhosts.class);
    }

    /** Record who just hurt the human, if anyone. */
    @SubscribeEvent
    public static void onHurt(LivingDamageEvent.Post event) {
        // Grudges are kept only on the server, so client-side damage events are ignored.
        if (!(event.getEntity() instanceof HumanEntity person) || person.level().isClientSide()) return;
        if (event.getSource().getEntity() instanceof LivingEntity who && who != person) {
            remember(person, who.getUUID());
        }
    }

    private static void remember(HumanEntity person, UUID who) {
        CompoundTag data = person.getPersistentData();
        // UUIDs are written as 4-int arrays, so the list is read with that element type.
        ListTag list = data.getList(GRUDGES, Tag.TAG_INT_ARRAY);
        // A repeat attacker is not added again, so it keeps its first place in the queue instead
        // of moving to the newest end.
        for (Tag t : list) if (NbtUtils.loadUUID(t).equals(who)) return;
        list.add(NbtUtils.createUUID(who));
        while (list.size() > MAX_GRUDGES) list.remove(0);
        // The list is stored back because getList hands out a fresh empty list when the key is
        // absent.
        data.put(GRUDGES, list);
    }

    private static Set<UUID> grudgesOf(HumanEntity person, DamageSource killing) {
        Set<UUID> out = new HashSet<>();
        for (Tag t : person.getPersistentData().getList(GRUDGES, Tag.TAG_INT_ARRAY))
            out.add(NbtUtils.loadUUID(t));
        // The blow that killed it is the one that mattered most.
        if (killing.getEntity() instanceof LivingEntity killer && killer != person)
            out.add(killer.getUUID());
        return out;
    }

    // ---------------------------------------------------------------- ghost eligibility

    /** Whether this human can become a haunting ghost. Civilians and hunters. */
    public static boolean canHaunt(HumanEntity person) {
        // EntityType equality already encodes variant (HUMAN / HUMAN_HUNTER).
        EntityType<?> type = person.getType();
        // Only these two entity types qualify; other human variants never haunt.
        return type == WaywardEntities.HUMAN.get() || type == WaywardEntities.HUMAN_HUNTER.get();
    }

    /**
     * Called when a human dies, with its carried stacks.
     *
     * @param carried mutable list of whatever the human is carrying — one stack
     *                may be removed and dropped for the ghost.
     * @return the ghost added to the world, or null if none appears.
     */
    @Nullable
    public static VengefulGhostEntity onDeath(HumanEntity person, DamageSource killing, List<ItemStack> carried) {
        if (!(person.level() instanceof ServerLevel level) || !canHaunt(person)) return null;

        // A chance of 0 never raises a ghost, and a chance of 1 always does.
        if (person.getRandom().nextDouble() >= WaywardConfig.humanGhostChance()) return null;

        Set<UUID> grudges = grudgesOf(person, killing);

        // The ghost is created before the pot roll because its UUID is what the item gets tagged
        // with.
        VengefulGhostEntity ghost = WaywardEntities.VENGEFUL_GHOST.get().create(level);
        // This bails out before anything is taken from carried, so a failed create loses no item.
        if (ghost == null) return null;

        // The pot case (a pot is just one of whatever the human carried — only non iron items count, as they harm that poor soul).
        UUID clingsTo = null;
        if ( person.getRandom().nextDouble() < WaywardConfig.humanGhostItemChance()) {
            // A random non-empty carried stack that is not iron:
            List<Integer> candidates = new ArrayList<>();
            for (int i = 0; i < carried.size(); i++) if (!carried.get(i).isEmpty() && !GhostUtil.isIronItem(carried.get(i))) candidates.add(i);
            if (!candidates.isEmpty()) {
                int idx = candidates.get(person.getRandom().nextInt(candidates.size()));
                // The stack is removed from carried so the caller does not drop it a second time.
                ItemStack thing = carried.remove(idx);
                clingsTo = ghost.getUUID();
                haunt(thing, clingsTo, level.registryAccess());
                ItemEntity dropped = new ItemEntity(level, person.getX(), person.getY() + 0.5, person.getZ(), thing);
                dropped.setDefaultPickUpDelay();
                level.addFreshEntity(dropped);
            }
        }

        // A newly risen ghost means this soul is no longer at rest.
        Rested.get(level.getServer()).wake(person.getUUID());
        ghost.moveTo(person.getX(), person.getY(), person.getZ(), person.getYRot(), 0f);
        ghost.haunt(person.getUUID(), person.getVariant(), person.isSlim(),
                person.blockPosition(), clingsTo, grudges);
        if (person.hasCustomName()) ghost.setCustomName(person.getCustomName());
        level.addFreshEntity(ghost);
        return ghost;
    }

    // ---------------------------------------------------------------- items + tag

    /** Curse an item and tag it with the ghost that clings to it. */
    public static void haunt(ItemStack stack, UUID ghost, HolderLookup.Provider registries) {
        WaywardEnchantments.apply(stack, registries, WaywardEnchantments.CURSE_OF_HAUNTED);
        stack.set(WaywardComponents.HAUNTING.get(), ghost.toString());
    }

    @Nullable
    public static UUID hauntedBy(ItemStack stack) {
        String id = stack.get(WaywardComponents.HAUNTING.get());
        // A missing, empty or malformed tag reads as no ghost rather than throwing.
        if (id == null || id.isEmpty()) return null;
        try { return UUID.fromString(id); } catch (IllegalArgumentException e) { return null; }
    }

    /** Where an item bearing this ghost's tag currently sits, if anywhere in the level. */
    @Nullable
    public static Vec3 whereIs(ServerLevel level, UUID ghost) {
        for (ServerPlayer p : level.players()) {
            // Only main, armour and offhand slots are searched, and the holder's position is
            // returned.
            for (ItemStack s : p.getInventory().items)   if (ghost.equals(hauntedBy(s))) return p.position();
            for (ItemStack s : p.getInventory().armor)   if (ghost.equals(hauntedBy(s))) return p.position();
            for (ItemStack s : p.getInventory().offhand) if (ghost.equals(hauntedBy(s))) return p.position();
        }
        // The first loose dropped item carrying the tag wins.
        for (net.minecraft.world.entity.Entity e : level.getEntities().getAll()) {
            if (e instanceof ItemEntity item && ghost.equals(hauntedBy(item.getItem())))
                return item.position();
        }
        return null;
    }

    // ---------------------------------------------------------------- resting

    /**
     * A haunted item burnt. If the ghost is loaded, its soul is laid to rest and
     * the ghost removed; otherwise the ghost's id is recorded as rested.
     */
    public static void burnt(MinecraftServer server, UUID ghostId) {
        for (ServerLevel level : server.getAllLevels()) {
            if (level.getEntity(ghostId) instanceof VengefulGhostEntity ghost) {
                // The soul id is preferred so that every ghost of the same human is removed;
                // otherwise the ghost's own id is used.
                layToRest(server, ghost.soul() == null ? ghostId : ghost.soul(),
                        "It burns, and whatever clung to it is gone.");
                // One match is enough, since layToRest already sweeps every level.
                return;
            }
        }
        // Ghost not loaded anywhere; still record it as rested.
        Rested.get(server).rest(ghostId);
    }

    /** Mark {@code soul} rested and remove every loaded ghost of it. */
    public static void layToRest(MinecraftServer server, UUID soul, String line) {
        Rested.get(server).rest(soul);

        for (ServerLevel level : server.getAllLevels()) {
            // Matching ghosts vanish in a burst of soul particles, telling nearby players why.
            List<VengefulGhostEntity> gone = new ArrayList<>();
            for (net.minecraft.world.entity.Entity e : level.getEntities().getAll()) {
                if (!(e instanceof VengefulGhostEntity g)) continue;
                // A ghost matches either by the soul it belongs to or by its own UUID.
                if (!soul.equals(g.soul()) && !soul.equals(g.getUUID())) continue;

                level.sendParticles(ParticleTypes.SOUL, g.getX(), g.getY() + 1.0, g.getZ(), 30, 0.4, 0.8, 0.4, 0.03);
                // A squared distance of 1024 means players within 32 blocks.
                for (ServerPlayer p : level.getPlayers(pl -> pl.distanceToSqr(g) < 1024))
                    p.displayClientMessage(Component.literal(line).withStyle(ChatFormatting.GRAY), true);
                gone.add(g);
            }
            // discard removes the ghost without running any death handling.
            for (VengefulGhostEntity g : gone) g.discard();
        }
    }

    public static boolean isAtRest(MinecraftServer server, UUID soul) {
        return Rested.get(server).contains(soul);
    }

    // ---------------------------------------------------------------- rested store

    /** The registry of souls that have been laid to rest, saved with the overworld. */
    public static final class Rested extends SavedData {

        private final Set<UUID> rested = new HashSet<>();

        /**
         * This is stored once on the overworld, so it is shared by all dimensions and created
         * empty on first use.
         */
        static Rested get(MinecraftServer server) {
            return server.overworld().getDataStorage().computeIfAbsent(
                    new Factory<>(Rested::new, Rested::load, null), "waywardcraft_rested_ghosts");
        }

        private static Rested load(CompoundTag tag, HolderLookup.Provider registries) {
            Rested r = new Rested();
            for (Tag t : tag.getList("rested", Tag.TAG_INT_ARRAY)) r.rested.add(NbtUtils.loadUUID(t));
            return r;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            ListTag list = new ListTag();
            for (UUID id : rested) list.add(NbtUtils.createUUID(id));
            tag.put("rested", list);
            return tag;
        }

        /**
         * The data is marked dirty only when the set actually changed.
         */
        void rest(UUID id) { if (rested.add(id)) setDirty(); }
        boolean contains(UUID id) { return rested.contains(id); }
        void wake(UUID id) { if (rested.remove(id)) setDirty(); }
    }
    
    /**
     * Returning a ghost to its body ends it exactly as laying it to rest does, with a different
     * message.
     */
    public static void raised(MinecraftServer server, UUID soul) {
        layToRest(server, soul, "The ghost goes back into its body.");
    }
}
