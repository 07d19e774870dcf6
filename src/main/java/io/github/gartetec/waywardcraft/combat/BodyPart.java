/*
 * Names seven body regions, each with an id, a display name and a pool scale. Other code uses a
 * part's ordinal as its array index and bit position, so ids and ordinals both serve as stable
 * keys. The id and ordinal lookups return null for unknown input.
 */
package io.github.gartetec.waywardcraft.combat;

import java.util.Locale;

import net.minecraft.world.entity.HumanoidArm;

import org.jetbrains.annotations.Nullable;

/**
 * The seven regions of the body, for the damage and combat systems.
 */
public enum BodyPart {
    /**
     * Declaration order fixes the ordinals that saved aims and per-part bitmasks store, so
     * reordering would remap saved data.
     */
    HEAD     ("head",      "Head",       5.0f),
    HEART    ("heart",     "Heart",      1.0f),
    TORSO    ("torso",     "Torso",      2.0f),
    RIGHT_ARM("right_arm",  "Right Arm",  1.0f),
    LEFT_ARM ("left_arm",   "Left Arm",   1.0f),
    RIGHT_LEG("right_leg",  "Right Leg",  1.0f),
    LEFT_LEG ("left_leg",   "Left Leg",   1.0f);

    private final String id;
    private final String displayName;
    private final float poolScale;

    /** The torso and the four limbs. */
    public static final BodyPart[] LIMBS = { TORSO, RIGHT_ARM, LEFT_ARM, RIGHT_LEG, LEFT_LEG };

    BodyPart(String id, String displayName, float poolScale) {
        this.id = id;
        this.displayName = displayName;
        this.poolScale = poolScale;
    }

    public String id() { return id; }
    public String displayName() { return displayName; }
    public float poolScale() { return poolScale; }
    public boolean isArm() { return this == RIGHT_ARM || this == LEFT_ARM; }
    public boolean isLeg() { return this == RIGHT_LEG || this == LEFT_LEG; }
    /** An arm, a leg, or the torso. */
    public boolean isLimb() { return isArm() || isLeg() || this == TORSO; }
    /** Only arms and legs can break. */
    public boolean breaks() { return isArm() || isLeg(); }
    public String lowerName() { return displayName.toLowerCase(Locale.ROOT); }
    /**
     * For example, RIGHT_ARM gives body_part.waywardcraft.right_arm.
     */
    public String translationKey() { return "body_part.waywardcraft." + id; }

    @Nullable
    public static BodyPart byId(String id) {
        // Linear scan over all seven parts; an unknown id yields null.
        for (var p : values()) if (p.id.equals(id)) return p;
        return null;
    }

    /** The arm part on the given side. */
    public static BodyPart arm(HumanoidArm side) {
        // Any side other than RIGHT gives LEFT_ARM.
        return side == HumanoidArm.RIGHT ? RIGHT_ARM : LEFT_ARM;
    }

    @Nullable
    public static BodyPart byOrdinal(int i) {
        // An out-of-range ordinal, such as seven or minus one, yields null rather than throwing,
        // so a stale stored aim reads as no aim.
        return i >= 0 && i < values().length ? values()[i] : null;
    }
}
