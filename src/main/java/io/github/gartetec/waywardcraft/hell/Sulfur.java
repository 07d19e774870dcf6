package io.github.gartetec.waywardcraft.hell;

import io.github.gartetec.waywardcraft.races.RaceUtil;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Sulfur shed by demon races.
 *
 *  - {@link #item()} resolves the {@code alltheores:sulfur} item by registry id; if it is absent
 *    it falls back to gunpowder.
 *  - Demon-race players occasionally drop a tagged trail stack that they cannot pick up themselves;
 *    anyone else who picks it up gets plain sulfur.
 *  - Demon-race creatures drop 1–3 sulfur on death.
 *
 * Registered on the event bus by {@link #init()}.
 */
public final class Sulfur {
    private Sulfur() {}

    /** The All The Ores sulfur item id. */
    private static final ResourceLocation ATO_SULFUR = ResourceLocation.fromNamespaceAndPath("alltheores", "sulfur");

    /** Marks a stack lying in the world as a sulfur trail. */
    private static final String TRAIL = "waywardcraft:sulfur_trail";

    /** 1 in N chance per demon-race player per second of dropping a trail. */
    private static final int TRAIL_ODDS = 180;
    /** Trail drops disappear after ten minutes. */
    private static final int TRAIL_LIFESPAN = 20 * 60 * 10;

    public static void init() {
        NeoForge.EVENT_BUS.register(Sulfur.class);
    }

    /** The sulfur item — All The Ores' if present, gunpowder otherwise. */
    public static Item item() {
        // Looked up on every call, so the result follows whatever is registered at that time.
        return BuiltInRegistries.ITEM.getOptional(ATO_SULFUR).orElse(Items.GUNPOWDER);
    }

    public static ItemStack stack(final int count) {
        return new ItemStack(item(), count);
    }

    /** True only for stacks carrying the trail tag. */
    public static boolean isTrail(final ItemStack stack) {
        final CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // Checks only that the key is present, whatever its value.
        return data != null && data.contains(TRAIL);
    }

    /** Drop a motionless, tagged ItemEntity of sulfur at the entity's feet. */
    public static void trail(final LivingEntity demon) {
        final Level level = demon.level();
        // entity spawning happens on the server only
        if (level.isClientSide()) return;
        final ItemStack stack = stack(1);
        final CompoundTag tag = new CompoundTag();
        tag.putBoolean(TRAIL, true);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        // Zero velocity keeps the trail where it falls. The small lift keeps it clear of the block
        // below.
        final ItemEntity drop = new ItemEntity(level, demon.getX(), demon.getY() + 0.05, demon.getZ(), stack, 0, 0, 0);
        drop.lifespan = TRAIL_LIFESPAN;
        // 20 ticks, so nobody can pick it up during the first second.
        drop.setPickUpDelay(20);
        level.addFreshEntity(drop);
    }

    /** Per second: each non-spectator demon-race player has a small chance to drop a sulfur trail. */
    @SubscribeEvent
    public static void onServerTick(final ServerTickEvent.Post event) {
        // Runs on every 20th server tick, i.e. once a second.
        if (event.getServer().getTickCount() % 20 != 0) return;
        for (final ServerPlayer p : event.getServer().getPlayerList().getPlayers()) {
            if (p.isSpectator() || !RaceUtil.isDemonRace(p)) continue;
            if (p.getRandom().nextInt(TRAIL_ODDS) == 0) {
                trail(p);
            }
        }
    }

    /** Every demon-race creature that dies drops 1–3 plain sulfur. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDrops(final LivingDropsEvent event) {
        final LivingEntity dead = event.getEntity();
        if (dead.level().isClientSide() || !RaceUtil.isDemonRace(dead)) return;
        // nextInt(3) yields 0..2, giving 1 to 3 sulfur.
        final int count = 1 + dead.getRandom().nextInt(3);
        event.getDrops().add(new ItemEntity(dead.level(), dead.getX(), dead.getY() + 0.3, dead.getZ(), stack(count)));
    }

    /**
     * Demon-race players are denied pickup of a trail stack; for anyone else the trail tag is
     * removed, so they pick it up as plain sulfur.
     */
    @SubscribeEvent
    public static void onPickup(final ItemEntityPickupEvent.Pre event) {
        final ItemStack stack = event.getItemEntity().getItem();
        if (!isTrail(stack)) return;
        if (RaceUtil.isDemonRace(event.getPlayer())) {
            // The stack keeps its tag, so it stays unpickable for every demon-race player until it
            // expires.
            event.setCanPickup(TriState.FALSE);
            return;
        }
        // Strips all custom data from the world stack in place, so the picked-up sulfur stacks
        // with plain sulfur.
        stack.remove(DataComponents.CUSTOM_DATA);
    }
}
