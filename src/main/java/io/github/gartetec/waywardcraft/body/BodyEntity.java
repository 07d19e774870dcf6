/*
 * A PathfinderMob that stands in the world for a player who is out of their body, wearing their
 * look and gear. Owner id, name, slim flag and posture are synced entity data so clients can
 * render them. Kind, stash, session, vessels, injuries and integrity are server-side fields that
 * live only in NBT. Each tick, the posture sets the pose, movement and AI on or off.
 * BodyAPI.leaveBody builds and spawns the entity, and returnToBody reads its state back. When it
 * dies on the server, die hands off to BodyAPI.onBodyDied.
 */
package io.github.gartetec.waywardcraft.body;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.Optional;

import net.minecraft.Util;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * A body left in the world while its owner is out of it. It wears the owner's
 * appearance and equipment and carries their stashed soul-tied items, vessels,
 * injuries and integrity. The <b>kind</b> records why the owner left:
 * {@code astral}, {@code spare}, {@code sedated} or {@code dream}.
 */
public class BodyEntity extends PathfinderMob {

    /** Why the player is out of their body. */
    public static final String KIND_ASTRAL = "astral";
    /**
     * Kinds are plain strings compared with equals; BodyAPI.onBodyDied turns the owner into a
     * ghost for astral and kills them for any other kind.
     */
    public static final String KIND_SPARE = "spare";
    public static final String KIND_SEDATED = "sedated";
    public static final String KIND_DREAM = "dream";

    /** How the body is posed. SLEEP = lying down. */
    public enum Posture {
        STAND, SIT, SLEEP;

        /**
         * Any out-of-range ordinal falls back to STAND, so a saved or synced byte such as 7 or -1
         * yields a standing body rather than an exception.
         */
        public static Posture byOrdinal(int i) {
            Posture[] v = values();
            return i >= 0 && i < v.length ? v[i] : STAND;
        }
    }

    /**
     * These four accessors are registered with defaults in defineSynchedData and must stay in step
     * with that method.
     */
    private static final EntityDataAccessor<Optional<java.util.UUID>> DATA_OWNER =
            SynchedEntityData.defineId(BodyEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    private static final EntityDataAccessor<String> DATA_OWNER_NAME =
            SynchedEntityData.defineId(BodyEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Byte> DATA_POSTURE =
            SynchedEntityData.defineId(BodyEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Boolean> DATA_SLIM =
            SynchedEntityData.defineId(BodyEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Not synced, so clients always see the default; the server saves it under "Kind".
     */
    private String kind = KIND_SPARE;

    /** Soul-tied items taken from the player when they left; restored when they return. */
    private net.minecraft.nbt.ListTag stash = new net.minecraft.nbt.ListTag();

    /** The session this body belongs to, minted fresh at each departure. */
    @org.jetbrains.annotations.Nullable
    private java.util.UUID sessionId;

    /**
     * Null until BodyAPI.leaveBody sets it from BodyRegistry.newSession; it is saved only when
     * non-null.
     */
    @org.jetbrains.annotations.Nullable
    public java.util.UUID getSessionId() {
        return sessionId;
    }

    public void setSessionId(@org.jetbrains.annotations.Nullable java.util.UUID sessionId) {
        this.sessionId = sessionId;
    }


    /** Vessels carried by this body. */
    private final java.util.List<String> vessels = new java.util.ArrayList<>();
    /** Injuries carried by this body. */
    private CompoundTag injuries = new CompoundTag();
    /** The body's own integrity, 0 to 100. */
    private float integrity = 100f;

    /** Cached so {@link #getGameProfile()} returns the same instance while the owner is unchanged. */
    @Nullable
    private GameProfile cachedProfile;

    public BodyEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        // Together with removeWhenFarAway returning false, this keeps an unattended body from
        // despawning.
        setPersistenceRequired();
    }

    public static AttributeSupplier.Builder createAttributes() {
        // A max health of 20 matches a default player; leaveBody clamps the player's health into
        // 1..20 when it copies it over.
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.20)
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.FOLLOW_RANGE, 16.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_OWNER, Optional.empty());
        builder.define(DATA_OWNER_NAME, "");
        // Posture byte 0 is STAND's ordinal, so a fresh body stands until setPosture runs.
        builder.define(DATA_POSTURE, (byte) 0);
        builder.define(DATA_SLIM, false);
    }

    // --- Goals ---

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        // Strolling needs STAND, but the look goals also run while sitting; SLEEP blocks all
        // three.
        goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.8) {
            @Override
            public boolean canUse() {
                return getPosture() == Posture.STAND && super.canUse();
            }
        });
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8.0f) {
            @Override
            public boolean canUse() {
                return getPosture() != Posture.SLEEP && super.canUse();
            }
        });
        goalSelector.addGoal(7, new RandomLookAroundGoal(this) {
            @Override
            public boolean canUse() {
                return getPosture() != Posture.SLEEP && super.canUse();
            }
        });
    }

    // --- Identity & appearance ---

    public void setOwner(@Nullable java.util.UUID uuid, String name, boolean slim) {
        entityData.set(DATA_OWNER, Optional.ofNullable(uuid));
        // A null name is stored as empty. An empty name leaves any earlier custom name in place,
        // because setCustomName is only called for non-empty names.
        entityData.set(DATA_OWNER_NAME, name == null ? "" : name);
        entityData.set(DATA_SLIM, slim);
        // Dropping the cache makes getGameProfile rebuild the profile with the new id and name.
        cachedProfile = null;
        if (name != null && !name.isEmpty()) {
            setCustomName(Component.literal(name));
        }
    }

    @Nullable
    public java.util.UUID getOwnerUuid() {
        return entityData.get(DATA_OWNER).orElse(null);
    }

    public String getOwnerName() {
        return entityData.get(DATA_OWNER_NAME);
    }

    public boolean isSlim() {
        return entityData.get(DATA_SLIM);
    }

    /** A profile for the owner; nil id and "Body" stand in for unknown values. */
    public GameProfile getGameProfile() {
        java.util.UUID id = getOwnerUuid();
        String name = getOwnerName();
        // The cache is compared with NIL_UUID when the owner is null. So an ownerless body with an
        // empty name keeps one profile whose id is NIL_UUID and whose name is "Body".
        if (cachedProfile == null
                || !cachedProfile.getId().equals(id == null ? Util.NIL_UUID : id)) {
            cachedProfile = new GameProfile(id == null ? Util.NIL_UUID : id, name.isEmpty() ? "Body" : name);
        }
        return cachedProfile;
    }

    // --- Posture & kind ---

    public Posture getPosture() {
        return Posture.byOrdinal(entityData.get(DATA_POSTURE));
    }

    public void setPosture(Posture posture) {
        // The ordinal is stored as a byte. Any non-standing posture also cancels the current path
        // so the body stops where it is.
        entityData.set(DATA_POSTURE, (byte) posture.ordinal());
        if (posture != Posture.STAND) {
            getNavigation().stop();
        }
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        // Null becomes spare, the same default that readAdditionalSaveData uses for an empty saved
        // kind.
        this.kind = kind == null ? KIND_SPARE : kind;
    }

    // --- Body state (vessels + injuries) ---

    public static final String VESSEL_ARCHANGEL = "arch_angel_vessel";


    public List<String> getVessels() {
        // This is the live list, so callers that add to it directly skip the duplicate check in
        // addVessel.
        return vessels;
    }

    public boolean isVessel(String vessel) {
        return vessels.contains(vessel);
    }

    public void addVessel(String vessel) {
        // Duplicates are ignored, so the list acts as an ordered set.
        if (!vessels.contains(vessel)) {
            vessels.add(vessel);
        }
    }

    public CompoundTag getInjuries() {
        // This is the live tag; BodyAPI.leaveBody merges saved injuries into it, and storeBodyData
        // copies it out.
        return injuries;
    }

    /** Soul-tied items stashed from the player. */
    public net.minecraft.nbt.ListTag getStash() {
        return stash;
    }

    public void setStash(net.minecraft.nbt.ListTag stash) {
        // Null becomes an empty list, so takeStash and addAdditionalSaveData never meet a null
        // stash.
        this.stash = stash == null ? new net.minecraft.nbt.ListTag() : stash;
    }

    /** Empties the stash, returning its contents. */
    public net.minecraft.nbt.ListTag takeStash() {
        net.minecraft.nbt.ListTag s = stash;
        // The stash is swapped for an empty list, so a second call returns nothing. BodyAPI takes
        // the stash before restoring or dropping it, which stops the same items from being handed
        // out twice.
        stash = new net.minecraft.nbt.ListTag();
        return s;
    }

    /** The body's own integrity (0..100). */
    public float getIntegrity() {
        return integrity;
    }

    public void setIntegrity(float integrity) {
        // The value is clamped to 0..100, so 150 becomes 100 and -5 becomes 0.
        this.integrity = Math.max(0f, Math.min(100f, integrity));
    }

    // --- Mortality & lifecycle ---

    @Override
    public void tick() {
        super.tick();
        Posture posture = getPosture();
        // SLEEP lies down; the other postures stand.
        if (posture == Posture.SLEEP) {
            if (getPose() != Pose.SLEEPING) {
                setPose(Pose.SLEEPING);
            }
        } else if (getPose() == Pose.SLEEPING) {
            setPose(Pose.STANDING);
        }
        // Posed bodies don't move sideways and can't rise.
        if (posture != Posture.STAND) {
            // Only downward vertical speed is kept. A y of 0.4 becomes 0 while -0.3 stays, so a
            // posed body still falls but is never pushed sideways or lifted.
            setDeltaMovement(0, Math.min(0, getDeltaMovement().y), 0);
        }
        // Posed bodies have no AI; standing ones do. Only toggled when out of step.
        if (!level().isClientSide() && isNoAi() == (posture == Posture.STAND)) {
            setNoAi(posture != Posture.STAND);
        }
        // A sleeping, owned body slowly heals.
        if (!level().isClientSide() && posture == Posture.SLEEP
                && tickCount % 40 == 0 && getOwnerUuid() != null && getHealth() < getMaxHealth()) {
            heal(0.5f);
        }
    }

    @Override
    public boolean isPushable() {
        // Only a standing body can be shoved by other entities.
        return getPosture() == Posture.STAND;
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        // Bodies never despawn.
        return false;
    }

    @Override
    public void die(DamageSource source) {
        // The vanilla death runs first. The hand-off happens only on the server, because
        // onBodyDied looks up the owner through the server's player list.
        super.die(source);
        if (!level().isClientSide()) {
            BodyAPI.onBodyDied(this, source);
        }
    }

    // --- Persistence ---

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        java.util.UUID owner = getOwnerUuid();
        if (owner != null) {
            // The owner is left out when null; readAdditionalSaveData checks hasUUID, so a missing
            // key reads back as null.
            tag.putUUID("Owner", owner);
        }
        tag.putString("OwnerName", getOwnerName());
        tag.putBoolean("Slim", isSlim());
        tag.putByte("Posture", (byte) getPosture().ordinal());
        tag.putString("Kind", kind);
        net.minecraft.nbt.ListTag v = new net.minecraft.nbt.ListTag();
        for (String s : vessels) {
            v.add(net.minecraft.nbt.StringTag.valueOf(s));
        }
        tag.put("Vessels", v);
        // Copies are written so that later edits to the live injuries and stash do not change a
        // tag that has already been saved.
        tag.put("Injuries", injuries.copy());
        tag.putFloat("Integrity", integrity);
        tag.put("Stash", stash.copy());
        if (sessionId != null) {
            tag.putUUID("Session", sessionId);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Going through setOwner resets the profile cache and restores the custom name from the
        // saved owner name.
        setOwner(tag.hasUUID("Owner") ? tag.getUUID("Owner") : null,
                tag.getString("OwnerName"), tag.getBoolean("Slim"));
        // Using setPosture rather than writing the data directly also stops navigation for a posed
        // body.
        setPosture(Posture.byOrdinal(tag.getByte("Posture")));
        kind = tag.getString("Kind");
        if (kind.isEmpty()) {
            kind = KIND_SPARE;
        }
        vessels.clear();
        // Only string entries are read; entries of any other type are skipped.
        for (net.minecraft.nbt.Tag t : tag.getList("Vessels", net.minecraft.nbt.Tag.TAG_STRING)) {
            vessels.add(t.getAsString());
        }
        injuries = tag.getCompound("Injuries").copy();
        // An older save without the key loads with full integrity of 100.
        integrity = tag.contains("Integrity") ? tag.getFloat("Integrity") : 100f;
        // The stash is read back as a list of compounds, the same shape that setStash receives
        // from SoulItemTransfer.stash.
        stash = tag.getList("Stash", net.minecraft.nbt.Tag.TAG_COMPOUND).copy();
        sessionId = tag.hasUUID("Session") ? tag.getUUID("Session") : null;
    }

    @Override
    protected Component getTypeName() {
        String name = getOwnerName();
        // A body with no owner name falls back to the entity type's own name; otherwise it shows
        // as the name followed by "'s body".
        return name.isEmpty() ? super.getTypeName() : Component.literal(name + "'s body");
    }

    // --- Appearance & loot ---

    /** Copies every equipment slot and the facing of the source. */
    public void copyAppearanceFrom(LivingEntity source) {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            // Each stack is copied. In BodyAPI.leaveBody these slots are then overwritten with the
            // gear copied before soul-tied items were stashed.
            setItemSlot(slot, source.getItemBySlot(slot).copy());
        }
        setYRot(source.getYRot());
        setYHeadRot(source.getYHeadRot());
        // The body yaw is taken from the source's yRot, not from its body rotation.
        setYBodyRot(source.getYRot());
    }

    /** Bodies drop no equipment, loot or experience. */
    @Override
    protected void dropEquipment() {
    }

    @Override
    protected boolean shouldDropLoot() {
        return false;
    }

    @Override
    public boolean shouldDropExperience() {
        return false;
    }

    // --- Helpers ---

    public static boolean isSlimProfile(GameProfile profile) {
        return false;
    }

    public HolderLookup.Provider registries() {
        return level().registryAccess();
    }
}
