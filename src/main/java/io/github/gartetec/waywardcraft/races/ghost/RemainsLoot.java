package io.github.gartetec.waywardcraft.races.ghost;

import io.github.gartetec.waywardcraft.flesh.FleshBlockEntity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

/**
 * Moves a player's death drops into the remains placed for that death, or,
 * when none was placed, stashes them in the player's persistent data to be
 * placed with the body or dropped where they died later.
 */
public final class RemainsLoot {

    public static final String KEY = "waywardcraft:remains_loot";

    private RemainsLoot() {}

    public static void init() {
        NeoForge.EVENT_BUS.register(RemainsLoot.class);
    }

    /**
     * Where the stashed loot fell, so {@link #dropWhereDied} can still find it.
     */
    public static final String AT = "waywardcraft:remains_loot_at";
    /** The remains placed this death, claiming the next item drops. */
    private static final String PLACED = "waywardcraft:remains_placed";

    /** The body's cell, marked for the items the death is about to drop. */
    public static void placedAt(ServerPlayer dead, BlockPos master) {
        CompoundTag t = new CompoundTag();
        t.putLong("pos", master.asLong());
        t.putString("dim", dead.level().dimension().location().toString());
        // Game time lets onDrops accept the mark only within the same tick.
        t.putLong("time", dead.level().getGameTime());
        dead.getPersistentData().put(PLACED, t);
    }

    /**
     * Lowest priority, so every other handler has already changed the drop list.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        if (event.getDrops().isEmpty()) return;
        // Take every non-empty drop out of the event.
        List<ItemStack> things = new ArrayList<>();
        Iterator<ItemEntity> it = event.getDrops().iterator();
        while (it.hasNext()) {
            ItemEntity e = it.next();
            // Empty stacks are left in the event.
            if (e.getItem().isEmpty()) continue;
            things.add(e.getItem().copy());
            // Removing the entity from the drops keeps it from spawning; the copy is kept instead.
            it.remove();
        }
        if (things.isEmpty()) return;
        CompoundTag data = p.getPersistentData();
        CompoundTag placed = data.getCompound(PLACED);
        // The mark is consumed on either path, so a stale mark cannot claim a later death's drops.
        data.remove(PLACED);
        // Tick, dimension and the flesh block entity must all match, or the drops are stashed.
        if (!placed.isEmpty()
                && placed.getLong("time") == p.level().getGameTime()
                && placed.getString("dim").equals(p.level().dimension().location().toString())
                && p.level().getBlockEntity(BlockPos.of(placed.getLong("pos"))) instanceof FleshBlockEntity be) {
            for (ItemStack left : be.addBelongings(things))
                Block.popResource(p.level(), be.getBlockPos(), left);
            return;
        }
        // No remains placed this tick: stash the items and where they fell.
        ListTag loot = data.getList(KEY, Tag.TAG_COMPOUND);
        for (ItemStack s : things) loot.add(s.save(p.registryAccess()));
        data.put(KEY, loot);
        CompoundTag at = new CompoundTag();
        at.putLong("pos", p.blockPosition().asLong());
        at.putString("dim", p.level().dimension().location().toString());
        data.put(AT, at);
    }

    /** Takes the stashed loot off the player as item stacks. */
    public static List<ItemStack> take(ServerPlayer p) {
        CompoundTag data = p.getPersistentData();
        List<ItemStack> out = new ArrayList<>();
        for (Tag t : data.getList(KEY, Tag.TAG_COMPOUND)) {
            // Entries that fail to parse come back empty and are skipped.
            ItemStack s = ItemStack.parseOptional(p.registryAccess(), (CompoundTag) t);
            if (!s.isEmpty()) out.add(s);
        }
        data.remove(KEY);
        // AT is cleared too, so callers needing it must read it before take.
        data.remove(AT);
        return out;
    }

    /** Drops a player's stashed loot in the world where they died. */
    public static void dropWhereDied(ServerPlayer p) {
        // Read before take(), which removes it.
        CompoundTag at = p.getPersistentData().getCompound(AT);
        List<ItemStack> things = take(p);
        if (things.isEmpty()) return;
        ServerLevel level = p.serverLevel();
        BlockPos pos = p.blockPosition();
        if (!at.isEmpty()) {
            // An unparseable or unknown dimension falls back to the player's current level and
            // position.
            ResourceLocation dim = ResourceLocation.tryParse(at.getString("dim"));
            ServerLevel there = dim == null ? null
                    : p.getServer().getLevel(ResourceKey.create(Registries.DIMENSION, dim));
            if (there != null) {
                level = there;
                pos = BlockPos.of(at.getLong("pos"));
            }
        }
        // Loads the chunk so the drops land there.
        level.getChunkAt(pos);
        for (ItemStack s : things) Block.popResource(level, pos, s);
    }

}
