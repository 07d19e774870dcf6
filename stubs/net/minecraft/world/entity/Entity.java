// Stand-in for Minecraft's net.minecraft.world.entity.Entity: only what WaywardCraft uses.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentHolder;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityMountEvent;

public abstract class Entity extends AttachmentHolder implements net.minecraft.commands.CommandSource, net.minecraft.network.syncher.SyncedDataHolder {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private int id = ENTITY_COUNTER.incrementAndGet();
    private Level level;
    protected UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;

    public double xo, yo, zo;
    public double xOld, yOld, zOld;
    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot, xRot;
    public float yRotO, xRotO;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private EntityDimensions dimensions;
    private Pose pose = Pose.STANDING;
    private boolean onGround;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public boolean hurtMarked;
    public boolean hasImpulse;
    public boolean noPhysics;
    public float fallDistance;
    public int tickCount;
    public int invulnerableTime;
    private int remainingFireTicks;
    private int ticksFrozen;
    private int airSupply = 300;
    private boolean invulnerable, noGravity, silent, invisible, shiftKeyDown, sprinting, customNameVisible;
    @Nullable private Component customName;
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    @Nullable private RemovalReason removalReason;
    private final List<Entity> passengers = new ArrayList<>();
    @Nullable private Entity vehicle;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        this.defineSynchedData(builder);
        this.entityData = builder.build();
        this.setPos(0.0, 0.0, 0.0);
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(CompoundTag tag);

    protected abstract void addAdditionalSaveData(CompoundTag tag);

    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
    }

    // ---- identity ----
    public EntityType<?> getType() { return type; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public String getStringUUID() { return uuid.toString(); }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public RandomSource getRandom() { return random; }

    @Nullable
    public MinecraftServer getServer() { return level == null ? null : level.getServer(); }

    public DamageSources damageSources() { return level.damageSources(); }

    public net.minecraft.core.RegistryAccess registryAccess() { return level.registryAccess(); }

    public boolean isSpectator() { return false; }

    public boolean isControlledByLocalInstance() { return !level.isClientSide; }

    // ---- names ----
    public Component getName() {
        Component c = getCustomName();
        return c != null ? c : getTypeName();
    }

    protected Component getTypeName() { return type.getDescription(); }

    public Component getDisplayName() { return getName(); }

    @Nullable public Component getCustomName() { return customName; }
    public void setCustomName(@Nullable Component name) { this.customName = name; }
    public boolean hasCustomName() { return customName != null; }
    public void setCustomNameVisible(boolean v) { this.customNameVisible = v; }

    @Override
    public void sendSystemMessage(Component message) {
    }

    @Override
    public boolean acceptsSuccess() { return true; }

    @Override
    public boolean acceptsFailure() { return true; }

    @Override
    public boolean shouldInformAdmins() { return true; }

    protected int getPermissionLevel() { return 0; }

    public net.minecraft.commands.CommandSourceStack createCommandSourceStack() {
        return new net.minecraft.commands.CommandSourceStack(this, position(), new net.minecraft.world.phys.Vec2(getXRot(), getYRot()),
                level instanceof ServerLevel sl ? sl : null, getPermissionLevel(), getName().getString(), getDisplayName(), getServer(), this);
    }

    // ---- position ----
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public double getX(double scale) { return position.x + getBbWidth() * scale; }
    public double getY(double scale) { return position.y + getBbHeight() * scale; }
    public double getZ(double scale) { return position.z + getBbWidth() * scale; }
    public int getBlockX() { return blockPosition.getX(); }
    public int getBlockY() { return blockPosition.getY(); }
    public int getBlockZ() { return blockPosition.getZ(); }
    public Vec3 position() { return position; }
    public BlockPos blockPosition() { return blockPosition; }
    public net.minecraft.world.level.ChunkPos chunkPosition() { return new net.minecraft.world.level.ChunkPos(blockPosition); }

    public BlockPos getOnPos() {
        // Always the block 0.2 below the position; the game prefers the block the entity is
        // actually standing on when it knows one, as when its feet hang over an edge.
        return BlockPos.containing(position.x, position.y - 0.2, position.z);
    }

    public BlockState getBlockStateOn() { return level.getBlockState(getOnPos()); }

    public final void setPosRaw(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
        this.blockPosition = BlockPos.containing(x, y, z);
    }

    public void setPos(double x, double y, double z) {
        setPosRaw(x, y, z);
        setBoundingBox(makeBoundingBox());
    }

    public final void setPos(Vec3 v) { setPos(v.x, v.y, v.z); }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPosRaw(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setOldPosAndRot();
        setPos(x, y, z);
    }

    public void moveTo(double x, double y, double z) { moveTo(x, y, z, getYRot(), getXRot()); }
    public void moveTo(Vec3 v) { moveTo(v.x, v.y, v.z); }
    public void moveTo(BlockPos pos, float yRot, float xRot) {
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, xRot);
    }

    public void setOldPosAndRot() {
        this.xo = this.xOld = getX();
        this.yo = this.yOld = getY();
        this.zo = this.zOld = getZ();
        this.yRotO = getYRot();
        this.xRotO = getXRot();
    }

    public void teleportTo(double x, double y, double z) {
        moveTo(x, y, z, getYRot(), getXRot());
        // Riders are thrown off here; the game's teleportTo keeps them and moves them along with
        // their vehicle.
        ejectPassengers();
    }

    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relative, float yRot, float xRot) {
        if (level == this.level) {
            moveTo(x, y, z, yRot, xRot);
            setYHeadRot(yRot);
            return true;
        }
        Entity moved = changeDimension(new DimensionTransition(level, new Vec3(x, y, z), Vec3.ZERO, yRot, xRot, DimensionTransition.DO_NOTHING));
        return moved != null;
    }

    @Nullable
    public Entity changeDimension(DimensionTransition transition) {
        if (!(this.level instanceof ServerLevel) || isRemoved()) return null;
        ServerLevel target = transition.newLevel();
        if (NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent(this, target.dimension())).isCanceled()) return null;
        if (target == this.level) {
            moveTo(transition.pos().x, transition.pos().y, transition.pos().z, transition.yRot(), transition.xRot());
            setDeltaMovement(transition.speed());
            transition.postDimensionTransition().onTransition(this);
            return this;
        }
        // Riders are ejected before crossing; in the game a vehicle takes its riders with it to
        // the new dimension.
        ejectPassengers();
        stopRiding();
        Entity copy = getType().create(target);
        if (copy == null) return null;
        copy.restoreFrom(this);
        copy.moveTo(transition.pos().x, transition.pos().y, transition.pos().z, transition.yRot(), transition.xRot());
        copy.setDeltaMovement(transition.speed());
        this.setRemoved(RemovalReason.CHANGED_DIMENSION);
        target.addFreshEntity(copy);
        transition.postDimensionTransition().onTransition(copy);
        return copy;
    }

    public void restoreFrom(Entity other) {
        // The portal cooldown is neither saved nor copied here, so the new copy starts with none;
        // the game saves it as PortalCooldown and copies it across.
        CompoundTag tag = other.saveWithoutId(new CompoundTag());
        tag.remove("Dimension");
        this.load(tag);
    }

    public boolean isChangingDimension() { return false; }

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 v) { this.deltaMovement = v; }
    public void setDeltaMovement(double x, double y, double z) { setDeltaMovement(new Vec3(x, y, z)); }

    public void push(double x, double y, double z) {
        // The game also sets hasImpulse on each push.
        setDeltaMovement(deltaMovement.add(x, y, z));
    }

    public void push(Vec3 v) { push(v.x, v.y, v.z); }

    public void push(Entity other) {
        if (isPassengerOfSameVehicle(other) || other.noPhysics || this.noPhysics) return;
        double dx = other.getX() - getX();
        double dz = other.getZ() - getZ();
        double d = Math.max(Math.abs(dx), Math.abs(dz));
        if (d >= 0.01) {
            d = Math.sqrt(d);
            dx /= d;
            dz /= d;
            double f = Math.min(1.0, 1.0 / d) * 0.05;
            dx *= f;
            dz *= f;
            if (!isVehicle() && isPushable()) push(-dx, 0.0, -dz);
            if (!other.isVehicle() && other.isPushable()) other.push(dx, 0.0, dz);
        }
    }

    /** Plain block collision: feet stop on top of a solid block; a solid block at the feet stops horizontal motion. */
    public void move(MoverType type, Vec3 delta) {
        if (noPhysics) {
            setPos(getX() + delta.x, getY() + delta.y, getZ() + delta.z);
            return;
        }
        // Only the block column at the entity's centre is tested, not its whole box, and
        // fallDistance is never raised; the game collides the full box and adds each downward move
        // to the fall distance.
        double x = getX() + delta.x, y = getY(), z = getZ() + delta.z;
        horizontalCollision = false;
        if ((delta.x != 0 || delta.z != 0) && (isSolid(BlockPos.containing(x, y + 0.01, z)) || isSolid(BlockPos.containing(x, y + Math.min(1.0, getBbHeight() * 0.9), z)))) {
            BlockPos feet = BlockPos.containing(x, y + 0.01, z);
            // Stepping up needs a step height of at least a whole block and always lifts by
            // exactly one; the game steps onto any ledge no higher than maxUpStep, such as a slab
            // at 0.6.
            if (maxUpStep() >= 1.0F && !isSolid(feet.above()) && !isSolid(feet.above(2)) && isSolid(feet)) {
                y = feet.getY() + 1.0;
            } else {
                x = getX();
                z = getZ();
                horizontalCollision = true;
            }
        }
        double ny = y + delta.y;
        verticalCollision = false;
        if (delta.y < 0) {
            int top = (int) Math.floor(y - 1.0E-4);
            int bottom = (int) Math.floor(ny);
            onGround = false;
            for (int by = top; by >= bottom; by--) {
                if (isSolid(BlockPos.containing(x, by, z))) {
                    ny = by + 1.0;
                    onGround = true;
                    verticalCollision = true;
                    break;
                }
            }
        } else if (delta.y > 0) {
            onGround = false;
            BlockPos head = BlockPos.containing(x, ny + getBbHeight(), z);
            if (isSolid(head)) {
                ny = head.getY() - getBbHeight();
                verticalCollision = true;
            }
        } else if (onGround && !isSolid(BlockPos.containing(x, y - 0.01, z))) {
            onGround = false;
        }
        setPos(x, ny, z);
    }

    private boolean isSolid(BlockPos pos) {
        return !level.getBlockState(pos).getCollisionShape(level, pos, net.minecraft.world.phys.shapes.CollisionContext.of(this)).isEmpty();
    }

    public boolean onGround() { return onGround; }
    public float maxUpStep() { return 0.0F; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public void resetFallDistance() { this.fallDistance = 0.0F; }

    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        // The game passes the fall on to each rider of a vehicle before returning false.
        return false;
    }

    // ---- rotation ----
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float v) { if (Float.isFinite(v)) this.yRot = v; }
    public void setXRot(float v) { if (Float.isFinite(v)) this.xRot = v; }
    /** The mouse turns the entity: 0.15 degrees a unit, the pitch kept within 90 degrees up or down. */
    public void turn(double yRot, double xRot) {
        float dx = (float) xRot * 0.15F, dy = (float) yRot * 0.15F;
        setXRot(Math.max(-90.0F, Math.min(90.0F, getXRot() + dx)));
        setYRot(getYRot() + dy);
        xRotO = Math.max(-90.0F, Math.min(90.0F, xRotO + dx));
        yRotO += dy;
    }
    protected void setRot(float yRot, float xRot) {
        setYRot(yRot % 360.0F);
        setXRot(xRot % 360.0F);
    }
    public float getYHeadRot() { return 0.0F; }
    public void setYHeadRot(float v) {}
    public float getViewYRot(float partial) { return partial == 1.0F ? getYRot() : Mth.lerp(partial, yRotO, getYRot()); }
    public float getViewXRot(float partial) { return partial == 1.0F ? getXRot() : Mth.lerp(partial, xRotO, getXRot()); }

    public Direction getDirection() { return Direction.fromYRot(getYRot()); }

    public final Vec3 calculateViewVector(float xRot, float yRot) {
        float f = xRot * ((float) Math.PI / 180F);
        float g = -yRot * ((float) Math.PI / 180F);
        float h = Mth.cos(g);
        float i = Mth.sin(g);
        float j = Mth.cos(f);
        float k = Mth.sin(f);
        return new Vec3(i * j, -k, h * j);
    }

    public Vec3 getLookAngle() { return calculateViewVector(getXRot(), getYRot()); }
    public Vec3 getViewVector(float partial) { return calculateViewVector(getViewXRot(partial), getViewYRot(partial)); }

    public Vec3 getEyePosition() { return new Vec3(getX(), getEyeY(), getZ()); }

    public Vec3 getEyePosition(float partial) {
        double x = Mth.lerp(partial, xo, getX());
        double y = Mth.lerp(partial, yo, getY()) + getEyeHeight();
        double z = Mth.lerp(partial, zo, getZ());
        return new Vec3(x, y, z);
    }

    public Vec3 getPosition(float partial) {
        return new Vec3(Mth.lerp(partial, xo, getX()), Mth.lerp(partial, yo, getY()), Mth.lerp(partial, zo, getZ()));
    }

    public double getEyeY() { return getY() + getEyeHeight(); }
    public float getEyeHeight() { return dimensions.eyeHeight(); }
    public final float getEyeHeight(Pose pose) { return getDimensions(pose).eyeHeight(); }

    // ---- size ----
    public EntityDimensions getDimensions(Pose pose) { return type.getDimensions(); }
    public final float getBbWidth() { return dimensions.width(); }
    public final float getBbHeight() { return dimensions.height(); }
    public AABB getBoundingBox() { return bb; }
    public final void setBoundingBox(AABB bb) { this.bb = bb; }
    protected AABB makeBoundingBox() { return dimensions.makeBoundingBox(position); }

    public void refreshDimensions() {
        EntityDimensions old = this.dimensions;
        Pose p = getPose();
        net.neoforged.neoforge.event.entity.EntityEvent.Size ev = NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.EntityEvent.Size(this, p, getDimensions(p)));
        this.dimensions = ev.getNewSize();
        if (!old.equals(dimensions)) setBoundingBox(makeBoundingBox());
    }

    public Pose getPose() { return pose; }
    public void setPose(Pose pose) {
        this.pose = pose;
        refreshDimensions();
    }

    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean v) { this.shiftKeyDown = v; }
    public boolean isCrouching() { return pose == Pose.CROUCHING; }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean v) { this.sprinting = v; }
    /**
     * Reads the pose here; the game's isSwimming reads its own shared flag, so a player crawling
     * in swimming pose under a low block is not swimming there.
     */
    public boolean isSwimming() { return pose == Pose.SWIMMING; }

    // ---- distances ----
    public double distanceToSqr(double x, double y, double z) {
        double dx = getX() - x, dy = getY() - y, dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }
    public double distanceToSqr(Entity e) { return distanceToSqr(e.position()); }
    public double distanceToSqr(Vec3 v) { return distanceToSqr(v.x, v.y, v.z); }
    public float distanceTo(Entity e) { return (float) Math.sqrt(distanceToSqr(e)); }
    public boolean closerThan(Entity e, double d) { return distanceToSqr(e) < d * d; }

    // ---- flags ----
    private byte sharedFlags;
    /**
     * These bits sit in a plain byte, apart from the sprinting and invisible fields; in the game
     * flag 3 is sprinting and flag 5 invisibility, so setting them changes isSprinting and
     * isInvisible.
     */
    protected boolean getSharedFlag(int flag) { return (sharedFlags & 1 << flag) != 0; }
    protected void setSharedFlag(int flag, boolean on) { sharedFlags = (byte) (on ? sharedFlags | 1 << flag : sharedFlags & ~(1 << flag)); }

    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean v) { this.invulnerable = v; }

    public boolean isInvulnerableTo(DamageSource source) {
        // A fire-immune entity still takes fire damage by this check, and a creative player's
        // attack does not get through invulnerability; the game's check covers both.
        return isRemoved() || (invulnerable && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY));
    }

    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean v) { this.noGravity = v; }
    public boolean isSilent() { return silent; }
    public void setSilent(boolean v) { this.silent = v; }
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean v) { this.invisible = v; }
    public boolean isInvisibleTo(Player player) {
        // Here a spectator cannot see an invisible entity and any teammate can; in the game a
        // spectator always sees it, and a teammate only when the team is set to see friendly
        // invisibles.
        return isInvisible() && (player.isSpectator() || getTeam() == null || getTeam() != player.getTeam());
    }

    public boolean isPickable() { return false; }
    public boolean canBeHitByProjectile() { return isAlive() && isPickable(); }
    public boolean isPushable() { return false; }
    public boolean canBeCollidedWith() { return false; }
    public boolean isAttackable() { return true; }
    public boolean fireImmune() { return type.fireImmune(); }

    public boolean isAlive() { return !isRemoved(); }

    // ---- fire / freezing / air ----
    public int getRemainingFireTicks() { return remainingFireTicks; }
    public void setRemainingFireTicks(int t) { this.remainingFireTicks = t; }
    public void igniteForTicks(int ticks) { if (remainingFireTicks < ticks) setRemainingFireTicks(ticks); }
    public void clearFire() { setRemainingFireTicks(0); }
    public boolean isOnFire() { return !fireImmune() && remainingFireTicks > 0; }
    public int getTicksFrozen() { return ticksFrozen; }
    public void setTicksFrozen(int t) { this.ticksFrozen = t; }
    public int getTicksRequiredToFreeze() { return 140; }
    public int getAirSupply() { return airSupply; }
    public void setAirSupply(int a) { this.airSupply = a; }
    public int getMaxAirSupply() { return 300; }

    /**
     * Only the fluid in the block holding the position counts; the game tracks water across the
     * entity's box each tick, taking fluid height into account.
     */
    public boolean isInWater() { return level.getFluidState(blockPosition).is(net.minecraft.tags.FluidTags.WATER); }
    public boolean isInLava() { return level.getFluidState(blockPosition).is(net.minecraft.tags.FluidTags.LAVA); }
    public boolean isEyeInFluid(net.minecraft.tags.TagKey<net.minecraft.world.level.material.Fluid> fluid) {
        return level.getFluidState(BlockPos.containing(getX(), getEyeY(), getZ())).is(fluid);
    }

    // ---- tags / data ----
    public Set<String> getTags() { return tags; }
    public boolean addTag(String tag) { return tags.size() < 1024 && tags.add(tag); }

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    // ---- removal ----
    public void discard() { remove(RemovalReason.DISCARDED); }
    public void kill() { remove(RemovalReason.KILLED); }
    public void remove(RemovalReason reason) { setRemoved(reason); }
    public void onRemovedFromLevel() {}
    public final boolean isRemoved() { return removalReason != null; }
    @Nullable public RemovalReason getRemovalReason() { return removalReason; }
    public void unsetRemoved() { this.removalReason = null; }

    public final void setRemoved(RemovalReason reason) {
        if (this.removalReason == null) this.removalReason = reason;
        if (reason.shouldDestroy()) stopRiding();
        new ArrayList<>(passengers).forEach(Entity::stopRiding);
        onRemovedFromLevel();
    }

    // ---- passengers ----
    public List<Entity> getPassengers() { return Collections.unmodifiableList(passengers); }
    @Nullable public Entity getFirstPassenger() { return passengers.isEmpty() ? null : passengers.get(0); }
    public boolean isVehicle() { return !passengers.isEmpty(); }
    public boolean isPassenger() { return vehicle != null; }
    @Nullable public Entity getVehicle() { return vehicle; }
    @Nullable public LivingEntity getControllingPassenger() { return null; }
    public Entity getRootVehicle() {
        Entity e = this;
        while (e.isPassenger()) e = e.getVehicle();
        return e;
    }
    public boolean isPassengerOfSameVehicle(Entity e) { return getRootVehicle() == e.getRootVehicle(); }

    public boolean startRiding(Entity vehicle) { return startRiding(vehicle, false); }

    /**
     * force is never read: a mount refused neither by the event nor by a riding loop always
     * succeeds, while the game without force also asks whether this entity can ride and the
     * vehicle can take it.
     */
    public boolean startRiding(Entity vehicle, boolean force) {
        if (vehicle == this.vehicle) return false;
        for (Entity e = vehicle; e != null; e = e.vehicle) if (e == this) return false;
        if (!NeoForge.EVENT_BUS.post(new EntityMountEvent(this, vehicle, level, true)).isCanceled()) {
            if (isPassenger()) stopRiding();
        } else {
            return false;
        }
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }

    public void stopRiding() {
        if (vehicle != null) {
            Entity v = vehicle;
            if (!isRemoved() && NeoForge.EVENT_BUS.post(new EntityMountEvent(this, v, level, false)).isCanceled()) return;
            vehicle = null;
            v.passengers.remove(this);
        }
    }

    public void ejectPassengers() {
        for (Entity p : new ArrayList<>(passengers)) p.stopRiding();
    }

    // ---- teams ----
    @Nullable
    public net.minecraft.world.scores.PlayerTeam getTeam() {
        return level == null ? null : level.getScoreboard().getPlayersTeam(getScoreboardName());
    }

    public String getScoreboardName() { return getStringUUID(); }

    public boolean isAlliedTo(Entity other) {
        return isAlliedTo(other.getTeam());
    }

    public boolean isAlliedTo(@Nullable net.minecraft.world.scores.Team team) {
        return getTeam() != null && getTeam().isAlliedTo(team);
    }

    // ---- damage ----
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return false;
        // The game marks the entity hurt (hurtMarked) before returning false for damage it does
        // not refuse.
        return false;
    }

    public boolean skipAttackInteraction(Entity attacker) { return false; }

    // ---- interaction ----
    public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    /** A player within reach touches this entity each tick (an item or a landed arrow is picked up). */
    public void playerTouch(Player player) {}

    // ---- ticking ----
    public void tick() { baseTick(); }

    public void baseTick() {
        this.xo = getX();
        this.yo = getY();
        this.zo = getZ();
        this.xRotO = getXRot();
        this.yRotO = getYRot();
        this.tickCount++;
        // The fire only counts down; in the game a burning entity that is not fire-immune also
        // takes 1 on-fire damage every 20 ticks, and a fire-immune one burns out four times
        // faster.
        if (remainingFireTicks > 0) remainingFireTicks--;
        if (invulnerableTime > 0) invulnerableTime--;
        if (getY() < level.getMinBuildHeight() - 64) onBelowWorld();
        if (!noPhysics && !isRemoved()) checkInsideBlocks();
        handlePortal();
    }

    /** As the host's move does: entityInside for each block the slightly deflated box touches, stepOn for the block below when on the ground. */
    protected void checkInsideBlocks() {
        AABB box = getBoundingBox().deflate(1.0E-5);
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ), BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            BlockState state = level.getBlockState(pos);
            if (!state.isAir()) state.entityInside(level, pos, this);
            if (isRemoved()) return;
        }
        if (onGround()) {
            BlockPos on = BlockPos.containing(getX(), getY() - 0.2, getZ());
            BlockState state = level.getBlockState(on);
            state.getBlock().stepOn(level, on, state, this);
        }
    }

    // ---- portals ----
    @Nullable private net.minecraft.world.level.block.Portal portal;
    @Nullable private BlockPos portalEntrance;
    private boolean insidePortalThisTick;
    private int portalTime;
    private int portalCooldown;

    public boolean canUsePortal(boolean allowPassengers) { return (allowPassengers || !isPassenger()) && isAlive(); }

    public void setAsInsidePortal(net.minecraft.world.level.block.Portal portal, BlockPos pos) {
        if (isOnPortalCooldown()) {
            setPortalCooldown();
            return;
        }
        if (this.portal != portal) portalTime = 0;
        this.portal = portal;
        this.portalEntrance = pos.immutable();
        this.insidePortalThisTick = true;
    }

    public void setPortalCooldown() { this.portalCooldown = 300; }

    public boolean isOnPortalCooldown() { return portalCooldown > 0; }

    protected void handlePortal() {
        if (portalCooldown > 0) portalCooldown--;
        if (portal == null) return;
        // Leaving the portal drops the progress at once; the game lowers portalTime by 4 each tick
        // away and forgets the portal only when it reaches zero.
        if (!insidePortalThisTick) {
            portal = null;
            portalTime = 0;
            return;
        }
        insidePortalThisTick = false;
        if (level instanceof ServerLevel sl && portalTime++ >= portal.getPortalTransitionTime(sl, this)) {
            DimensionTransition t = portal.getPortalDestination(sl, this, portalEntrance);
            portal = null;
            portalTime = 0;
            setPortalCooldown();
            if (t != null && canUsePortal(false)) changeDimension(t);
        }
    }

    public net.minecraft.world.phys.HitResult pick(double distance, float partial, boolean fluids) {
        Vec3 from = getEyePosition(partial);
        Vec3 to = from.add(getViewVector(partial).scale(distance));
        return level.clip(new net.minecraft.world.level.ClipContext(from, to, net.minecraft.world.level.ClipContext.Block.OUTLINE,
                fluids ? net.minecraft.world.level.ClipContext.Fluid.ANY : net.minecraft.world.level.ClipContext.Fluid.NONE, this));
    }

    protected void onBelowWorld() { discard(); }

    // ---- world effects ----
    public void playSound(SoundEvent sound, float volume, float pitch) {
        if (!isSilent()) level.playSound(null, getX(), getY(), getZ(), sound, getSoundSource(), volume, pitch);
    }

    public void playSound(SoundEvent sound) { playSound(sound, 1.0F, 1.0F); }

    public SoundSource getSoundSource() { return SoundSource.NEUTRAL; }

    @Nullable
    public ItemEntity spawnAtLocation(ItemLike item) { return spawnAtLocation(new ItemStack(item), 0.0F); }

    @Nullable
    public ItemEntity spawnAtLocation(ItemStack stack) { return spawnAtLocation(stack, 0.0F); }

    @Nullable
    public ItemEntity spawnAtLocation(ItemStack stack, float yOffset) {
        if (stack.isEmpty() || level.isClientSide) return null;
        ItemEntity item = new ItemEntity(level, getX(), getY() + yOffset, getZ(), stack);
        item.setDefaultPickUpDelay();
        if (captureDrops != null) captureDrops.add(item);
        else level.addFreshEntity(item);
        return item;
    }

    /** While set (an entity dying), dropped items are gathered here instead of entering the level. */
    @Nullable protected List<ItemEntity> captureDrops;

    // ---- saving ----
    public CompoundTag saveWithoutId(CompoundTag tag) {
        tag.put("Pos", newDoubleList(getX(), getY(), getZ()));
        Vec3 m = getDeltaMovement();
        tag.put("Motion", newDoubleList(m.x, m.y, m.z));
        tag.put("Rotation", newFloatList(getYRot(), getXRot()));
        tag.putFloat("FallDistance", fallDistance);
        tag.putShort("Fire", (short) remainingFireTicks);
        tag.putShort("Air", (short) airSupply);
        tag.putBoolean("OnGround", onGround);
        tag.putBoolean("Invulnerable", invulnerable);
        tag.putUUID("UUID", uuid);
        // The name is stored as plain text and read back as literal text, losing style and
        // translation; the game stores a JSON text component, and also saves riders under
        // Passengers.
        if (customName != null) tag.putString("CustomName", customName.getString());
        if (customNameVisible) tag.putBoolean("CustomNameVisible", true);
        if (silent) tag.putBoolean("Silent", true);
        if (noGravity) tag.putBoolean("NoGravity", true);
        if (ticksFrozen > 0) tag.putInt("TicksFrozen", ticksFrozen);
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String s : tags) list.add(StringTag.valueOf(s));
            tag.put("Tags", list);
        }
        if (persistentData != null) tag.put("NeoForgeData", persistentData.copy());
        CompoundTag attachments = serializeAttachments(registryAccess());
        if (attachments != null) tag.put("neoforge:attachments", attachments);
        addAdditionalSaveData(tag);
        return tag;
    }

    public boolean save(CompoundTag tag) {
        // A rider is saved on its own here; the game's save refuses passengers, which are written
        // with their vehicle.
        if (isRemoved() && !removalReason.shouldSave()) return false;
        String id = getEncodeId();
        if (id == null) return false;
        tag.putString("id", id);
        saveWithoutId(tag);
        return true;
    }

    @Nullable
    public final String getEncodeId() {
        var key = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getResourceKey(type);
        return type.canSerialize() && key.isPresent() ? key.get().location().toString() : null;
    }

    public void load(CompoundTag tag) {
        ListTag pos = tag.getList("Pos", Tag.TAG_DOUBLE);
        ListTag motion = tag.getList("Motion", Tag.TAG_DOUBLE);
        ListTag rot = tag.getList("Rotation", Tag.TAG_FLOAT);
        // Values are taken as read; the game clamps the position to about 30 million blocks and
        // zeroes any motion component larger than 10.
        if (motion.size() == 3) setDeltaMovement(motion.getDouble(0), motion.getDouble(1), motion.getDouble(2));
        if (pos.size() == 3) {
            setPosRaw(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2));
        }
        if (rot.size() == 2) {
            setYRot(rot.getFloat(0));
            setXRot(rot.getFloat(1));
        }
        setOldPosAndRot();
        setYHeadRot(getYRot());
        this.fallDistance = tag.getFloat("FallDistance");
        this.remainingFireTicks = tag.getShort("Fire");
        if (tag.contains("Air")) this.airSupply = tag.getShort("Air");
        this.onGround = tag.getBoolean("OnGround");
        this.invulnerable = tag.getBoolean("Invulnerable");
        if (tag.hasUUID("UUID")) this.uuid = tag.getUUID("UUID");
        if (tag.contains("CustomName")) this.customName = Component.literal(tag.getString("CustomName"));
        this.customNameVisible = tag.getBoolean("CustomNameVisible");
        this.silent = tag.getBoolean("Silent");
        this.noGravity = tag.getBoolean("NoGravity");
        this.ticksFrozen = tag.getInt("TicksFrozen");
        if (tag.contains("Tags")) {
            tags.clear();
            ListTag list = tag.getList("Tags", Tag.TAG_STRING);
            for (int i = 0; i < list.size(); i++) tags.add(list.getString(i));
        }
        if (tag.contains("NeoForgeData")) persistentData = tag.getCompound("NeoForgeData").copy();
        if (tag.contains("neoforge:attachments")) deserializeAttachments(registryAccess(), tag.getCompound("neoforge:attachments"));
        readAdditionalSaveData(tag);
        setPos(getX(), getY(), getZ());
    }

    protected static ListTag newDoubleList(double... values) {
        ListTag list = new ListTag();
        for (double v : values) list.add(DoubleTag.valueOf(v));
        return list;
    }

    protected static ListTag newFloatList(float... values) {
        ListTag list = new ListTag();
        for (float v : values) list.add(FloatTag.valueOf(v));
        return list;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", x=" + getX() + ", y=" + getY() + ", z=" + getZ() + "]";
    }

    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() { return destroy; }
        public boolean shouldSave() { return save; }
    }
}
