// Stand-in for Minecraft's net.minecraft.network.chat.TextColor: only what WaywardCraft uses.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class TextColor {
    private final int value;
    private final String name;

    private TextColor(int value, String name) {
        this.value = value & 0xFFFFFF;
        this.name = name;
    }

    public static TextColor fromRgb(int rgb) { return new TextColor(rgb, null); }

    public static TextColor fromLegacyFormat(ChatFormatting f) {
        return f != null && f.isColor() ? new TextColor(f.getColor(), f.getName()) : null;
    }

    /**
     * Gives null on failure, where Minecraft returns a DataResult error, and hex above 0xFFFFFF is
     * masked rather than rejected.
     */
    public static TextColor parseColor(String s) {
        if (s == null) return null;
        if (s.startsWith("#")) {
            try {
                return fromRgb(Integer.parseInt(s.substring(1), 16));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return fromLegacyFormat(ChatFormatting.getByName(s));
    }

    public int getValue() { return value; }
    public String serialize() { return name != null ? name : String.format("#%06X", value); }

    @Override public boolean equals(Object o) { return o instanceof TextColor t && t.value == value; }
    @Override public int hashCode() { return value; }
    @Override public String toString() { return serialize(); }
}
