package io.github.gartetec.waywardcraft.spell.impl;

import io.github.gartetec.supernaturalcore.damage.SupernaturalDamageTypes;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRace;
import io.github.gartetec.supernaturalcore.spell.Spell;
import io.github.gartetec.supernaturalcore.spell.SpellAlignment;
import io.github.gartetec.supernaturalcore.spell.SpellCastContext;
import io.github.gartetec.supernaturalcore.spell.SpellCategory;
import io.github.gartetec.supernaturalcore.spell.SpellResult;
import io.github.gartetec.supernaturalcore.spell.SpellTags;
import io.github.gartetec.supernaturalcore.spell.SpellTargeting;
import io.github.gartetec.supernaturalcore.spell.cost.SoulCost;
import io.github.gartetec.waywardcraft.client.vfx.WaywardEffects;
import io.github.gartetec.waywardcraft.network.S2CPlayFxPayload;
import io.github.gartetec.waywardcraft.possession.PossessionAPI;
import io.github.gartetec.waywardcraft.races.RaceUtil;
import io.github.gartetec.waywardcraft.races.ghost.GhostUtil;
import io.github.gartetec.waywardcraft.spell.SpellSupport;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Tier-5 exorcism: casts a demonic or ghostly spirit out of its host, burns it
 * with holy damage and flings it away. An unpossessed demon or ghost is burned
 * and flung directly.
 */
public class ExorcismSpell extends Spell {

    // Persistent-data keys that remember the host a spirit was torn from.
    private static final String EXORCISED_HOST = "waywardcraft:exorcised_host";
    /**
     * Game time of the exorcism, compared against the current game time in possessionBlock.
     */
    private static final String EXORCISED_AT = "waywardcraft:exorcised_at";
    // Anti-cycle: back into the remembered body is locked out for this long,
    // but a different host is takeable much sooner.
    private static final int SAME_HOST_TICKS = 20 * 60 * 2;    // 2 minutes
    /**
     * 2400 ticks for the same host, 400 ticks for any other host.
     */
    private static final int ANY_HOST_TICKS = 20 * 20;         // 20 seconds

    public ExorcismSpell() {
        super(new Properties()
                .category(SpellCategory.EXORCISM)
                .alignment(SpellAlignment.NEGATIVE)
                .level(5)
                .tags(SpellTags.LATIN, SpellTags.HOLY, SpellTags.NEUTRAL)
                .targeting(SpellTargeting.LOOK_ENTITY)
                .range(8)
                .cooldown(200)
                .costs(new SoulCost(25))
                .incantation());
    }

    @Override
    public SpellResult cast(SpellCastContext ctx) {
        LivingEntity target = ctx.target();
        if (target == null) return SpellResult.FAILED;

        // A possessed body is judged by its rider, not by its own race.
        ServerPlayer possessor = PossessionAPI.getPossessorOf(target);
        // A spirit wearing a body (a mob's shape, or a player's body) is looked at as itself.
        if (possessor == null && target instanceof ServerPlayer rider && PossessionAPI.isPossessing(rider)) possessor = rider;
        SupernaturalRace race = SpellSupport.raceOf(target);

        if (possessor != null) {
            // A spirit is riding the body: it must be demonic or ghostly to cast out.
            boolean spirit = RaceUtil.isDemonRace(SpellSupport.raceOf(possessor))
                    || GhostUtil.isGhost(possessor);
            // A rider that is neither demon nor ghost is left in place, and nothing is spent on
            // it.
            if (!spirit) {
                ctx.message(Component.literal("The rite finds no unclean spirit to cast out."));
                return SpellResult.FAILED;
            }
            UUID host = PossessionAPI.get(possessor).getHostUuid();
            // 1) Cast the spirit out of the host.
            PossessionAPI.stopPossessing(possessor, false);
            // 2) Bar the spirit from that host for a while (anti-cycle).
            markExorcised(possessor, host);
            // 3) Sacred burn + fling the spirit outward, hard.
            possessor.hurt(possessor.damageSources().source(SupernaturalDamageTypes.HOLY, ctx.caster()), 10.0f);
            // Set after the hurt, so the fling velocity replaces any knockback the hit applied.
            flingFromPoint(possessor, ctx.caster().position());
            if (possessor.level() instanceof ServerLevel serverLevel) {
                // The effect plays where the host stands, which is where the spirit was torn out.
                S2CPlayFxPayload.sendToArea(serverLevel, target.position(), WaywardEffects.DEMON_DEATH);
            }
            possessor.sendSystemMessage(Component.literal("The words burn. You are torn from your host!")
                    .withStyle(ChatFormatting.RED));
            ctx.message(Component.literal("The spirit is cast out of " + target.getName().getString() + "."));
            return SpellResult.SUCCESS;
        }

        // No possession: a demon or ghost takes the sacred burn + a knock back.
        if (!RaceUtil.isDemonRace(race) && !GhostUtil.isGhost(target)) {
            ctx.message(Component.literal("The rite finds no unclean spirit to cast out."));
            return SpellResult.FAILED;
        }
        // An unpossessed demon or ghost gets the same 10 holy damage and fling, but no re-entry
        // mark.
        target.hurt(target.damageSources().source(SupernaturalDamageTypes.HOLY, ctx.caster()), 10.0f);
        flingFromPoint(target, ctx.caster().position());
        return SpellResult.SUCCESS;
    }

    /** Bar {@code spirit} from re-entering {@code host} for {@link #SAME_HOST_TICKS}. */
    public static void markExorcised(ServerPlayer spirit, UUID host) {
        // Only one host is remembered. A later exorcism overwrites both keys.
        spirit.getPersistentData().putUUID(EXORCISED_HOST, host);
        spirit.getPersistentData().putLong(EXORCISED_AT, spirit.level().getGameTime());
    }

    /** Null if {@code spirit} may take {@code host} right now, else the reason. */
    public static Component possessionBlock(ServerPlayer spirit, LivingEntity host) {
        // A spirit that was never exorcised is never blocked.
        if (!spirit.getPersistentData().contains(EXORCISED_AT)) return null;
        // Age is measured in game ticks.
        long age = spirit.level().getGameTime() - spirit.getPersistentData().getLong(EXORCISED_AT);
        boolean sameHost = spirit.getPersistentData().hasUUID(EXORCISED_HOST)
                && spirit.getPersistentData().getUUID(EXORCISED_HOST).equals(host.getUUID());
        // The keys are never cleared. Once the time runs out, the check simply passes.
        long remaining = (sameHost ? SAME_HOST_TICKS : ANY_HOST_TICKS) - age;
        if (remaining <= 0) return null;
        // Rounds up to whole seconds: 2400 ticks left shows 121s, 5 ticks left shows 1s.
        long seconds = remaining / 20 + 1;
        return Component.literal("The rite still burns — " + seconds + "s before you can "
                + (sameHost ? "take that host again." : "take a host."))
                .withStyle(ChatFormatting.RED);
    }

    /** Knocks the entity away from {@code from}, horizontally and upward. */
    private static void flingFromPoint(LivingEntity entity, Vec3 from) {
        Vec3 away = entity.position().subtract(from);
        // Only the horizontal direction is kept. The upward push is a fixed 0.8.
        away = new Vec3(away.x, 0, away.z).normalize();
        // When the entity stands on the caster's spot, normalize gives a zero vector, so a fixed
        // +X push is used instead.
        if (away.lengthSqr() < 1.0E-2) away = new Vec3(1, 0, 0);
        // 2.5 blocks per tick outward.
        entity.setDeltaMovement(away.x * 2.5, 0.8, away.z * 2.5);
        // Flags the velocity to be sent to the client. Without it, a player would not be moved by
        // the fling.
        entity.hurtMarked = true;
    }
}
