package io.github.gartetec.waywardcraft.races.ghost;

import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbility;
import io.github.gartetec.supernaturalcore.damage.SupernaturalDamageTypes;
import io.github.gartetec.supernaturalcore.network.Changeable;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRace;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRaceInstance;
import io.github.gartetec.waywardcraft.debug.WaywardDebug;
import io.github.gartetec.waywardcraft.entity.HellHoundEntity;
import io.github.gartetec.waywardcraft.hell.HellHelper;
import io.github.gartetec.waywardcraft.possession.HeavenHelper;
import io.github.gartetec.waywardcraft.races.RaceUtil;
import io.github.gartetec.waywardcraft.races.ghost.ability.PartialMaterializationAbility;
import io.github.gartetec.waywardcraft.registry.WaywardAbilities;
import io.github.gartetec.waywardcraft.skill.WaywardSkills;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Ghost race. With a realm set, the ghost is free in that realm and is moved there when the race is set.
 */
public class GhostRace extends SupernaturalRace {

    /**
     * Fixed id for the block break penalty, so the hasModifier and removeModifier calls in onTick
     * find the modifier added on an earlier tick.
     */
    private static final ResourceLocation BLOCK_BREAK_ID =
            ResourceLocation.fromNamespaceAndPath("waywardcraft", "ghost_phase");
    /**
     * Fixed id for the iron slow, so onFastTick can tell whether it is already applied and remove
     * it later.
     */
    private static final ResourceLocation IRON_SLOW_ID =
            ResourceLocation.fromNamespaceAndPath("waywardcraft", "iron_slow");

    private static final int RACE_TICK_INTERVAL = 20;

    @Nullable
    private final ResourceKey<Level> realm;

    public GhostRace() {
        // A ghost without a realm: onRaceSet skips the realm handling, and realmOf falls back to
        // the recorded free realm.
        this(null);
    }

    public GhostRace(@Nullable ResourceKey<Level> realm) {
        super(Difficulty.INTERMEDIATE);
        this.realm = realm;
        // Every ghost gets a flat +1.0 attack damage.
        this.addAttributeModifier(Attributes.ATTACK_DAMAGE,
                ResourceLocation.fromNamespaceAndPath("waywardcraft", "ghost_strength"), 1.0,
                AttributeModifier.Operation.ADD_VALUE);
    }

    /** The realm this ghost is free in, or null for a ghost without one. */
    @Nullable
    public ResourceKey<Level> getRealm() {
        return realm;
    }

    @Override
    public List<SupernaturalAbility> getIntrinsicAbilities(SupernaturalRaceInstance instance, LivingEntity entity) {
        return List.of(WaywardAbilities.ASTRAL_PERCEPTION.get(), WaywardAbilities.PARTIAL_MATERIALIZATION.get());
    }

    public boolean canTick(SupernaturalRaceInstance instance, LivingEntity entity) {
        return true;
    }

    public void onRaceSet(SupernaturalRaceInstance instance, LivingEntity living) {
        RaceUtil.enforceSmiteRestriction(living);
        // Only the server sets invisibility; onTick keeps it in step with hasBody afterwards.
        if (!living.level().isClientSide()) living.setInvisible(true);
        // A ghost with a realm drops its materialization and binding, records the realm and is sent to its spawn.
        if (realm != null && living instanceof ServerPlayer player) {
            PartialMaterializationAbility.forceOff(player);
            GhostData.clearBinding(instance);
            player.getPersistentData().putString("waywardcraft:free_realm", realm.location().toString());
            // Teleports only when the player is outside the realm. If that level is not loaded,
            // the player stays put, but the free realm key is already recorded.
            if (player.level().dimension() != realm) {
                ServerLevel target = player.server.getLevel(realm);
                if (target != null) {
                    Vec3 spawn = Vec3.atCenterOf(target.getSharedSpawnPos());
                    // Health is refilled before the move, so the ghost arrives at full health.
                    player.setHealth(player.getMaxHealth());
                    player.teleportTo(target, spawn.x, spawn.y, spawn.z, player.getYRot(), player.getXRot());
                }
            }
        }
    }

    public void onTick(SupernaturalRaceInstance instance, LivingEntity entity) {
        if (entity.level().isClientSide()) return;

        // Invisible unless the ghost currently has a body.
        entity.setInvisible(!GhostUtil.hasBody(entity));

        // Materialization ended since the last tick.
        boolean materialized = GhostData.isMaterialized(instance);
        // Dematerializes once, on the tick materialization turns from on to off, and not on every
        // tick while it is off.
        if (!materialized && GhostData.wasMaterialized(instance)) {
            MaterializationHandler.dematerialize(entity);
        }
        // This must come after the check above, or the on-to-off change is never seen.
        GhostData.setWasMaterialized(instance, materialized);

        // A ghost in Hell whose soul is spent becomes a demon.
        if (entity instanceof ServerPlayer hellGhost && (HellHelper.isHell(entity.level()) && GhostUtil.isSoulSpent(entity))) {
            GhostUtil.demonify(hellGhost);
            // The race has just been replaced, so the rest of this ghost tick must not run.
            return;
        }

        // Heaven slowly mends a damaged soul.
        if (HeavenHelper.isHeaven(entity.level()) && GhostUtil.getDamagedSoul(entity) > 0) {
            // Removes 0.05 per call. healDamagedSoul never takes the value below zero.
            GhostUtil.healDamagedSoul(entity, 0.05);
        }

        // Checks contact every 10 ticks. The per-target cooldown in chillOnContact still limits
        // each target to one chill per 100 ticks.
        if (entity.tickCount % 10 == 0) chillOnContact(instance, entity);

        // A player ghost without a body cannot break blocks.
        if (entity instanceof Player) {
            boolean canBreak = GhostUtil.hasBody(entity);
            AttributeInstance breakSpeed = entity.getAttribute(Attributes.BLOCK_BREAK_SPEED);
            if (breakSpeed != null) {
                // ADD_MULTIPLIED_TOTAL scales the total by 1 + (-100), which takes it below the
                // attribute's floor, so block breaking speed sits at its minimum. The hasModifier
                // guard keeps a second modifier with the same id from being added.
                if (canBreak) breakSpeed.removeModifier(BLOCK_BREAK_ID);
                else if (!breakSpeed.hasModifier(BLOCK_BREAK_ID))
                    breakSpeed.addTransientModifier(new AttributeModifier(
                            BLOCK_BREAK_ID, -100.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
        }

        // Grant experience that was deferred to the server tick.
        if (entity instanceof ServerPlayer player) {
            long pending = GhostData.takePendingPoints(instance);
            // Only positive amounts are granted.
            if (pending > 0) WaywardSkills.grantExperience(player, pending);
        }
    }

    /**
     * Server-side fast tick: counts down the iron lock, slows a bodiless ghost while it is locked, and enforces the
     * ghost's binding ({@link GhostBinding#enforce}).
     */
    public boolean canFastTick(SupernaturalRaceInstance instance, LivingEntity entity) {
        return !entity.level().isClientSide();
    }

    public void onFastTick(SupernaturalRaceInstance instance, LivingEntity entity) {
        // The lock drops by one per fast tick. onHurt arms it at 200.
        int lock = GhostData.getIronLockTicks(instance);
        if (lock > 0) {
            lock--;
            GhostData.setIronLockTicks(instance, lock, "tick_decay");
        }
        // Uses the value after the decrement, so the slow already stops on the tick the lock
        // reaches 0.
        boolean slowedByIron = lock > 0 && !GhostUtil.hasBody(entity);
        AttributeInstance speed = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            if (slowedByIron) {
                if (!speed.hasModifier(IRON_SLOW_ID)) {
                    // Multiplies speed by 1 - 0.6. For example, a base of 0.1 becomes 0.04.
                    speed.addTransientModifier(new AttributeModifier(
                            IRON_SLOW_ID, -0.6, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
                    WaywardDebug.log(WaywardDebug.MATERIALIZATION, "{} iron slow applied (lock {})", entity.getName().getString(), lock);
                }
            } else if (speed.hasModifier(IRON_SLOW_ID)) {
                speed.removeModifier(IRON_SLOW_ID);
                WaywardDebug.log(WaywardDebug.MATERIALIZATION, "{} iron slow removed (lock {}, hasBody {})",
                        entity.getName().getString(), lock, GhostUtil.hasBody(entity));
            }
        }
        if (entity instanceof ServerPlayer player) {
            GhostBinding.enforce(instance, player);
        }
    }

    /** Contact chill: 0.5 freeze damage + slowness I on any living thing overlapping the ghost's hitbox, with a
     *  100-tick cooldown per target. Cooldowns are kept in the instance tag under "ghost_chill_cd". */
    private static void chillOnContact(SupernaturalRaceInstance instance, LivingEntity ghost) {
        CompoundTag tag = instance.getOrCreateTag();
        // Missing on the first chill. The tag is written back at the end, so a new compound gets
        // stored.
        CompoundTag cds = tag.contains("ghost_chill_cd")
                ? tag.getCompound("ghost_chill_cd") : new CompoundTag();
        int now = ghost.tickCount;
        for (LivingEntity target : ghost.level().getEntitiesOfClass(LivingEntity.class,
                ghost.getBoundingBox().inflate(0.5))) {
            // The 0.5 inflate only gathers candidates. A target whose box is shrunk by 0.1 must
            // still overlap the ghost, so things that merely touch it are skipped.
            if (target == ghost || !ghost.getBoundingBox().intersects(target.getBoundingBox().inflate(-0.1))) continue;
            String id = target.getUUID().toString();
            // An unseen id reads as 0. So while the ghost's tickCount is below 100, no new target
            // is chilled.
            int elapsed = now - cds.getInt(id);
            if (elapsed >= 0 && elapsed < 100) continue;
            // 40 ticks of Slowness I, with no particles and no icon.
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 0, false, false, false));
            target.hurt(target.damageSources().freeze(), 0.5F);
            cds.putInt(id, now);
        }
        tag.put("ghost_chill_cd", cds);
    }

    public boolean onEffectAdded(SupernaturalRaceInstance instance, LivingEntity entity, @Nullable Entity source, Changeable<MobEffectInstance> effect) {
        return false;
    }

    /** Returns whether the damage reaches the ghost. */
    public boolean onHurt(SupernaturalRaceInstance instance, LivingEntity owner, DamageSource source, Changeable<Float> amount) {
        // Only the server decides immunity. On the client every hit passes.
        if (owner.level().isClientSide()) return true;

        // Iron or salt forces the ghost out of partial materialization and arms the iron lock.
        if (GhostUtil.isIronOrSalt(source)) {
            // This runs before the free realm check, so iron or salt also ends materialization and
            // arms a 200-tick lock in a free realm.
            PartialMaterializationAbility.forceOff(owner);
            GhostData.setIronLockTicks(instance, 200, "iron_or_salt_hit");
        }
        // Iron damage has a 3% chance to drop a haunted item.
        if (source.is(SupernaturalDamageTypes.IRON) && owner instanceof ServerPlayer player
                && player.getRandom().nextFloat() < 0.03F) {
            MaterializationHandler.dropRandomHauntedItem(player);
        }

        // In a free realm every hit lands.
        if (GhostUtil.isInFreeRealm(owner)) return true;

        // Spiritual attackers always hurt a ghost.
        if (source.getEntity() instanceof LivingEntity attacker) {
            // Excluded when the ghost is its own attacker, so a self-inflicted hit falls through
            // to the damage type check.
            if (attacker != owner && isSpiritual(attacker)) return true;
        }

        // Outside a free realm, and with no spiritual attacker, only these damage types land.
        return isVulnerable(source);
    }

    /** Hellhounds and angelic, demonic or ghost races. */
    private static boolean isSpiritual(LivingEntity e) {
        if (e instanceof HellHoundEntity) return true;
        // A raceless entity yields null, and null is passed on to the RaceUtil checks.
        SupernaturalRace kind = RaceAPI.getRaceFrom(e).getRace()
                .map(SupernaturalRaceInstance::getRace).orElse(null);
        return RaceUtil.isAngelicRace(kind) || RaceUtil.isDemonRace(kind) || RaceUtil.isGhostRace(kind);
    }

    /** Damage types that still reach a ghost outside a free realm. */
    private static boolean isVulnerable(DamageSource source) {
        return source.is(SupernaturalDamageTypes.TAG_SUPERNATURAL)
                || source.is(DamageTypeTags.IS_FIRE)
                || source.is(DamageTypes.GENERIC_KILL)
                || source.is(SupernaturalDamageTypes.ANGELIC_KEY)
                || source.is(SupernaturalDamageTypes.DEMONIC_KEY);
    }
}
