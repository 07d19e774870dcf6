package io.github.gartetec.waywardcraft.deal;

import org.jetbrains.annotations.Nullable;

/**
 * The things a deal can give. You write them one by one; the price is
 * always a soul in the end.
 */
public enum DealAspect {
    WEALTH("Wealth", "Riches: ingots and gems, more for every time it is written.", Param.NONE),
    FAME("Fame", "Hero of the Village, for life; a level higher each time it is written (up to IV).", Param.NONE),
    KNOWLEDGE("Knowledge", "A working the demon knows, taught at once.", Param.SPELL),
    HEALING("Healing", "Made whole: every wound, sickness and curse the flesh carries, gone.", Param.NONE),
    REGENERATION("Regeneration", "Regeneration for life; stronger each time it is written.", Param.NONE),
    PROTECTION("Protection",
        "I: Resistance. II: Resistance II. III: also cheat the next death. IV: cheat the next two.", Param.NONE),
    LOCATION("Location",
        "Where someone is, or where a rare one (Cain) will be waiting.", Param.PLAYER_OR_NPC),
    ASSASSINATION("Assassination",
        "Someone dies. The demon grows stronger for the task and hunts them.", Param.PLAYER),
    RESURRECTION("Resurrection",
        "A soul brought back: a ghost (earthbound, of Heaven or of Hell) or a monster from Purgatory.",
        Param.PLAYER),
    IMMORTALITY("Immortality",
        "Nothing can kill you until the debt is collected. The debt must fall due within " + DealAspect.IMMORTALITY_MAX_MINUTES + " minutes.",
        Param.NONE),
    REDEMPTION("Redemption",
        "Someone else's soul, bought back before it is collected: it goes free. Takes four places, and falls due within half the time they have left.",
        Param.OWED, 4);

    /** A deal holds no more than this many things. */
    public static final int MAX_SLOTS = 7;
    /** The longest the debt may be left running, in minutes. */
    public static final int MAX_MINUTES = 6000;
    /** The longest a debt holding Immortality may be left running, in minutes. */
    public static final int IMMORTALITY_MAX_MINUTES = 180;
    /** Furthest a debt reaches with 1…7 things in it. */
    private static final int[] LONGEST = {6000, 1500, 375, 120, 60, 30, 15};

    /** What the parameter slot wants, if anything. */
    public enum Param { NONE, SPELL, PLAYER, PLAYER_OR_NPC, OWED }

    /** What a debt left running this long can still buy, in things.
     *  Capped at the seven slots: no deal holds more than that. */
    public static int capacity(int minutes) {
        // Keeps the largest count whose limit still covers the minutes. For example, 100 minutes
        // is over 60 but within 120, giving 4. 15 or less gives 7, and over 6000 gives 0.
        int n = 0;
        for (int i = 0; i < LONGEST.length; i++) {
            if (minutes <= LONGEST[i]) {
                n = i + 1;
            }
        }
        return minutes < 1 ? 0 : n;
    }

    /** The debt, in minutes, that a deal holding this many things must fall
     *  due within. */
    public static int longestFor(int slots) {
        return range(slots)[1];
    }

    /** The lengths of debt that still buy exactly this many things:
     *  {@code [0]} is the shortest, {@code [1]} the longest. The count is
     *  clamped to 1…7. */
    public static int[] range(int slots) {
        // For example, 3 slots gives {121, 375}. 7 slots has no shorter tier, so it gives {1, 15}.
        int s = Math.max(1, Math.min(MAX_SLOTS, slots));
        int hi = LONGEST[s - 1];
        int lo = s < MAX_SLOTS ? LONGEST[s] + 1 : 1;
        return new int[] {lo, hi};
    }

    private final String title;
    private final String description;
    private final Param param;
    /** How many places in the ledger this takes. */
    private final int slots;

    DealAspect(String title, String description, Param param) {
        this(title, description, param, 1);
    }

    DealAspect(String title, String description, Param param, int slots) {
        this.title = title;
        this.description = description;
        this.param = param;
        this.slots = slots;
    }

    public boolean basic() {
        return this == WEALTH || this == HEALING || this == LOCATION;
    }

    public String flag() {
        // For example, WEALTH gives "waywardcraft:deal_wealth".
        return "waywardcraft:deal_" + name().toLowerCase();
    }

    public int slots() {
        return slots;
    }

    public String title() {
        return title;
    }

    public String description() {
        return description;
    }

    public Param param() {
        return param;
    }

    @Nullable
    public static DealAspect byOrdinal(int i) {
        // Out-of-range ordinals give null. The stream codec sends ordinals, while saved terms use
        // names.
        return i >= 0 && i < values().length ? values()[i] : null;
    }
}
