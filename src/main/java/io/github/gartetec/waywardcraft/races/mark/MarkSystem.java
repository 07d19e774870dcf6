/*
 * Holds the Mark's event handlers, which take effect once init puts them on the NeoForge bus. The
 * death handler counts a player's kills of HumanEntity toward compatibility. For a bearer, it
 * turns death into a sleep lasting SLEEP_TICKS, stored as a game-time deadline in persistent data.
 * The incoming-damage handler reads that same deadline to cancel every hit while the sleep lasts,
 * and it also controls First Blade hits. The interaction handler lets Cain hand out the Mark,
 * login copies the Mark flags into the skill-tree currencies, and respawn ends any shapeshift.
 */
package io.github.gartetec.waywardcraft.races.mark;

import io.github.gartetec.supernaturalcore.ability.api.AbilityAPI;
import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbilityInstance;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.waywardcraft.advancement.WaywardAdvancements;
import io.github.gartetec.waywardcraft.debug.WaywardDebug;
import io.github.gartetec.waywardcraft.entity.human.HumanEntity;
import io.github.gartetec.waywardcraft.item.FirstBladeItem;
import io.github.gartetec.waywardcraft.races.monster.RaceChoice;
import io.github.gartetec.waywardcraft.races.monster.ability.ShapeshiftAbility;
import io.github.gartetec.waywardcraft.registry.WaywardAbilities;
import io.github.gartetec.waywardcraft.registry.WaywardEffects;
import io.github.gartetec.waywardcraft.registry.WaywardEntities;
import io.github.gartetec.waywardcraft.registry.WaywardItems;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Event handlers for the Mark: death puts the bearer to sleep for 30 seconds instead of
 * killing, the First Blade only works in a bearer's hand, and Cain hands out the Mark.
 */
public final class MarkSystem {

    private MarkSystem() {
    }

    public static void init() {
        // Registering the class rather than an instance subscribes only its static @SubscribeEvent
        // methods. Nothing here reacts until this has been called.
        NeoForge.EVENT_BUS.register(MarkSystem.class);
    }

    /**
     * Highest priority lets the cancellation happen before listeners at lower priority see the
     * death.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (dead.level().isClientSide()) {
            return;
        }

        // A human killed by a player counts toward that player's compatibility.
        if (dead instanceof HumanEntity && event.getSource().getEntity() instanceof ServerPlayer killer) {
            // The kill is counted whether or not the bearer block below runs, because the two
            // checks are independent.
            MarkOfCain.onHumanKill(killer);
        }

        // A bearer sleeps instead of dying, unless the damage bypasses invulnerability.
        if (dead instanceof ServerPlayer bearer && MarkOfCain.hasMark(bearer)
                && !event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            // Cancelling the death event keeps the player alive. Health is set to maximum because
            // the player would otherwise be left at zero health.
            event.setCanceled(true);
            bearer.setHealth(bearer.getMaxHealth());
            // Example: at game time 1000 the deadline becomes 1600. isSleeping stays true while
            // the current game time is below 1600, and nothing has to clear the key afterwards.
            bearer.getPersistentData().putLong(MarkOfCain.KEY_SLEEP_UNTIL,
                    bearer.level().getGameTime() + MarkOfCain.SLEEP_TICKS);
            // Only the Sedated effect shows its icon, since the last argument is true. Darkness
            // runs for the same 600 ticks, while Blindness lasts only 100 ticks, which is 5
            // seconds.
            bearer.addEffect(new MobEffectInstance(WaywardEffects.SEDATED, MarkOfCain.SLEEP_TICKS,
                    0, false, false, true));
            bearer.addEffect(new MobEffectInstance(MobEffects.DARKNESS, MarkOfCain.SLEEP_TICKS,
                    0, false, false, false));
            bearer.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 100, 0, false, false, false));
            // Putting out the fire stops the bearer from waking up still burning.
            bearer.setRemainingFireTicks(0);
            bearer.sendSystemMessage(Component.literal(
                            "Everything goes black. The Mark does not let you go.")
                    .withStyle(ChatFormatting.DARK_RED));
            // A bearer who is not yet a Knight of Hell wakes as one.
            if (!MarkOfCain.isHellKnight(bearer)) {
                // This runs on every Mark death where the bearer is not yet a hell demon, so the
                // first such death converts them.
                RaceAPI.getRaceFrom(bearer).setRace(WaywardRaces.KNIGHT_OF_HELL_DEMON.get(), false);
                bearer.sendSystemMessage(Component.literal(
                                "When you open your eyes they are black. You are a Knight of Hell.")
                        .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
                WaywardAdvancements.award(bearer, "knight_of_hell");
            }
            WaywardDebug.log(WaywardDebug.SPECIES, "{} died with the mark; sleeping",
                    bearer.getName().getString());
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide()) {
            return;
        }

        // A sleeping bearer takes no damage at all.
        if (victim instanceof ServerPlayer sp && MarkOfCain.isSleeping(sp)) {
            event.setCanceled(true);
            return;
        }

        // Hits with the First Blade do nothing without the Mark.
        Entity direct = event.getSource().getDirectEntity();
        if (direct instanceof ServerPlayer wielder
                && wielder.getMainHandItem().is(WaywardItems.FIRST_BLADE.get())
                && !event.getSource().is(FirstBladeItem.DAMAGE)) {
            // The original hit is cancelled for every wielder. Only a bearer gets any damage, and
            // only through the new First Blade source.
            event.setCanceled(true);
            if (!MarkOfCain.hasMark(wielder)) {
                wielder.displayClientMessage(Component.literal(
                                "The blade is dead in your hand. It wants the Mark.")
                        .withStyle(ChatFormatting.RED), true);
                return;
            }
            // In a bearer's hand the hit is dealt again as First Blade damage.
            victim.hurt(victim.damageSources().source(FirstBladeItem.DAMAGE, wielder), event.getAmount());
        }
    }

    /** Right-clicking Cain: he gives the Mark to compatible players. */
    @SubscribeEvent
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        // EntityInteract fires once for each hand. Only the main hand is handled, so Cain answers
        // once per click.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        if (!(event.getTarget() instanceof HumanEntity cain)
                || cain.getType() != WaywardEntities.HUMAN_CAIN.get()) {
            return;
        }
        // Cancelling with SUCCESS stops the normal interaction with Cain and reports the click as
        // handled.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);

        // The bearer check comes first, so a bearer who is also compatible hears the "already"
        // line.
        if (MarkOfCain.hasMark(player)) {
            cain.sendChat(player, "You already carry it. I know the look.");
        } else if (MarkOfCain.isCompatible(player)) {
            cain.sendChat(player, "You've done the work. Take it, then. I have carried it long enough.");
            MarkOfCain.give(player);
        } else {
            cain.sendChat(player, "No. It would burn straight through you.");
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Login copies the persistent-data flags into the skill-tree currencies, so both
            // sources used by hasMark and isCompatible agree.
            MarkOfCain.resync(player);
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) { return; }
        // Shapeshifted forms and the shapeshift toggle end on respawn.
        if (player.getPersistentData().contains("waywardcraft:shift_name")) {
            ShapeshiftAbility.clear(player);
        }
        // The toggle is switched off separately, because the form data and the ability toggle are
        // two different states.
        AbilityAPI.getAbilitiesFrom(player)
                .getAbility(WaywardAbilities.SHAPESHIFT.get())
                .filter(SupernaturalAbilityInstance::isToggled)
                .ifPresent(i -> i.setToggled(false));
        RaceChoice.applyName(player);
    }
}
