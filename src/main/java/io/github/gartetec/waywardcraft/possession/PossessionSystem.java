package io.github.gartetec.waywardcraft.possession;

import io.github.gartetec.waywardcraft.debug.WaywardDebug;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * The possession lifecycle that PossessionAPI leaves to events: what happens when the body a rider
 * wears dies, keeping disembodied souls invisible (and, for demon and angel souls, flying), and
 * applying returns queued by {@link OfflinePlayerData} at login. Also owns the soul-flight switch
 * every flight source uses.
 */
public final class PossessionSystem {
    private PossessionSystem() {}

    /** Registers the lifecycle handlers on the game bus. */
    public static void init() {
        // Runs before the normal-priority death handlers, so a cancelled death (the rider thrown
        // clear) never reaches them: the rider did not die.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, PossessionSystem::onDeath);
        NeoForge.EVENT_BUS.addListener(PossessionSystem::onPlayerTick);
        // Offline writes are merged first, so every other login handler sees the merged keys.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, PossessionSystem::onLoginMergeOffline);
        NeoForge.EVENT_BUS.addListener(PossessionSystem::onLogin);
    }

    /**
     * Grant ({@code on}) or revoke the ability to fly that souls, projections and revealed angels
     * share. Revoking keeps creative and spectator flight and stops a flight no longer allowed.
     * Callers start flying, or reset {@code mayfly}, themselves where they need to.
     */
    public static void applyFlight(ServerPlayer player, boolean on) {
        if (on) {
            player.getAbilities().mayfly = true;
        } else {
            player.getAbilities().mayfly = player.getAbilities().instabuild || player.isSpectator();
            if (!player.getAbilities().mayfly) player.getAbilities().flying = false;
        }
        player.onUpdateAbilities();
    }

    /** Does this soul type fly while disembodied? Demon and angel souls do; ghosts don't. */
    private static boolean soulFlies(PossessionData data) {
        return "demon".equals(data.getSoulType()) || "angel".equals(data.getSoulType());
    }

    /**
     * The body a rider wears died. Damage that reaches the rider itself
     * ({@link PossessionAPI#killsTheRider}) kills both: a player body's owner is killed by
     * {@link PossessionAPI#bodyDied} and the rider's death goes ahead. Any other death only kills
     * the body: the death is cancelled and the rider is thrown clear by
     * {@link PossessionAPI#bodyDiedUnder}. A spirit sitting in an Inner World wears nothing here.
     */
    private static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer rider)) return;
        PossessionData data = PossessionAPI.get(rider);
        if (!PossessionAPI.isPossessing(rider) || data.isInInnerWorld()) return;
        DamageSource source = event.getSource();
        if (PossessionAPI.killsTheRider(rider, source)) {
            // bodyDied handles only player bodies; a mob body is simply lost with its rider.
            PossessionAPI.bodyDied(rider, source);
            WaywardDebug.log(WaywardDebug.POSSESSION, "{} died with the body it wore ({})",
                    rider.getName().getString(), source.getMsgId());
            return;
        }
        event.setCanceled(true);
        PossessionAPI.bodyDiedUnder(rider, source);
    }

    /** Keeps a disembodied soul invisible, and a demon or angel soul able to fly. */
    private static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        keepSoulState(player);
    }

    /**
     * A disembodied soul that rides nothing stays invisible; a demon or angel soul keeps its
     * flight, e.g. after a game-mode change took it away.
     */
    private static void keepSoulState(ServerPlayer player) {
        PossessionData data = PossessionAPI.get(player);
        // A rider wears a body and is visible in it; startPossessing also embodies it.
        if (!data.isDisembodied() || PossessionAPI.isPossessing(player)) return;
        if (!player.isInvisible()) player.setInvisible(true);
        // Only granted when missing, so the abilities are not re-sent every tick.
        if (soulFlies(data) && !player.getAbilities().mayfly) applyFlight(player, true);
    }

    private static void onLoginMergeOffline(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) OfflinePlayerData.applyPending(player);
    }

    /** Restores the soul state and applies a return queued while the player was away. */
    private static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        keepSoulState(player);
        CompoundTag pd = player.getPersistentData();
        if (!pd.contains(OfflinePlayerData.PENDING_RETURN_KEY)) return;
        // The key is removed only when the task applies it, so a quick relog cannot apply the
        // return twice and a disconnect before the task runs keeps it for the next login.
        MinecraftServer server = player.server;
        // Give the login a beat to settle before moving the player.
        server.tell(new TickTask(server.getTickCount() + 10, () -> {
            // Looked up again: the player may have left or been replaced by then.
            ServerPlayer now = server.getPlayerList().getPlayer(player.getUUID());
            if (now == null) return;
            CompoundTag nowPd = now.getPersistentData();
            if (!nowPd.contains(OfflinePlayerData.PENDING_RETURN_KEY)) return;
            CompoundTag ret = nowPd.getCompound(OfflinePlayerData.PENDING_RETURN_KEY);
            nowPd.remove(OfflinePlayerData.PENDING_RETURN_KEY);
            applyReturn(now, ret);
        }));
    }

    /**
     * Bring the owner back to where its body was left: out of its Inner World, to the recorded
     * spot, and killed once landed when the body died meanwhile.
     */
    private static void applyReturn(ServerPlayer player, CompoundTag ret) {
        ResourceLocation dimId = ResourceLocation.tryParse(ret.getString("dim"));
        ServerLevel level = dimId == null ? null
                : player.server.getLevel(ResourceKey.create(Registries.DIMENSION, dimId));
        // An unknown or unloaded dimension falls back to the overworld.
        if (level == null) level = player.server.overworld();
        PossessionAPI.get(player).setInInnerWorld(false);
        player.teleportTo(level, ret.getDouble("x"), ret.getDouble("y"), ret.getDouble("z"),
                player.getYRot(), player.getXRot());
        if (ret.getBoolean("die")) {
            player.sendSystemMessage(Component.literal("Your body died while something else wore it.")
                    .withStyle(ChatFormatting.DARK_RED));
            PossessionAPI.killWhenLanded(player);
        } else {
            player.sendSystemMessage(Component.literal("You wake in your own body again.")
                    .withStyle(ChatFormatting.GRAY));
        }
        WaywardDebug.log(WaywardDebug.POSSESSION, "{} returned to its body (die={})",
                player.getName().getString(), ret.getBoolean("die"));
    }
}
