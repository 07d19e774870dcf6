package io.github.gartetec.waywardcraft.karma;

import io.github.gartetec.akosevilskilltree.SkillAPI;
import io.github.gartetec.waywardcraft.debug.WaywardDebug;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

/**
 * The point of truth for karma. {@code -50..50}; zero and above is heaven-bound,
 * below is hell-bound.
 *
 * <p>Storage is <b>server-authoritative</b>: karma is saved on the {@link ServerPlayer} via
 * {@code getPersistentData()} and only mirrored to the client through {@link SkillAPI} points.
 */
public final class KarmaAPI {
    private KarmaAPI() {}

    public static final int MIN = -50;
    public static final int MAX = 50;

    /** Skill points are non-negative, so mirror karma with this offset. */
    public static final int OFFSET = 100;

    public static final String KEY = "waywardcraft:karma";

    public static final ResourceLocation CURRENCY =
            ResourceLocation.fromNamespaceAndPath("waywardcraft", "karma");

    /** Where your soul is routed when you die. */
    public enum Destination { HEAVEN, HELL }

    // ---------------------------------------------------------------------------------------
    // Reading
    // ---------------------------------------------------------------------------------------

    /** Current karma, {@code -50..50}. On the client it is read back from the mirrored points. */
    public static int get(Player player) {
        if (player instanceof ServerPlayer sp) {
            // A missing key reads as 0, so a player with no stored karma starts at zero and is
            // heaven-bound. The clamp also bounds values written to the tag by other means.
            return Mth.clamp(sp.getPersistentData().getInt(KEY), MIN, MAX);
        }
        int mirrored = SkillAPI.getPoints(player, CURRENCY);
        // Once synced, the mirrored points lie in 50..150, so 0 only means nothing has been pushed
        // yet. It reads as neutral rather than as -100 clamped to -50.
        return mirrored == 0 ? 0 : Mth.clamp(mirrored - OFFSET, MIN, MAX);
    }

    /** The line your soul crosses on death — split exactly at zero. */
    public static Destination destination(Player player) {
        // Exactly zero counts as HEAVEN.
        return get(player) >= 0 ? Destination.HEAVEN : Destination.HELL;
    }

    // ---------------------------------------------------------------------------------------
    // Mutating  (server only)
    // ---------------------------------------------------------------------------------------

    /** Set karma outright, clamped. Also resyncs the mirrored points to this player. */
    public static void set(ServerPlayer player, int value) {
        // Clamped before storing, so every value written here is within -50..50.
        player.getPersistentData().putInt(KEY, Mth.clamp(value, MIN, MAX));
        resync(player);
    }

    /** Adjust by a delta, clamped to {@code -50..50}. Shows the change to the player. */
    public static void add(ServerPlayer player, int delta, String reason) {
        if (delta == 0) return;
        int before = get(player);
        int after = Mth.clamp(before + delta, MIN, MAX);
        // The message shows after minus before, not delta. At 48 a +5 shows "+2", and at 50
        // nothing is shown or logged.
        if (after == before) return;           // already at the rail, nothing to say

        set(player, after);
        player.displayClientMessage(Component.literal(delta > 0
                ? "Your karma lightens (" + fmt(after - before) + ")"
                : "Your karma darkens (" + fmt(after - before) + ")")
                .withStyle(delta > 0 ? ChatFormatting.AQUA : ChatFormatting.RED), true);

        WaywardDebug.log(WaywardDebug.SPECIES, "{} karma {} -> {} ({})",
                player.getName().getString(), before, after, reason);
    }

    /**
     * Negative numbers already carry their minus sign. add never passes zero here.
     */
    private static String fmt(int d) { return (d > 0 ? "+" : "") + d; }

    // ---------------------------------------------------------------------------------------
    // Sync
    // ---------------------------------------------------------------------------------------

    /**
     * Push karma to the client as SkillAPI points, shifted by {@link #OFFSET}.
     * Only the points get networked; the truth stays server-side in the persistent data.
     */
    public static void resync(ServerPlayer player) {
        int want = get(player) + OFFSET;
        int have = SkillAPI.getPoints(player, CURRENCY);
        // Points only move by a delta, so the difference is sent. Karma -10 wants 90, and with 100
        // held this adds -10.
        if (have != want) SkillAPI.addPoints(player, CURRENCY, want - have);
    }
}
