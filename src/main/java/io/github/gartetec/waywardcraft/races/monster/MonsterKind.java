/*
 * Defines each monster species as a fixed constant carrying the id that names its Skill Tree, a
 * display name, an optional damage-type weakness tag, three scale factors and four trait flags,
 * all read through plain accessors. byId maps a stored or typed id back to a constant.
 */
package io.github.gartetec.waywardcraft.races.monster;

import io.github.gartetec.supernaturalcore.damage.SupernaturalDamageTypes;

import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;

import org.jetbrains.annotations.Nullable;

/**
 * A monster species with its own Skill Tree, an optional damage weakness tag, stat, speed and
 * regeneration multipliers, and trait flags.
 */
public enum MonsterKind {
    /**
     * Only these three kinds carry a weakness tag; every other kind passes null.
     */
    VAMPIRE("vampire", "Vampire", SupernaturalDamageTypes.TAG_VAMPIRE, 1.00, 1.00, 1.00, true, true, false),
    WEREWOLF("werewolf", "Werewolf", SupernaturalDamageTypes.TAG_WEREWOLF, 1.00, 1.00, 1.00, true, true, false),
    SHAPESHIFTER("shapeshifter", "Shapeshifter", SupernaturalDamageTypes.TAG_SHAPESHIFTER, 1.00, 1.00, 1.00, true, true, false),

    /**
     * After the tag come statScale, speedScale, regenScale, tiered, undying and newBlood; most
     * kinds keep 1.00 scales, the exceptions being Arachne's regen of 3.00, Vetala's speed of 1.30
     * and Banshee's stat of 0.00.
     */
    SKINWALKER("skinwalker", "Skinwalker", null, 1.00, 1.00, 1.00, true, true, true),
    KITSUNE("kitsune", "Kitsune", null, 1.00, 1.00, 1.00, true, true, true),
    ARACHNE("arachne", "Arachne", null, 1.00, 1.00, 3.00, true, true, true),
    VETALA("vetala", "Vetala", null, 1.00, 1.30, 1.00, true, true, true),

    DJINN("djinn", "Djinn", null, 1.00, 1.00, 1.00, true, true, true),
    AMAZON("amazon", "Amazon", null, 1.00, 1.00, 1.00, false, false, true),
    RUGARU("rugaru", "Rugaru", null, 1.00, 1.00, 1.00, false, true, true),
    RAKSHASA("rakshasa", "Rakshasa", null, 1.00, 1.00, 1.00, false, true, true),
    BANSHEE("banshee", "Banshee", null, 0.00, 1.00, 1.00, false, true, true),

    // Fairy kinds.
    CHANGELING("changeling", "Changeling", null, 1.00, 1.00, 1.00, true, true, true, true),
    /**
     * Like Changeling above, Tink and Wicked Witch use the ten-argument constructor with fairy set
     * to true; every earlier kind goes through the nine-argument one, which passes false.
     */
    TINK("tink", "Tink", null, 1.00, 1.00, 1.00, false, true, true, true),
    WICKED_WITCH("wicked_witch", "Wicked Witch", null, 1.00, 1.00, 1.00, false, true, true, true);

    /**
     * MonsterGrowth uses this id as the tree path, so changing it moves the kind to a different
     * tree.
     */
    private final String id;
    private final String displayName;
    private final @Nullable TagKey<DamageType> weakness;
    private final double statScale;
    private final double speedScale;
    private final double regenScale;
    private final boolean tiered;
    private final boolean undying;
    private final boolean newBlood;
    private final boolean fairy;

    MonsterKind(String id, String displayName, @Nullable TagKey<DamageType> weakness,
                double statScale, double speedScale, double regenScale, boolean tiered, boolean undying, boolean newBlood) {
        this(id, displayName, weakness, statScale, speedScale, regenScale, tiered, undying, newBlood, false);
    }

    MonsterKind(String id, String displayName, @Nullable TagKey<DamageType> weakness,
                double statScale, double speedScale, double regenScale, boolean tiered, boolean undying, boolean newBlood, boolean fairy) {
        this.fairy = fairy;
        this.id = id;
        this.displayName = displayName;
        this.weakness = weakness;
        this.statScale = statScale;
        this.speedScale = speedScale;
        this.regenScale = regenScale;
        this.tiered = tiered;
        this.undying = undying;
        this.newBlood = newBlood;
    }

    public String id() {
        return id;
    }

    public String displayName() {
        return displayName;
    }

    public @Nullable TagKey<DamageType> weaknessTag() {
        return weakness;
    }

    public double statScale() {
        return statScale;
    }

    public double speedScale() {
        return speedScale;
    }

    public double regenScale() {
        return regenScale;
    }

    public boolean tiered() {
        return tiered;
    }

    public boolean undying() {
        return undying;
    }

    public boolean newBlood() {
        return newBlood;
    }

    public boolean fairy() {
        return fairy;
    }

    /**
     * Matching ignores case, so "VAMPIRE" and "vampire" both give VAMPIRE; an unknown id, or null,
     * returns null rather than throwing.
     */
    public static @Nullable MonsterKind byId(String id) {
        for (MonsterKind k : values()) {
            if (k.id.equalsIgnoreCase(id)) {
                return k;
            }
        }
        return null;
    }
}
