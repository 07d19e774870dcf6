package io.github.gartetec.waywardcraft.races.monster;

import io.github.gartetec.waywardcraft.event.WaywardCraftEvents;
import io.github.gartetec.waywardcraft.registry.WaywardEffects;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Deafness from screams: each scream deafens for a while, and enough
 * accumulated screams make the deafness permanent. Deaf listeners can still
 * lip-read a speaker through mutual eye contact at close range.
 */
public final class Deafness {
    public static final String KEY_SCREAMS = "waywardcraft:screams_heard";
    public static final String KEY_FOREVER = "waywardcraft:deaf_forever";
    public static final int SCREAM_TICKS = 20 * 30;       // 30 seconds
    public static final int SCREAMS_TO_PERMANENT = 5;
    private static final double LIP_RANGE = 16.0D;

    private Deafness() {}

    public static void init() {
        NeoForge.EVENT_BUS.register(Deafness.class);
        WaywardCraftEvents.PER_LIFE_KEYS.add(KEY_SCREAMS);
        WaywardCraftEvents.PER_LIFE_KEYS.add(KEY_FOREVER);
    }

    /** A scream, by anyone: ticks of deafness; accumulates toward permanence. */
    public static void screamedAt(LivingEntity target) {
        // Each scream restarts the effect at 600 ticks. It carries no particles but shows its
        // icon.
        target.addEffect(new MobEffectInstance(WaywardEffects.DEAF,
                SCREAM_TICKS, 0, false, false, true));
        CompoundTag data = target.getPersistentData();
        // A missing count reads as 0, so the fifth scream heard sets the permanent flag.
        int heard = data.getInt(KEY_SCREAMS) + 1;
        data.putInt(KEY_SCREAMS, heard);
        // The long message is shown once, when the flag is first set. Later screams go to the else
        // branch and show the action-bar line again.
        if (heard >= SCREAMS_TO_PERMANENT && !data.getBoolean(KEY_FOREVER)) {
            data.putBoolean(KEY_FOREVER, true);
            if (target instanceof ServerPlayer p) {
                p.sendSystemMessage(Component.literal(
                        "The ringing never stops. Then it does, and there is nothing at all.")
                        .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
            }
        } else if (target instanceof ServerPlayer p) {
            p.displayClientMessage(Component.literal("Your ears ring, then go silent.")
                    .withStyle(ChatFormatting.GRAY), true);
        }
    }

    /**
     * Pure deafness — the effect or the permanent flag, nothing else.
     */
    public static boolean isDeaf(LivingEntity e) {
        // The flag alone counts, which covers the gap of up to a second before the tick handler
        // restores the endless effect.
        return e.hasEffect(WaywardEffects.DEAF)
                || e.getPersistentData().getBoolean(KEY_FOREVER);
    }

    /**
     * Mutual eye contact within range and a clear sightline: both must be
     * looking at each other for the listener to read the speaker's lips.
     */
    public static boolean canLipRead(ServerPlayer listener, ServerPlayer speaker) {
        // Players in different dimensions can never lip-read.
        if (listener.level() != speaker.level()) return false;
        // Squared distances avoid a square root: 16 blocks compares against 256.
        if (listener.distanceToSqr(speaker) > LIP_RANGE * LIP_RANGE) return false;
        return facing(listener, speaker)
                && facing(speaker, listener)
                && listener.hasLineOfSight(speaker);
    }

    /** True when {@code from} is looking roughly at {@code to}'s face. */
    private static boolean facing(LivingEntity from, LivingEntity to) {
        Vec3 toTarget = to.getEyePosition().subtract(from.getEyePosition());
        // Below 0.01 blocks apart the direction is undefined, so it counts as facing.
        if (toTarget.lengthSqr() < 1.0E-4D) return true; // nose to nose
        Vec3 look = from.getViewVector(1.0F);
        // Both vectors are unit length, so the dot product is the cosine of the angle between
        // them.
        return toTarget.normalize().dot(look) > 0.75D; // ~41 degrees of cone
    }

    // once a second, keep permanently deaf players under an endless deafness effect
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (event.getServer().getTickCount() % 20 != 0) return;
        for (ServerPlayer p : event.getServer().getPlayerList().getPlayers()) {
            if (!p.getPersistentData().getBoolean(KEY_FOREVER)) continue;
            MobEffectInstance cur = p.getEffect(WaywardEffects.DEAF);
            // A finite effect, such as one from a new scream, is replaced with the endless one
            // (duration -1). An endless effect is left alone.
            if (cur == null || !cur.isInfiniteDuration()) {
                p.addEffect(new MobEffectInstance(WaywardEffects.DEAF, -1,
                        0, false, false, true));
            }
        }
    }
}
