package io.github.gartetec.waywardcraft.spell;

import io.github.gartetec.supernaturalcore.ability.api.Abilities;
import io.github.gartetec.supernaturalcore.ability.api.AbilityAPI;
import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbility;
import io.github.gartetec.supernaturalcore.astral.AstralAPI;
import io.github.gartetec.supernaturalcore.energy.EnergyAPI;
import io.github.gartetec.waywardcraft.body.BodyAPI;
import io.github.gartetec.waywardcraft.body.BodyEntity;
import io.github.gartetec.waywardcraft.debug.WaywardDebug;
import io.github.gartetec.waywardcraft.network.S2CAstralStatePayload;
import io.github.gartetec.waywardcraft.possession.PossessionSystem;
import io.github.gartetec.waywardcraft.registry.WaywardAbilities;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Astral projection: the player leaves their body behind, turns invisible,
 * flies, and borrows phasing and partial materialization for the trip.
 *
 * <h3>1. Upkeep</h3>
 * {@link #tickUpkeep} drains energy while projecting; when the energy runs out
 * the player is pulled back into their body.
 *
 * <h3>2. Magic is not free out of the body</h3>
 * While projecting, {@link #costMultiplier} doubles the cost of spells.
 */
public final class AstralProjection {
    private AstralProjection() {}

    /** Energy drained per second while projecting. */
    public static final double UPKEEP_PER_SECOND = 0.25;
    /** Casting costs double while the soul is out of its body. */
    private static final double BORROWED_COST_MULTIPLIER = 2.0;

    /** Is this player's soul currently out? */
    public static boolean isProjecting(ServerPlayer player) {
        // An absent flag reads false, so a player who never projected is not projecting.
        return player.getPersistentData().getBoolean("waywardcraft:astral_projecting");
    }

    /** Works for any living entity; non-players never project. */
    public static boolean isProjecting(LivingEntity entity) {
        // Client-side players are not ServerPlayer and so always read false here.
        return entity instanceof ServerPlayer sp && isProjecting(sp);
    }

    /** The energy multiplier spell casts pay while this caster is projecting. */
    public static double costMultiplier(LivingEntity entity) {
        // For example, a spell costing 3 energy costs 6 while projecting.
        return isProjecting(entity) ? BORROWED_COST_MULTIPLIER : 1.0;
    }

    // ---- incorporeal powers, borrowed for the trip ----

    /** Persistent-data key listing the abilities lent for the projection. */
    private static final String BORROWED_KEY = "waywardcraft:projection_borrowed";

    /**
     * Teaches phasing and partial materialization for the trip, recording only
     * those the player did not already know so they can be taken back later.
     */
    private static void lendGhostPowers(ServerPlayer player) {
        Abilities abilities = AbilityAPI.getAbilitiesFrom(player);
        ListTag borrowed = new ListTag();
        for (SupernaturalAbility ability : List.of(
                WaywardAbilities.PHASING.get(), WaywardAbilities.PARTIAL_MATERIALIZATION.get())) {
            // Powers the player already owns are neither taught nor recorded, so reclaiming them
            // later cannot strip the player's own copy.
            if (!abilities.getLearnedAbilities().containsKey(ability.getRegistryName())) {
                abilities.learnAbility(ability);
                borrowed.add(StringTag.valueOf(ability.getRegistryName().toString()));
            }
        }
        // Replaces any earlier list. startProjection only calls this when not yet projecting.
        player.getPersistentData().put(BORROWED_KEY, borrowed);
    }

    /** Take back ONLY what was lent — never a power the player owned already. */
    private static void reclaimGhostPowers(ServerPlayer player) {
        Abilities abilities = AbilityAPI.getAbilitiesFrom(player);
        // A missing key reads as an empty list, so reclaiming when nothing was lent forgets
        // nothing.
        for (Tag t : player.getPersistentData().getList(BORROWED_KEY, Tag.TAG_STRING)) {
            SupernaturalAbility ability = AbilityAPI.getAbilityRegistry()
                    .get(ResourceLocation.parse(t.getAsString()));
            if (ability != null) {
                abilities.forgetAbility(ability);
            }
        }
        // Clearing the list makes a second reclaim a no-op.
        player.getPersistentData().remove(BORROWED_KEY);
    }

    // ---- upkeep ----

    /**
     * Drains the projection upkeep, or — the energy being spent — ends the trip
     * and returns the player to their body. Angelic and demonic players pay no
     * upkeep. No-op when not projecting.
     */
    public static void tickUpkeep(ServerPlayer player) {
        if (!isProjecting(player)) return;
        // Angelic and demonic players are never pulled home for lack of energy.
        if (SpellSupport.isAngelic(player) || SpellSupport.isDemonic(player)) return;
        // Drains UPKEEP_PER_SECOND each call, so this must run once per second for the constant to
        // hold.
        if (!EnergyAPI.tryConsume(player, UPKEEP_PER_SECOND)) {
            player.sendSystemMessage(Component.literal(
                    "Your strength gives out; the cord pulls you home.").withStyle(ChatFormatting.GRAY));
            endProjection(player, true);
        }
    }

    // ---- lifecycle ----

    /**
     * Push the soul out. No-op if already projecting or if there's no flesh body
     * to push out of. Leaves a sleeping body behind, lends the ghost powers,
     * turns the player invisible and grants flight.
     */
    public static void startProjection(ServerPlayer player) {
        // This guard keeps a second start from re-lending powers or overwriting the borrowed list.
        if (isProjecting(player) || !BodyAPI.hasFleshBody(player)) return;
        BodyAPI.leaveBody(player, BodyEntity.Posture.SLEEP, "astral");
        // endProjection and tickUpkeep act only while this flag is set. Without it the lent powers
        // and flight would never be undone.
        player.getPersistentData().putBoolean("waywardcraft:astral_projecting", true);
        lendGhostPowers(player);
        player.setInvisible(true);
        PossessionSystem.applyFlight(player, true);
        // Start the projection already airborne.
        player.getAbilities().flying = true;
        // Pushes the changed abilities to the client so it actually starts flying.
        player.onUpdateAbilities();
        // Tell clients this player is projecting.
        S2CAstralStatePayload.broadcast(player, (byte) 0, true);
        player.sendSystemMessage(Component.literal(
                "You rise out of yourself. The world grows thin and silver.").withStyle(ChatFormatting.AQUA));
        WaywardDebug.log(WaywardDebug.BODY, "{} began astral projection", player.getName().getString());
    }

    /**
     * Call the soul home. Clears the projection flag, takes back the lent
     * powers, strips the projection flight (keeping creative flight for
     * creative players), and — when {@code returnToBody} — pulls the soul back
     * into the sleeping body.
     */
    public static void endProjection(ServerPlayer player, boolean returnToBody) {
        // Ending twice is harmless: the second call stops here because the flag is already gone.
        if (!isProjecting(player)) return;
        player.getPersistentData().remove("waywardcraft:astral_projecting");
        reclaimGhostPowers(player);
        player.setInvisible(false);
        PossessionSystem.applyFlight(player, false);
        // Creative players keep the ability to fly.
        player.getAbilities().mayfly = player.getAbilities().instabuild;
        player.getAbilities().flying = false;
        // Sends the cleared flight to the client.
        player.onUpdateAbilities();
        // Tell clients this player is no longer projecting.
        S2CAstralStatePayload.broadcast(player, (byte) 0, false);
        // With returnToBody false, the sleeping body is left where it is. The message appears only
        // when BodyAPI reports the return succeeded.
        if (returnToBody && BodyAPI.returnToBody(player)) {
            player.sendSystemMessage(Component.literal("You settle back into your body.")
                    .withStyle(ChatFormatting.GRAY));
        }
        WaywardDebug.log(WaywardDebug.BODY, "{} ended astral projection (return={})",
                player.getName().getString(), returnToBody);
    }

    // ---- reveal ----

    /** Toggles whether the player's true form is revealed, and tells clients. */
    public static void toggleReveal(ServerPlayer player) {
        boolean now = !AstralAPI.isRevealed(player);
        AstralAPI.setRevealed(player, now);
        S2CAstralStatePayload.broadcast(player, (byte) 1, now);
        player.sendSystemMessage(Component.literal(now
                ? "You let your true form show." : "You veil your true form again.")
                .withStyle(ChatFormatting.GOLD));
    }

    /**
     * Re-sends this player's projection and reveal state to clients.
     */
    public static void resync(ServerPlayer player) {
        // Only true states are sent, so clients must treat "no message" as not projecting and not
        // revealed.
        if (isProjecting(player)) {
            S2CAstralStatePayload.broadcast(player, (byte) 0, true);
        }
        if (AstralAPI.isRevealed(player)) {
            S2CAstralStatePayload.broadcast(player, (byte) 1, true);
        }
    }
}
