package io.github.gartetec.waywardcraft.possession;

import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbility;
import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbilityInstance;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRace;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRaceInstance;
import io.github.gartetec.supernaturalcore.spell.SpellAPI;
import io.github.gartetec.waywardcraft.config.WaywardConfig;
import io.github.gartetec.waywardcraft.debug.WaywardDebug;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Possession. Press while riding nothing: possess the looked-at living entity. A player body that
 * someone else already drives is entered as a guest spirit instead (see {@link Occupancy}). Press
 * while riding: leave. Intrinsic to demons; ghosts and angels possess with it too.
 *
 * <p>The config switches apply: the master switch, then the one for the user's kind of soul
 * (ghost, demon or angel). An angel may possess a player only with that player's consent
 * ({@code /waywardcraft giveconsent}).
 */
public class PossessionAbility extends SupernaturalAbility {

    /** Reach in blocks of the look-target search. */
    private static final double RANGE = 5.0;

    @Override
    public Category getCategory() {
        return Category.SPECIES;
    }

    @Override
    public void onPressed(SupernaturalAbilityInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Server-side and players only: possession state lives on the server player.
        if (entity.level().isClientSide() || !(entity instanceof ServerPlayer player)) return;

        // Riding already: the press leaves the body (a guest leaves the Inner World).
        if (PossessionAPI.isPossessing(player)) {
            PossessionAPI.stopPossessing(player, true);
            player.displayClientMessage(Component.literal("You leave the body.")
                    .withStyle(ChatFormatting.GRAY), true);
            return;
        }

        SupernaturalRace race = RaceAPI.getRaceFrom(player).getRace()
                .map(SupernaturalRaceInstance::getRace).orElse(null);
        String soul = PossessionAPI.soulTypeFor(race);
        if (!allowed(soul)) {
            player.displayClientMessage(Component.literal("Possession is not allowed here.")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }

        LivingEntity target = SpellAPI.findLookTarget(player, RANGE);
        if (target == null || target == player || !target.isAlive()) {
            player.displayClientMessage(Component.literal("There is no body to take."), true);
            return;
        }
        // A player body someone already drives: the looked-at player is its driver, the body
        // belongs to the host it wears.
        ServerPlayer drivenBody = target instanceof ServerPlayer tp ? drivenBodyOf(tp) : null;
        ServerPlayer consentGiver = drivenBody != null ? drivenBody
                : target instanceof ServerPlayer tp ? tp : null;
        // An angel needs the body owner's consent to enter a player; mobs can't give it.
        if ("angel".equals(soul) && consentGiver != null && !ConsentHelper.hasConsent(consentGiver, player)) {
            player.displayClientMessage(Component.literal(consentGiver.getName().getString()
                    + " has not consented to you.").withStyle(ChatFormatting.GOLD), true);
            return;
        }

        if (drivenBody != null) {
            if (Occupancy.enterAsGuest(player, drivenBody)) {
                player.displayClientMessage(Component.literal("You slip into "
                        + drivenBody.getName().getString() + " beside another spirit.")
                        .withStyle(ChatFormatting.DARK_PURPLE), true);
            }
            return;
        }
        // startPossessing reports its own refusals (or stays silent, as the tattoo does).
        if (PossessionAPI.startPossessing(player, target)) {
            WaywardDebug.log(WaywardDebug.POSSESSION, "{} possessed {}",
                    player.getName().getString(), target.getName().getString());
        }
    }

    /**
     * The config switches: the master switch, then the one for the soul type. A race with no soul
     * type counts as a ghost, as PossessionAPI.disembody records it.
     */
    private static boolean allowed(@Nullable String soul) {
        if (!WaywardConfig.possessionGlobalAllowed()) return false;
        if ("demon".equals(soul)) return WaywardConfig.possessionDemonicAllowed();
        if ("angel".equals(soul)) return WaywardConfig.possessionAngelicAllowed();
        return WaywardConfig.possessionGhostAllowed();
    }

    /**
     * The body {@code player} is driving, when it is the driver of another player's body; else
     * null. A body that is itself driven by someone (its owner looked at from inside) counts too.
     */
    @Nullable
    private static ServerPlayer drivenBodyOf(ServerPlayer player) {
        if (Occupancy.controllerOf(player) != null) return player;
        PossessionData data = PossessionAPI.get(player);
        UUID host = data.getHostUuid();
        if (!data.isHostPlayer() || host == null || data.isInInnerWorld()) return null;
        ServerPlayer owner = player.server.getPlayerList().getPlayer(host);
        // The Occupancy table is the authority on who drives; stale possession data is ignored.
        return owner != null && Occupancy.controllerOf(owner) == player ? owner : null;
    }
}
