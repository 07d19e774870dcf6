package io.github.gartetec.waywardcraft.entity;

import io.github.gartetec.supernaturalcore.material.Material;
import io.github.gartetec.waywardcraft.races.monster.Weakness;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A vengeful ghost: an unseen spirit that haunts the area around its anchor (or around whatever it clings to)
 * and now and then shows itself behind someone it holds a grudge against. Ordinary damage never hurts it;
 * iron or salt drives a shown ghost away for a while, and it vanishes once its soul is at rest
 * ({@link VengefulGhosts}).
 */
public class VengefulGhostEntity extends PathfinderMob {
    private static final EntityDataAccessor<Integer> VARIANT =
            SynchedEntityData.defineId(VengefulGhostEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> SLIM =
            SynchedEntityData.defineId(VengefulGhostEntity.class, EntityDataSerializers.BOOLEAN);
    /** Whether it is currently visible and able to attack. */
    private static final EntityDataAccessor<Boolean> SHOWN =
            SynchedEntityData.defineId(VengefulGhostEntity.class, EntityDataSerializers.BOOLEAN);

    /** How far it haunts around its anchor. */
    public static final int RADIUS = 100;
    /** How far it roams when clinging to something. */
    public static final int ITEM_RADIUS = 30;
    /**
     * 100 ticks that a ghost stays shown unless its target is lost first.
     */
    private static final int SHOWN_TICKS = 100;

    @Nullable private UUID soul;
    @Nullable private BlockPos anchor;
    @Nullable private UUID clingsTo;
    private final Set<UUID> grudges = new HashSet<>();
    private int restTicks = 200;
    private int shownTicks;

    public VengefulGhostEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.moveControl = new FlyingMoveControl(this, 20, true);
        // It flies, so gravity is off.
        this.setNoGravity(true);
        this.setPersistenceRequired();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.FLYING_SPEED, 0.6)
                .add(Attributes.ATTACK_DAMAGE, 4.0)
                .add(Attributes.FOLLOW_RANGE, 48.0);
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        FlyingPathNavigation nav = new FlyingPathNavigation(this, level);
        nav.setCanOpenDoors(false);
        nav.setCanFloat(true);
        return nav;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(VARIANT, 0);
        builder.define(SLIM, false);
        builder.define(SHOWN, false);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(1, new MeleeAttackGoal(this, 1.4, true) {
            @Override
            public boolean canUse() {
                // It can only attack while shown.
                return shown() && super.canUse();
            }

            @Override
            public boolean canContinueToUse() {
                return shown() && super.canContinueToUse();
            }
        });
    }

    /** Sets whose ghost this is, where it haunts, what it clings to and whom it holds a grudge against. */
    public void haunt(UUID soul, int variant, boolean slim, BlockPos where, @Nullable UUID clingsTo, Set<UUID> grudges) {
        this.soul = soul;
        this.entityData.set(VARIANT, variant);
        this.entityData.set(SLIM, slim);
        // Stores an immutable copy, so a mutable position passed in cannot move the anchor later.
        this.anchor = where.immutable();
        this.clingsTo = clingsTo;
        this.grudges.clear();
        this.grudges.addAll(grudges);
        // The first appearance comes 100 to 299 ticks after haunting starts.
        this.restTicks = 100 + this.random.nextInt(200);
    }

    @Nullable public UUID soul() { return soul; }
    @Nullable public UUID clingsTo() { return clingsTo; }
    public int getVariant() { return entityData.get(VARIANT); }
    public boolean isSlim() { return entityData.get(SLIM); }
    public boolean shown() { return entityData.get(SHOWN); }

    private void setShown(boolean shown) {
        this.entityData.set(SHOWN, shown);
        this.setInvisible(!shown);
        // Passes through blocks while unseen.
        this.noPhysics = !shown;
        // Dropping the target also lets the attack goal stop at once.
        if (!shown) this.setTarget(null);
    }

    public int radius() {
        return clingsTo != null ? ITEM_RADIUS : RADIUS;
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (!(level() instanceof ServerLevel level)) return;

        // This puts the hidden state back if its invisibility was cleared elsewhere.
        if (!shown() && !isInvisible()) {
            // Stay invisible while not shown.
            setShown(false);
        }

        // Gone once its soul is at rest.
        if (soul != null && VengefulGhosts.isAtRest(level.getServer(), soul)) {
            fade(level);
            discard();
            return;
        }

        if (anchor == null) anchor = blockPosition(); // haunt where it stands if it has no anchor yet

        // Follow whatever it clings to.
        if (clingsTo != null && tickCount % 40 == 0) {
            // If the clung-to thing cannot be found, the anchor stays where it was.
            Vec3 where = VengefulGhosts.whereIs(level, clingsTo);
            if (where != null) anchor = BlockPos.containing(where);
        }

        // It haunts a place, not the world: pull back inside the leash.
        Vec3 home = Vec3.atCenterOf(anchor);
        double dx = getX() - home.x;
        double dz = getZ() - home.z;
        // Horizontal distance only, compared squared: a radius of 100 means 10000. Height is never
        // pulled back.
        if (dx * dx + dz * dz > (double) radius() * radius()) {
            // Teleport back to just inside the radius.
            double d = Math.sqrt(dx * dx + dz * dz);
            // It lands 3 blocks inside the edge: 105 blocks out with a radius of 100 gives k =
            // 97/105. d is always above the radius here, so it is never zero.
            double k = (radius() - 3.0) / d;
            teleportTo(home.x + dx * k, getY(), home.z + dz * k);
        }

        // While shown it neither drifts nor looks for a new mark.
        if (shown()) {
            shownTicks--;
            if (shownTicks <= 0 || getTarget() == null || !getTarget().isAlive()) {
                setShown(false);
                fade(level);
                // It rests 200 to 799 ticks before it can show again.
                restTicks = 200 + this.random.nextInt(600);
            }
            return;
        }

        // Unseen: drift around its anchor now and then.
        if (tickCount % 60 == 0 && this.random.nextInt(3) == 0) {
            // It wanders around a point one block above the anchor, with a spread of 8 blocks
            // sideways and 2 up or down.
            this.getNavigation().moveTo(home.x + this.random.nextGaussian() * 8.0,
                    home.y + 1.0 + this.random.nextGaussian() * 2.0,
                    home.z + this.random.nextGaussian() * 8.0, 0.6);
        }

        // Show itself behind the nearest grudge target.
        if (--restTicks <= 0 && !grudges.isEmpty()) {
            // If no mark is in reach, it tries again in 40 ticks.
            restTicks = 40;
            LivingEntity mark = findGrudge(level, home);
            if (mark == null) return;
            // Two blocks behind the mark's horizontal facing, at the mark's own height.
            Vec3 behind = mark.position().subtract(mark.getLookAngle().multiply(2.0, 0, 2.0));
            teleportTo(behind.x, mark.getY(), behind.z);
            setShown(true);
            shownTicks = SHOWN_TICKS;
            setTarget(mark);
            level.sendParticles(ParticleTypes.SOUL, getX(), getY() + 1.0, getZ(), 20, 0.3, 0.6, 0.3, 0.02);
            level.playSound(null, blockPosition(), SoundEvents.SOUL_ESCAPE.value(), SoundSource.HOSTILE, 1.0f, 0.6f);
            if (mark instanceof ServerPlayer p) {
                p.displayClientMessage(Component.translatable("entity.waywardcraft.vengeful_ghost.appears")
                        .withStyle(ChatFormatting.DARK_AQUA, ChatFormatting.ITALIC), true);
            }
        }
    }

    /** The nearest living grudge target within its radius and 48 blocks of it; creative players are spared. */
    @Nullable
    private LivingEntity findGrudge(ServerLevel level, Vec3 home) {
        LivingEntity best = null;
        // 48 squared; this matches its follow range.
        double nearest = 48.0 * 48.0;
        for (UUID id : grudges) {
            Entity e = level.getEntity(id);
            if (!(e instanceof LivingEntity le) || !le.isAlive() || le.isSpectator()) continue;
            if (le instanceof ServerPlayer p && p.isCreative()) continue;
            // A grudge outside its haunt is ignored.
            double hx = le.getX() - home.x, hz = le.getZ() - home.z;
            // A mark must be inside the haunt radius of the anchor and also within 48 blocks of
            // the ghost itself.
            if (hx * hx + hz * hz > (double) radius() * radius()) continue;
            double d = le.distanceToSqr(this);
            if (d < nearest) {
                nearest = d;
                best = le;
            }
        }
        return best;
    }

    private void fade(ServerLevel level) {
        level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, getX(), getY() + 1.0, getZ(), 12, 0.3, 0.6, 0.3, 0.01);
    }

    @Override
    public boolean doHurtTarget(Entity target) {
        boolean hit = super.doHurtTarget(target);
        if (hit && target instanceof LivingEntity le) {
            // Cold touch: slows and chills.
            le.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 1));
            // Each hit adds 60 frozen ticks, capped at 40 past the freezing threshold.
            le.setTicksFrozen(Math.min(le.getTicksRequiredToFreeze() + 40, le.getTicksFrozen() + 60));
        }
        return hit;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Only damage that bypasses invulnerability (void, /kill) actually hurts it.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return super.hurt(source, amount);
        if (shown() && !this.level().isClientSide()) {
            // Iron or salt drives a shown ghost away; anything else passes through it.
            if (Weakness.hasMaterial(source, Material.IRON) || Weakness.hasMaterial(source, Material.SALT)) {
                setShown(false);
                if (level() instanceof ServerLevel level) fade(level);
                // It stays away longer after such a hit.
                restTicks = 600 + this.random.nextInt(600);
                playSound(SoundEvents.SOUL_ESCAPE.value(), 1.0f, 1.4f);
            }
            // Any other hit on a shown ghost deals no damage either.
            return false;
        }
        return false;
    }

    @Override public boolean isPickable() { return shown() && super.isPickable(); }
    public boolean canBeCollidedWith() { return false; }
    @Override public boolean isPushable() { return false; }
    @Override public boolean canBeSeenAsEnemy() { return shown() && super.canBeSeenAsEnemy(); }
    @Override public boolean removeWhenFarAway(double dist) { return false; }
    @Override protected boolean shouldDespawnInPeaceful() { return false; }

    /**
     * It is silent while unseen.
     */
    protected SoundEvent getAmbientSound() { return shown() ? SoundEvents.SOUL_ESCAPE.value() : null; }
    @Override public boolean causeFallDamage(float f, float m, DamageSource s) { return false; }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (soul != null) tag.putUUID("Soul", soul);
        if (anchor != null) tag.put("Anchor", NbtUtils.writeBlockPos(anchor));
        if (clingsTo != null) tag.putUUID("ClingsTo", clingsTo);
        tag.putInt("Variant", getVariant());
        tag.putBoolean("Slim", isSlim());
        ListTag list = new ListTag();
        for (UUID id : grudges) list.add(NbtUtils.createUUID(id));
        tag.put("Grudges", list);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.soul = tag.hasUUID("Soul") ? tag.getUUID("Soul") : null;
        this.anchor = NbtUtils.readBlockPos(tag, "Anchor").orElse(null);
        this.clingsTo = tag.hasUUID("ClingsTo") ? tag.getUUID("ClingsTo") : null;
        this.entityData.set(VARIANT, tag.getInt("Variant"));
        this.entityData.set(SLIM, tag.getBoolean("Slim"));
        this.grudges.clear();
        // A UUID is stored as an int array.
        for (Tag t : tag.getList("Grudges", Tag.TAG_INT_ARRAY)) grudges.add(NbtUtils.loadUUID(t));
        // Shown state, shownTicks and restTicks are not saved, so a reloaded ghost waits the
        // default 200 ticks.
        this.setShown(false); // a reloaded ghost starts unseen
    }
}
