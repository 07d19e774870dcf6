package io.github.gartetec.waywardcraft.races.monster;

/**
 * The shared ladder every monster race climbs. Each tier carries its registry prefix,
 * a strength multiplier, a regeneration rate and a death threshold.
 */
public enum MonsterTier {
    THRALL("thrall", 0.7, 0.10, 5.0),
    /**
     * The empty prefix is what makes the base tier's registry id the bare kind id.
     */
    NORMAL("", 1.0, 0.10, 5.0),
    ELITE("elite", 1.5, 0.15, 5.0),
    ALPHA("alpha", 3.0, 0.20, 10.0);

    private final String prefix;
    private final double multiplier;
    private final double regenPerSec;
    private final double deathThreshold;

    MonsterTier(String prefix, double multiplier, double regenPerSec, double deathThreshold) {
        this.prefix = prefix;
        this.multiplier = multiplier;
        this.regenPerSec = regenPerSec;
        this.deathThreshold = deathThreshold;
    }

    /** Registry id prefix ("elite_vampire"); empty for the base tier. */
    public String prefix() { return prefix; }

    public double multiplier() { return multiplier; }

    public double regenPerSec() { return regenPerSec; }

    public double deathThreshold() { return deathThreshold; }

    /**
     * Compares by declaration order, THRALL < NORMAL < ELITE < ALPHA, so reordering the constants
     * changes every comparison. For example, ALPHA.isAtLeast(ELITE) is true and
     * THRALL.isAtLeast(NORMAL) is false.
     */
    public boolean isAtLeast(MonsterTier other) {
        return this.ordinal() >= other.ordinal();
    }
}
