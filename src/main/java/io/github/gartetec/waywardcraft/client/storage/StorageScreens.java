package io.github.gartetec.waywardcraft.client.storage;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;

/**
 * Client side of the storage screens: applies the server's updates to the relay view and opens
 * the rule editor.
 */
public final class StorageScreens {
    private StorageScreens() {
    }

    /**
     * Replaced wholesale by each relay update.
     */
    static CompoundTag relayView = new CompoundTag();

    /** Updates from the server. */
    public static void receive(String kind, CompoundTag data) {
        Minecraft mc = Minecraft.getInstance();
        // Unknown kinds are ignored.
        switch (kind) {
            case "relay" -> {
                relayView = data;
                // Only an open RelayScreen is refreshed; otherwise the new view is just stored.
                if (mc.screen instanceof RelayScreen s) s.refresh();
            }
            case "rule" -> mc.setScreen(new StorageRuleScreen(data));
            default -> {
            }
        }
    }

    /** Shortens large counts with k and M suffixes. */
    static String shortCount(long n) {
        // Worked examples: 999 gives "999", 1234 gives "1.2k", 9999 rounds to "10.0k", 12345 gives
        // "12k" and 2500000 gives "2.5M". String.format uses the default locale, so the decimal
        // mark can vary.
        if (n < 1000) return Long.toString(n);
        if (n < 10_000) return String.format("%.1fk", n / 1000.0);
        if (n < 1_000_000) return (n / 1000) + "k";
        if (n < 10_000_000) return String.format("%.1fM", n / 1_000_000.0);
        return (n / 1_000_000) + "M";
    }
}
