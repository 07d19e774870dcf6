package io.github.gartetec.waywardcraft.registry;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.GameRules;

/**
 * Each rule is registered by GameRules.register in this class's static initializer. Nothing
 * registers until the class loads, which init() forces.
 */
public final class WaywardGameRules {
    private WaywardGameRules() {}

    /**
     * Gate for the human Cain NPC. When false (the default), Cain never spawns naturally
     * (use {@code /gamerule waywardcraft:allowcainspawning true} to unlock him).
     */
    public static final GameRules.Key<GameRules.BooleanValue> ALLOW_CAIN =
            GameRules.register("waywardcraft:allowcainspawning", GameRules.Category.SPAWNING,
                    GameRules.BooleanValue.create(false));

    /**
     * Gate for the Arch-Angel race. When false (default), it is locked; see {@link #isTopTierLocked}.
     */
    public static final GameRules.Key<GameRules.BooleanValue> ALLOW_ARCH_ANGEL =
            GameRules.register("waywardcraft:allowarchangel", GameRules.Category.PLAYER,
                    GameRules.BooleanValue.create(false));

    /**
     * Gate for the White-Eyes Demon race. When false (default), it is locked; see {@link #isTopTierLocked}.
     */
    public static final GameRules.Key<GameRules.BooleanValue> ALLOW_WHITE_EYES =
            GameRules.register("waywardcraft:allowwhiteeyes", GameRules.Category.PLAYER,
                    GameRules.BooleanValue.create(false));

    /**
     * Whether a mother changeling is needed. Default true.
     */
    public static final GameRules.Key<GameRules.BooleanValue> MOTHER_CHANGELING_NEEDED =
            GameRules.register("waywardcraft:motherchangelingneeded", GameRules.Category.PLAYER,
                    GameRules.BooleanValue.create(true));

    /**
     * Whether werewolf alphas are instant. Default true.
     */
    public static final GameRules.Key<GameRules.BooleanValue> INSTANT_ALPHAS =
            GameRules.register("waywardcraft:instantalphas", GameRules.Category.PLAYER,
                    GameRules.BooleanValue.create(true));

    /**
     * Whether the top-tier race {@code race} is locked on {@code level} (its gamerule is off).
     * Only Arch-Angel and White-Eyes Demon are gated; every other race returns false.
     */
    public static boolean isTopTierLocked(ServerLevel level,
                                          ResourceLocation race) {
        // Only the path is compared, so a race id with this path in any namespace is gated the
        // same way. The rule is read from the given level each call, so a /gamerule change applies
        // at once.
        if (race.getPath().equals("arch_angel"))
            return !level.getGameRules().getBoolean(ALLOW_ARCH_ANGEL);
        if (race.getPath().equals("white_eyes_demon"))
            return !level.getGameRules().getBoolean(ALLOW_WHITE_EYES);
        // Races other than the two paths above are never locked by this check.
        return false;
    }

    /** Loads this class so the game rules above get registered. */
    public static void init() {}
}
