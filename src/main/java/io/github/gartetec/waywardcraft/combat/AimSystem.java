package io.github.gartetec.waywardcraft.combat;

import io.github.gartetec.supernaturalcore.damage.SupernaturalDamageTypes;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRace;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRaceInstance;
import io.github.gartetec.waywardcraft.network.S2CAimClearedPayload;
import io.github.gartetec.waywardcraft.races.monster.MonsterKind;
import io.github.gartetec.waywardcraft.races.monster.MonsterRace;
import io.github.gartetec.waywardcraft.races.monster.MonsterUtil;
import io.github.gartetec.waywardcraft.races.monster.Weakness;
import io.github.gartetec.waywardcraft.races.undead.UndeadRace;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Directed strikes.
 *
 * <p><b>Aiming.</b> A living entity can hold an aim at a body part: head, torso,
 * arms or legs. The aim is kept in the entity's persistent data and dropped once
 * a blow of theirs has landed on someone else.
 *
 * <p><b>Weak points.</b> A player with hunter's instinct who knows a monster's
 * kind sometimes aims an unaimed blow at its weak spot. {@link Weakness} holds
 * the table of weak spots.
 *
 * <p><b>Resolution.</b> {@link #partOf} answers which part is struck. A
 * decapitation is always the head; an attacker's aim decides otherwise; failing
 * both, a projectile at eye height takes the head, one low takes a leg, and
 * anything else takes the torso.
 */
public final class AimSystem {

    private AimSystem() {}

    public static void init() {
        NeoForge.EVENT_BUS.register(AimSystem.class);
    }

    public static final String KEY_AIM = "waywardcraft:aim_part";

    // --- Public API: set / query aim ---

    /** Set (or clear, with {@code null}) a living entity's aim. */
    public static void setAim(LivingEntity entity, @Nullable BodyPart part) {
        CompoundTag data = entity.getPersistentData();
        if (part == null) {
            data.remove(KEY_AIM);
        } else {
            // The aim is stored as the part's ordinal, so reordering BodyPart changes what a saved
            // aim points at.
            data.putInt(KEY_AIM, part.ordinal());
        }
    }

    /** The part this entity is currently aiming at, or {@code null} for no aim. */
    @Nullable
    public static BodyPart aim(LivingEntity entity) {
        CompoundTag data = entity.getPersistentData();
        // A missing key means no aim, and a stored ordinal outside BodyPart's range also reads as
        // no aim.
        return data.contains(KEY_AIM) ? BodyPart.byOrdinal(data.getInt(KEY_AIM)) : null;
    }

    /** Whether the attacker behind this source is holding an aim. */
    public static boolean aimed(DamageSource source) {
        return source.getEntity() instanceof LivingEntity attacker && aim(attacker) != null;
    }

    // --- Resolution ---

    /**
     * Which body part this strike lands on.
     *
     * <p>Decapitation always takes the head. Otherwise a held aim decides it;
     * without one, a projectile at or above eye height takes the head, one in the
     * lower part of the body takes a random leg, and anything else takes the torso.
     */
    public static BodyPart partOf(LivingEntity victim, DamageSource source) {
        // Decapitation is checked before the attacker's aim, so an aim can never send it
        // elsewhere.
        if (source.is(SupernaturalDamageTypes.DECAPITATION)) return BodyPart.HEAD;

        if (source.getEntity() instanceof LivingEntity attacker) {
            BodyPart aimed = aim(attacker);
            if (aimed != null) return aimed;
        }

        Entity direct = source.getDirectEntity();
        if (direct instanceof Projectile p) {
            // A projectile within 0.3 blocks below eye height, or anywhere above it, counts as the
            // head.
            if (p.getY() >= victim.getEyeY() - 0.3) return BodyPart.HEAD;
            // The leg band is the lowest 40% of the hitbox. For a victim 1.8 tall standing at
            // y=64, that is below y=64.72.
            if (p.getY() < victim.getY() + victim.getBbHeight() * 0.4) {
                return victim.getRandom().nextBoolean() ? BodyPart.RIGHT_LEG : BodyPart.LEFT_LEG;
            }
        }
        // A blow without an aim that isn't from a projectile always lands on the torso.
        return BodyPart.TORSO;
    }

    /**
     * Aim at the target's known weak spot, or clear the aim if it has none.
     */
    public static void aimForWeakness(LivingEntity attacker, LivingEntity target) {
        BodyPart spot = weakSpotOf(target);
        setAim(attacker, spot);
    }

    /** The known weak spot for an entity, or {@code null} if there is none. */
    @Nullable
    public static BodyPart weakSpotOf(LivingEntity target) {
        // Monster races are checked first. A monster kind with no weak spot returns null here and
        // never reaches the ghoul check.
        MonsterRace race = MonsterUtil.monsterRace(target);
        if (race != null) return Weakness.weakSpot(race.getKind());
        SupernaturalRace supernatural = RaceAPI.getRaceFrom(target).getRace()
            .map(SupernaturalRaceInstance::getRace).orElse(null);
        if (supernatural == WaywardRaces.GHOUL.get()) return BodyPart.HEAD;
        return null;
    }

    // --- Mob aims ---

    /**
     * When a non-player attacker without an aim strikes a player of a monster or
     * undead race, roll a random part for it to aim at.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMobStrike(LivingIncomingDamageEvent event) {
        // Runs at HIGHEST priority, so the rolled aim is in place before lower-priority listeners
        // of this event run.
        if (!(event.getEntity() instanceof ServerPlayer victim)) return;  // players only
        if (!(event.getSource().getEntity() instanceof LivingEntity attacker)) return; // no source entity
        if (attacker instanceof Player || aim(attacker) != null) return;  // a player, or already aiming
        // Only against victims of a monster or undead race.
        if (!isMonster(victim)) return;
        // Weighted roll: 30% head, 30% torso, 10% each limb.
        int roll = attacker.getRandom().nextInt(100);
        BodyPart part;
        part = roll < 30 ? BodyPart.HEAD
             : roll < 60 ? BodyPart.TORSO
             : roll < 70 ? BodyPart.RIGHT_ARM
             : roll < 80 ? BodyPart.LEFT_ARM
             : roll < 90 ? BodyPart.RIGHT_LEG
             :             BodyPart.LEFT_LEG;
        setAim(attacker, part);
    }

    private static boolean isMonster(LivingEntity e) {
        if (MonsterUtil.monsterRace(e) != null) return true;
        return RaceAPI.getRaceFrom(e).getRace()
                .map(i -> i.getRace() instanceof UndeadRace).orElse(false);
    }

    // --- Hunter's instinct ---

    /**
     * A player with hunter's instinct and no aim of their own, striking a monster
     * whose kind they know, sometimes aims at its weak spot.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onIncoming(LivingIncomingDamageEvent event) {
        // This uses the direct entity, so only a player's own blow counts. A shot arrow's direct
        // entity is the arrow, so shots never trigger this.
        if (!(event.getSource().getDirectEntity() instanceof ServerPlayer player)) return;
        if (aim(player) != null) return; // manual aim always wins
        // A missing key reads as false, so players without the flag are skipped.
        if (!player.getPersistentData().getBoolean("waywardcraft:hunters_instinct")) return;
        MonsterRace race = MonsterUtil.monsterRace(event.getEntity());
        if (race == null || !MonsterLore.knows(player, race.getKind())) return;
        BodyPart spot = Weakness.weakSpot(race.getKind());
        if (spot == null) return;
        // One chance in eight.
        if (player.getRandom().nextInt(8) != 0) return;
        setAim(player, spot);
    }

    /** Clear an entity's aim, telling a player's client. */
    public static void clearAim(LivingEntity entity) {
        setAim(entity, null);
        if (entity instanceof ServerPlayer p)
            PacketDistributor.sendToPlayer(p, new S2CAimClearedPayload());
    }

    /**
     * Runs at LOWEST on Post, so other listeners of the landed blow still see the aim. Hurting
     * yourself keeps your aim.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamaged(LivingDamageEvent.Post event) {
        if (event.getSource().getEntity() instanceof LivingEntity attacker
                && attacker != event.getEntity())
            clearAim(attacker);
    }

    /** @return a human-readable description of where to hit {@code kind}. */
    public static String describe(MonsterKind kind) {
        List<Weakness> list = Weakness.of(kind);
        if (list.isEmpty()) return "it dies like anyone";
        var sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            // Three entries give "a, b, or c" and two give "a, or b".
            if (i > 0) sb.append(i == list.size() - 1 ? ", or " : ", ");
            sb.append(list.get(i).text());
        }
        return sb.toString();
    }
}
