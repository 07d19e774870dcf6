package io.github.gartetec.waywardcraft.races.monster;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;

/**
 * The Rugaru path: humans may carry a rare recessive gene, stored on the player's
 * persistent data, and a turned player becomes a Rugaru.
 */
public final class Rugaru {
    public static final String KEY_GENE = "waywardcraft:rugaru_gene";
    /**
     * Roughly 1 in 20 rolls.
     */
    private static final float GENE_CHANCE = 0.05f;

    private Rugaru() {}

    /** Rolls the recessive gene; only ever sets it, never clears it. */
    public static void rollGene(ServerPlayer player) {
        // nextFloat is in [0, 1), so the gene is set only when the draw is below 0.05.
        if (player.getRandom().nextFloat() < GENE_CHANCE) {
            player.getPersistentData().putBoolean(KEY_GENE, true);
        }
    }

    public static boolean hasGene(Player player) {
        return player.getPersistentData().getBoolean(KEY_GENE);
    }

    /** Turns the player into a Rugaru with a brief nausea. */
    public static void turn(ServerPlayer player) {
        // Keeps the player's current grace flag.
        MonsterUtil.become(player, MonsterKind.RUGARU, MonsterTier.NORMAL);
        // 200 ticks is 10 seconds at 20 ticks per second, at level I. It is not ambient, shows no
        // particles and shows its icon.
        player.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 200, 0, false, false, true));
        player.sendSystemMessage(Component.literal("It is the best thing you have ever tasted. "
                        + "Nothing else will ever fill you again. You are a Rugaru.")
                .withStyle(ChatFormatting.DARK_RED));
    }
}
