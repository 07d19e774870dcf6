package io.github.gartetec.waywardcraft.purgatory;

import io.github.gartetec.waywardcraft.avalon.AvalonSystem;
import io.github.gartetec.waywardcraft.races.ghost.GhostConversion;
import io.github.gartetec.waywardcraft.races.ghost.RemainsHelper;
import io.github.gartetec.waywardcraft.races.monster.MonsterUtil;
import io.github.gartetec.waywardcraft.registry.WaywardBlocks;
import io.github.gartetec.waywardcraft.world.SafeLanding;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerRespawnPositionEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Purgatory, where monsters go when they die: they wake there and are held for a while, then the
 * gate at its centre lets them out. Resurrection and deals bring them back sooner.
 */
public final class PurgatorySystem {
    private PurgatorySystem() {}

    public static final ResourceKey<Level> PURGATORY =
            ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("waywardcraft", "purgatory"));

    private static final String HELD_UNTIL_KEY = "waywardcraft:purgatory_held_until";
    /** Fifteen minutes at 20 ticks a second, as Avalon keeps its dead. */
    private static final long HOLD_TICKS = 18000L;
    /** How far from the gate the dead wake. */
    private static final int ARRIVAL_OFFSET = 4;

    public static void init() {
        NeoForge.EVENT_BUS.register(PurgatorySystem.class);
    }

    /** A monster that is not fae: fae go to Avalon instead. Safe on the client. */
    public static boolean isMonster(Player player) {
        return MonsterUtil.isMonster(player) && !AvalonSystem.isFairy(player);
    }

    @Nullable
    public static ServerLevel purgatory(MinecraftServer server) {
        return server.getLevel(PURGATORY);
    }

    /** The gate at the centre of Purgatory, built if it is missing. */
    public static BlockPos ensureGate(ServerLevel purgatory) {
        BlockPos spawn = purgatory.getSharedSpawnPos();
        BlockPos gate = SafeLanding.top(purgatory, spawn.getX(), spawn.getZ());
        if (!purgatory.getBlockState(gate).is(WaywardBlocks.PURGATORY_GATE.get())
                && !purgatory.getBlockState(gate.below()).is(WaywardBlocks.PURGATORY_GATE.get())) {
            purgatory.setBlock(gate, WaywardBlocks.PURGATORY_GATE.get().defaultBlockState(), 3);
        }
        return gate;
    }

    /** Where the dead wake: a little way from the gate. */
    public static Vec3 arrival(ServerLevel purgatory) {
        BlockPos gate = ensureGate(purgatory);
        return SafeLanding.clear(purgatory, Vec3.atBottomCenterOf(gate.east(ARRIVAL_OFFSET)));
    }

    /** Ticks left of a player's hold; an ended hold is cleared. */
    public static long heldFor(ServerPlayer player) {
        if (player.isCreative() || player.isSpectator()) return 0;
        long until = player.getPersistentData().getLong(HELD_UNTIL_KEY);
        long left = until - player.server.overworld().getGameTime();
        if (left <= 0 && until != 0) {
            player.getPersistentData().remove(HELD_UNTIL_KEY);
            return 0;
        }
        return Math.max(0, left);
    }

    /**
     * A monster at the gate asks to leave: refused while held, otherwise sent to its respawn
     * point, or the overworld spawn.
     */
    public static void leave(ServerPlayer player) {
        if (player.level().dimension() != PURGATORY) return;
        long left = heldFor(player);
        if (left > 0) {
            long s = left / 20;
            player.displayClientMessage(Component.literal("Purgatory is not done with you. "
                    + String.format("%d:%02d left.", s / 60, s % 60)).withStyle(ChatFormatting.DARK_GREEN), true);
            return;
        }
        MinecraftServer server = player.server;
        ServerLevel to = player.getRespawnPosition() != null ? server.getLevel(player.getRespawnDimension()) : null;
        Vec3 at;
        if (to != null && to.dimension() != PURGATORY) {
            at = SafeLanding.clear(to, Vec3.atBottomCenterOf(player.getRespawnPosition()));
        } else {
            to = server.overworld();
            BlockPos s = to.getSharedSpawnPos();
            at = Vec3.atBottomCenterOf(SafeLanding.top(to, s.getX(), s.getZ()));
        }
        player.teleportTo(to, at.x, at.y, at.z, player.getYRot(), player.getXRot());
        player.sendSystemMessage(Component.literal("The gate opens, and the trees let you go.").withStyle(ChatFormatting.GREEN));
    }

    /** A dying monster's remains are marked as Purgatory's, so no ghost is bound to them. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && isMonster(player)) {
            GhostConversion.deathIdAtDeath(player, RemainsHelper.PURGATORY_PREFIX);
        }
    }

    /** Monsters respawn in Purgatory and are held there. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRespawnPosition(PlayerRespawnPositionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !isMonster(player)) return;
        if (event.isFromEndFight()) return;
        ServerLevel purgatory = purgatory(player.server);
        if (purgatory == null) return;
        event.setDimensionTransition(new DimensionTransition(purgatory, arrival(purgatory), Vec3.ZERO,
                player.getYRot(), player.getXRot(), DimensionTransition.DO_NOTHING));
        event.setCopyOriginalSpawnPosition(false);
        player.getPersistentData().putLong(HELD_UNTIL_KEY, player.server.overworld().getGameTime() + HOLD_TICKS);
        player.sendSystemMessage(Component.literal(
                "You wake among grey trees. Purgatory keeps its monsters; the gate will open in fifteen minutes.")
                .withStyle(ChatFormatting.DARK_GREEN, ChatFormatting.ITALIC));
    }
}
