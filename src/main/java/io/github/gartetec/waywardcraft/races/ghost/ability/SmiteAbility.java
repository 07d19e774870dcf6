package io.github.gartetec.waywardcraft.races.ghost.ability;

import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbility;
import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbilityInstance;
import io.github.gartetec.supernaturalcore.attribute.SupernaturalAttributes;
import io.github.gartetec.supernaturalcore.damage.SupernaturalDamageTypes;
import io.github.gartetec.supernaturalcore.grace.GraceAPI;
import io.github.gartetec.supernaturalcore.race.api.RaceAPI;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRace;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRaceInstance;
import io.github.gartetec.waywardcraft.client.vfx.WaywardEffects;
import io.github.gartetec.waywardcraft.network.S2CPlayFxPayload;
import io.github.gartetec.waywardcraft.possession.BodylessHelper;
import io.github.gartetec.waywardcraft.races.RaceUtil;
import io.github.gartetec.waywardcraft.registry.SpeciesTags;
import io.github.gartetec.waywardcraft.registry.WaywardRaces;
import io.github.gartetec.waywardcraft.skill.WaywardSkills;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Smite — channelled beam that locks onto the looked-at living entity and
 * deals angelic damage while held.
 *
 * Base damage scales with the user's race (God 160, down to 5 by default).
 * Doubled against Demonic and Undead targets.
 */
public class SmiteAbility extends SupernaturalAbility {

	/**
	 * Reach of both the look-ray lock-on and the retarget search; resolveTarget searches one block
	 * further than this.
	 */
	private static final double RANGE = 6.0;     // blocks
	private static final int DAMAGE_INTERVAL = 5; // ticks
	private static final int FIRST_DAMAGE_TICK = 2;
	private static final int PARTICLE_INTERVAL = 2;
	private static final double GRACE_PER_SEC = 0.4;
	private static final int MAX_HOLD = 200; // 10 seconds
	private static final int RELEASE_COOLDOWN = 10;
	private static final String TARGET_TAG = "smite_target";
    private static final String LOCK_X = "smite_lock_x";
    private static final String LOCK_Y = "smite_lock_y";
    private static final String LOCK_Z = "smite_lock_z";
    private static final int BODYLESS_CHARGE = 40;

	@Override
	public Category getCategory() {
		return Category.SPECIAL;
	}

	@Override
	public boolean isCombatUsable(SupernaturalAbilityInstance i, LivingEntity u) {
		return true;
	}

	/**
	 * After MAX_HOLD ticks onHeld ends the channel itself by returning false.
	 */
	public int getMaxHeldTime(SupernaturalAbilityInstance i, LivingEntity u) {
		return MAX_HOLD;
	}

	public boolean canTick(SupernaturalAbilityInstance i, LivingEntity u) {
		return true;
	}

    private static boolean bodyless(LivingEntity u) {
        return u instanceof ServerPlayer sp && BodylessHelper.isBodyless(sp);
    }

	// ── Hooks ───────────────────────────────────────────────────────

	@Override
	public boolean canActivateAbility(SupernaturalAbilityInstance instance, LivingEntity user) {
		boolean wield = RaceUtil.canWieldSmite(user)
                // A bodyless soul of an angelic race can still wield it.
                || (bodyless(user) && RaceUtil.isAngelicRace(RaceAPI.getRaceFrom(user).getRace().map(SupernaturalRaceInstance::getRace).orElse(null)));
		// Activation needs enough grace for one damage tick and mode 0 off cooldown, which is the
		// cooldown onRelease sets when released in mode 0.
		return wield && !instance.isOnCooldown(0) && GraceAPI.hasGrace(user, GRACE_PER_SEC);
	}

    public void onPressed(SupernaturalAbilityInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;
        // On press: lock onto the target the player is looking at (if any).
        LivingEntity target = findTarget(entity, RANGE);
        if (target != null) {
            instance.getOrCreateTag().putString(TARGET_TAG, target.getUUID().toString());
            lockTarget(instance, target);
        }
    }

	public boolean onHeld(SupernaturalAbilityInstance instance, LivingEntity entity, int heldTicks) {
        if (entity.level().isClientSide()) return true;

		// At 20 ticks per second, 200 held ticks is the 10-second cap; the beam loop is stopped
		// before the channel ends.
		if (heldTicks >= MAX_HOLD) {
            stopBeams(instance, entity);
			return false; // auto-release at cap
		}
        // A bodyless soul must charge for 2 seconds before it can strike.
        if (bodyless(entity) && heldTicks < BODYLESS_CHARGE) return true;

        LivingEntity target = resolveTarget(entity, instance);
        // stopBeams must run before TARGET_TAG is overwritten, because it reads the stored UUID.
        // In the other order the old target's beam loop would never be stopped.
        if (target == null || !target.isAlive()) {
            // Target died or is gone — try to snap onto a new one in view.
            stopBeams(instance, entity);
            target = findTarget(entity, RANGE);
            if (target != null) {
                instance.getOrCreateTag().putString(TARGET_TAG, target.getUUID().toString());
                lockTarget(instance, target);
            }
        }
		// Having no target costs nothing and keeps the channel alive, so the user can sweep the
		// view until something is in range.
		if (target == null || !target.isAlive()) return true;

        // Pinned on every held tick, not just damage ticks, so the target cannot drift between
        // hits.
        applyLock(instance, target); // freeze the target in place

		// Flame waves around the target every PARTICLE_INTERVAL ticks.
		if (heldTicks % PARTICLE_INTERVAL == 0) {
			spawnWaves(entity, target, heldTicks);
		}
		// Damage every DAMAGE_INTERVAL ticks, starting at FIRST_DAMAGE_TICK
		if (heldTicks >= FIRST_DAMAGE_TICK && (heldTicks % DAMAGE_INTERVAL) == FIRST_DAMAGE_TICK) {
			return doSmite(instance, entity, target, 0);
		}
		return true;
	}

    public void onRelease(SupernaturalAbilityInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;
        stopBeams(instance, entity);
        // The target UUID is cleared only after stopBeams has used it. The lock coordinates stay
        // and are overwritten on the next lock.
        if (instance.getTag() != null) instance.getTag().remove(TARGET_TAG);
        instance.setCooldown(mode, RELEASE_COOLDOWN);
    }

	// ── Core Behavior ───────────────────────────────────────────────

	/**
	 * Perform one damage tick on the target. Returns true if damage was dealt
	 * and the channel should continue; false (and stops the beam) if the cost
	 * couldn't be paid.
	 *
	 * Subclasses can override {@link #payCost} / {@link #damageMultiplier}
	 * to customize cost and multipliers.
	 */
	protected boolean doSmite(SupernaturalAbilityInstance instance, LivingEntity user, LivingEntity target, int mode) {
		if (!payCost(user)) {
            stopBeams(instance, user);
            return false;
        }
		// A worked stack: Seraphim base 10 with an attribute of 1.0 against an Undead target gives
		// 20. With the rit_zien_edge flag against an angelic target, that doubles again to 40.
		float damage = baseDamage(user) * damageMultiplier(user, target);

		// 2x vs Demonic / Undead
		if (isWeakToSmite(target)) damage *= 2.0F;

		// This stacks multiplicatively with the Demonic/Undead doubling, so a target matching both
		// takes 4 times the damage.
		if (user.getPersistentData().getBoolean("waywardcraft:rit_zien_edge") && RaceUtil.isAngelicRace(target)) damage *= 2.0F;
		target.hurt(target.damageSources().source(SupernaturalDamageTypes.ANGELIC_KEY, user), damage);

        // Hold the target in place for the duration of the channel.
        applyLock(instance, target);

		// Practice the applied SmiteAbility if user is a player.
        if (user instanceof ServerPlayer smiter) {
            WaywardSkills.practiceAbility(smiter, this, 0.25);
        }

        // Engage a dedicated smite beam loop on the target for all watchers.
        if (target.level() instanceof ServerLevel sl) {
            // Sent again on every damage tick; stopBeams is what ends it.
            S2CPlayFxPayload.sendLoopToTrackers(target, WaywardEffects.SMITE_BEAM, (byte) 2, 0f);
        }
		return true;
	}

    /**
     * Stop the smite beam loop on the recorded target, if there is one.
     */
    private static void stopBeams(SupernaturalAbilityInstance instance, LivingEntity user) {
        // Does nothing on the client, when there is no tag, when no target was stored, or when the
        // stored UUID is malformed.
        if (instance.getTag() == null || !(user.level() instanceof ServerLevel sl)) return;
        String uuidStr = instance.getTag().getString(TARGET_TAG);
        if (uuidStr.isEmpty()) return;
        try {
            java.util.UUID uuid = java.util.UUID.fromString(uuidStr);
            // The target is looked up anywhere in the level, so its loop is stopped even if it has
            // left range.
            if (sl.getEntity(uuid) instanceof LivingEntity target) {
                S2CPlayFxPayload.sendStop(target, WaywardEffects.SMITE_BEAM);
            }
        } catch (IllegalArgumentException ignored) {}
    }

	/** Consume the grace cost of one damage tick. */
	protected boolean payCost(LivingEntity user) {
		return GraceAPI.tryConsume(user, GRACE_PER_SEC);
	}

	/** Multiplier applied to the species base damage. */
	protected float damageMultiplier(LivingEntity user, LivingEntity target) {
		return 1.0F;
	}

	/** Hellfire cage around the target that morphs as the hold grows. */
	private static void spawnWaves(LivingEntity entity, LivingEntity target, int heldTicks) {
		if (!(entity.level() instanceof ServerLevel level)) return;
		// Only rendered for a demon caster.
		if (!RaceUtil.isDemonRace(entity)) return;
		net.minecraft.core.particles.ParticleOptions fire = net.minecraft.core.particles.ParticleTypes.FLAME;
		// The centre sits at 60% of the target's height.
		Vec3 center = target.position().add(0, target.getBbHeight() * 0.6, 0);
		net.minecraft.util.RandomSource r = level.getRandom();
		// Ring bands that cycle in size with the hold time.
		for (int band = 0; band < 3; band++) {
			// phase runs from 0 to 29 and the three bands are 10 ticks apart. At heldTicks 0 the
			// radii are 0.3, 1.3 and 2.3 with 10, 20 and 30 points, growing by 0.1 per tick before
			// snapping back.
			int phase = (heldTicks + band * 10) % 30;
			double radius = 0.3 + phase * 0.1;
			int points = 10 + phase;
			for (int i = 0; i < points; i++) {
				double a = (double) i / points * Math.PI * 2.0 + phase * 0.05;
				double tilt = Math.sin(i * 1.7 + band) * 0.6;
				double px = center.x + Math.cos(a) * radius * Math.cos(tilt);
				double pz = center.z + Math.sin(a) * radius * Math.cos(tilt);
				double py = center.y + Math.sin(tilt) * radius + Math.sin(phase * 0.2 + i) * 0.15;
				double vy = (r.nextDouble() - 0.5) * 0.12;
				level.sendParticles(fire, px, py, pz, 1, 0, 0, 0, 0);
				if (i % 3 == 0) level.sendParticles(fire, px, py, pz, 1, Math.cos(a) * 0.05, vy, Math.sin(a) * 0.05, 0.08);
			}
		}
		// The core inside the cage.
		for (int i = 0; i < 4; i++) {
			double theta = r.nextDouble() * Math.PI * 2.0;
			double phi = (r.nextDouble() - 0.5) * Math.PI;
			double speed = 0.15 + r.nextDouble() * 0.25;
			// A count of 0 makes sendParticles treat the three offsets as a velocity and the last
			// argument as its speed scale, so these fly outward.
			level.sendParticles(fire, center.x, center.y, center.z, 0,
					Math.cos(theta) * Math.cos(phi) * speed,
					Math.sin(phi) * speed + 0.05,
					Math.sin(theta) * Math.cos(phi) * speed, 1.0);
		}
		// Sparks at the target's center.
		level.sendParticles(ParticleTypes.ELECTRIC_SPARK, center.x, center.y, center.z, 6, 0.25, 0.35, 0.25, 0.08);
		if (heldTicks % 10 == 0) {
			level.sendParticles(ParticleTypes.FLASH, center.x, center.y, center.z, 1, 0, 0, 0, 0);
		}
	}

    /** Record the target's position so it can be frozen there. */
    private static void lockTarget(SupernaturalAbilityInstance instance, LivingEntity target) {
        net.minecraft.nbt.CompoundTag tag = instance.getOrCreateTag();
        // Stores where the target stood at lock time; applyLock keeps teleporting it back here.
        tag.putDouble(LOCK_X, target.getX());
        tag.putDouble(LOCK_Y, target.getY());
        tag.putDouble(LOCK_Z, target.getZ());
    }

    /** Re-pin the target each channel tick so it can't move or be knocked back. */
    private static void applyLock(SupernaturalAbilityInstance instance, LivingEntity target) {
        if (instance.getTag() == null) return;
        // Clearing velocity before setPos stops the target from moving or taking knockback between
        // ticks.
        target.setDeltaMovement(Vec3.ZERO);
		target.setPos(instance.getTag().getDouble(LOCK_X),
                instance.getTag().getDouble(LOCK_Y),
                instance.getTag().getDouble(LOCK_Z));
        target.setXRot(-25.0f); // look visibly upward
    }

	private static boolean isWeakToSmite(LivingEntity target) {
		return target.getType().is(SpeciesTags.DEMONIC)
				|| target.getType().is(SpeciesTags.UNDEAD);
	}

	/** Species-scaled base damage, times the angelic damage modifier attribute. */
    private static float baseDamage(LivingEntity entity) {
        // A user with no race falls through to the default base of 5.
        SupernaturalRace race = RaceAPI.getRaceFrom(entity).getRace().map(SupernaturalRaceInstance::getRace).orElse(null);
        double base;
        if (race == WaywardRaces.GOD.get())           base = 160.0;
        else if (race == WaywardRaces.ARCH_ANGEL.get()) base = 20.0;
        else if (race == WaywardRaces.SERAPHIM.get())   base = 10.0;
        else if (race == WaywardRaces.RIT_ZIEN.get())   base = 7.0;
        else                                          base = 5.0;
        // Without the attribute the multiplier is 1.0. For example, God base 160 with an attribute
        // of 1.5 gives 240.
        double mult = entity.getAttribute(SupernaturalAttributes.ANGELIC_DAMAGE_MODIFIER) == null ? 1.0
                : entity.getAttribute(SupernaturalAttributes.ANGELIC_DAMAGE_MODIFIER).getValue();
        return (float) (base * mult);
    }

    private static LivingEntity resolveTarget(LivingEntity entity, SupernaturalAbilityInstance instance) {
		if (instance.getTag() == null || !instance.getTag().contains(TARGET_TAG)) return null;
		try {
			UUID uuid = UUID.fromString(instance.getTag().getString(TARGET_TAG));
			// Only entities within RANGE + 1 of the user are searched. A target further away
			// resolves to null and triggers a retarget.
			return entity.level().getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(RANGE + 1.0),
                    e -> e.getUUID().equals(uuid) && e.isAlive()).stream().findFirst().orElse(null);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** Short flame lines from the target's eyes and mouth, plus a trail from the caster's hand. */
	private static void spawnBurst(LivingEntity entity, LivingEntity target) {
		if (!(entity.level() instanceof ServerLevel level)) return;
		Vec3 dir = target.getLookAngle().normalize();
		Vec3 right = dir.cross(new Vec3(0, 1, 0)).normalize();
		if (right.lengthSqr() < 0.01) right = new Vec3(1, 0, 0);
		Vec3 eye = target.getEyePosition(1.0F);
		Vec3 mouthOrigin = eye.add(0, -0.25, 0);
		Vec3 leftOrigin = eye.add(right.scale(-0.12)).add(0, 0.08, 0);
		Vec3 rightOrigin = eye.add(right.scale(0.12)).add(0, 0.08, 0);
		Vec3 mouthDir = pitchDown(dir, 10.0f);
		Vec3 leftDir = rotateYaw(dir, -10.0f);
		Vec3 rightDir = rotateYaw(dir, 10.0f);
		// Only rendered for a demon caster.
		if (!RaceUtil.isDemonRace(entity)) return;
		net.minecraft.core.particles.ParticleOptions fire = net.minecraft.core.particles.ParticleTypes.FLAME;
		spawnLine(level, mouthOrigin, mouthDir, fire);
		spawnLine(level, leftOrigin, leftDir, fire);
		spawnLine(level, rightOrigin, rightDir, fire);
		// Flame trail from the caster's hand to the target's forehead.
		Vec3 hand = entity.getEyePosition(1.0F).add(0, -0.3, 0)
				.add(entity.getLookAngle().cross(new Vec3(0, 1, 0)).normalize().scale(0.35));
		Vec3 head = eye.add(0, 0.05, 0);
		Vec3 delta = head.subtract(hand);
		int segs = Math.max(4, (int) (delta.length() * 5.0));
		for (int s = 0; s <= segs; s++) {
			Vec3 p = hand.add(delta.scale((double) s / segs));
			level.sendParticles(fire, p.x, p.y, p.z, 1, 0.02, 0.02, 0.02, 0.0);
		}
		// Crackling contact arcs around the forehead.
		level.sendParticles(ParticleTypes.ELECTRIC_SPARK, head.x, head.y, head.z, 4, 0.15, 0.15, 0.15, 0.05);
		if (level.getGameTime() % 10 == 0) {
			level.sendParticles(ParticleTypes.FLASH, head.x, head.y, head.z, 1, 0, 0, 0, 0);
		}
	}

	private static void spawnLine(ServerLevel level, Vec3 origin, Vec3 dir,
			net.minecraft.core.particles.ParticleOptions fire) {
		for (int i = 0; i < 4; i++) {
			Vec3 pos = origin.add(dir.scale(0.35 * (i + 1)));
			level.sendParticles(fire, pos.x, pos.y, pos.z, 2, 0.05, 0.05, 0.05, 0.02);
		}
	}

	/** Rotate a direction vector around the Y axis by degrees. */
	private static Vec3 rotateYaw(Vec3 dir, float degrees) {
		double rad = Math.toRadians(degrees);
		double cos = Math.cos(rad);
		double sin = Math.sin(rad);
		return new Vec3(dir.x * cos + dir.z * sin, dir.y, -dir.x * sin + dir.z * cos);
	}

	/** Pitch a direction downward by degrees. */
	private static Vec3 pitchDown(Vec3 dir, float degrees) {
		double rad = Math.toRadians(degrees);
		double vertical = Math.tan(rad);
		return new Vec3(dir.x, dir.y - vertical, dir.z).normalize();
	}

    // ── Utility / Helpers ───────────────────────────────────────────

    /** Nearest living entity hit by the user's look ray within range. */
    private static LivingEntity findTarget(LivingEntity user, double range) {
		Vec3 eyePos = user.getEyePosition(1.0F);
		Vec3 look = user.getLookAngle();
		Vec3 endPos = eyePos.add(look.scale(range));

		Level level = user.level();
		LivingEntity best = null;
		// Starting at range squared means only hits inside the ray length can win.
		double bestDistSqr = range * range;

		for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class,
		 user.getBoundingBox().inflate(range), e -> e != user && e.isAlive())) {
			// Boxes are widened by 0.3 so thin or small mobs are easier to hit. Blocks between the
			// user and an entity are not checked.
			Vec3 hit = entity.getBoundingBox().inflate(0.3).clip(eyePos, endPos).orElse(null);
			if (hit == null) continue;
			double distSqr = eyePos.distanceToSqr(hit);
			if (distSqr < bestDistSqr) {
				bestDistSqr = distSqr;
				best = entity;
			}
		}
		return best;
	}


	public boolean canAfford(SupernaturalAbilityInstance i, LivingEntity u) {
		return GraceAPI.hasGrace(u, GRACE_PER_SEC);
	}
}
