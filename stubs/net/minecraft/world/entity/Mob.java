// Stand-in for Minecraft's net.minecraft.world.entity.Mob: only what WaywardCraft uses.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.pathfinder.PathType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;

/**
 * Base for AI-driven entities. The constructor builds the look, move and jump controls, the
 * navigation and the sensing, and registers goals only on the server side. serverAiStep ticks
 * these in a fixed order: sensing, the target and goal selectors, navigation, the subclass hook,
 * then the controls. Saved data covers loot pickup, persistence, handedness, the no-AI flag and
 * the items worn or held.
 */
public abstract class Mob extends LivingEntity {
    public final GoalSelector goalSelector = new GoalSelector();
    public final GoalSelector targetSelector = new GoalSelector();
    protected LookControl lookControl;
    protected MoveControl moveControl;
    protected JumpControl jumpControl;
    protected PathNavigation navigation;
    private final Sensing sensing;
    @Nullable private LivingEntity target;
    private boolean persistenceRequired;
    private boolean noAi;
    private boolean canPickUpLoot;
    private boolean aggressive;
    private boolean leftHanded;
    protected int xpReward;
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);
    private final Map<PathType, Float> pathfindingMalus = new HashMap<>();

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.lookControl = new LookControl(this);
        this.moveControl = new MoveControl(this);
        this.jumpControl = new JumpControl(this);
        this.navigation = createNavigation(level);
        this.sensing = new Sensing(this);
        for (EquipmentSlot s : EquipmentSlot.values()) dropChances.put(s, 0.085F);
        if (level != null && !level.isClientSide) registerGoals();
    }

    protected void registerGoals() {
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0);
    }

    public static boolean checkMobSpawnRules(EntityType<? extends Mob> type, LevelAccessor level, MobSpawnType spawnType, BlockPos pos, RandomSource random) {
        // Unlike Minecraft, which asks the block below whether it is a valid spawn for the type,
        // this stub only requires that block not to be air.
        return spawnType == MobSpawnType.SPAWNER || !level.getBlockState(pos.below()).isAir();
    }

    protected PathNavigation createNavigation(Level level) { return new GroundPathNavigation(this, level); }

    public PathNavigation getNavigation() { return navigation; }
    public LookControl getLookControl() { return lookControl; }
    public MoveControl getMoveControl() { return moveControl; }
    public JumpControl getJumpControl() { return jumpControl; }
    public Sensing getSensing() { return sensing; }

    @Nullable
    public LivingEntity getTarget() { return target; }

    public void setTarget(@Nullable LivingEntity target) {
        if (target == this.target) return;
        LivingChangeTargetEvent ev = NeoForge.EVENT_BUS.post(
                new LivingChangeTargetEvent(this, target, LivingChangeTargetEvent.LivingTargetType.MOB_TARGET));
        if (ev.isCanceled()) return;
        this.target = ev.getNewAboutToBeSetTarget();
    }

    public void setAggressive(boolean v) { this.aggressive = v; }
    public void setLeftHanded(boolean v) { this.leftHanded = v; }

    @Override
    public HumanoidArm getMainArm() { return leftHanded ? HumanoidArm.LEFT : HumanoidArm.RIGHT; }

    public void setPersistenceRequired() { this.persistenceRequired = true; }
    public boolean isPersistenceRequired() { return persistenceRequired; }
    public boolean removeWhenFarAway(double distance) { return true; }
    protected boolean shouldDespawnInPeaceful() { return false; }

    public void setNoAi(boolean v) { this.noAi = v; }
    public boolean isNoAi() { return noAi; }
    public void setCanPickUpLoot(boolean v) { this.canPickUpLoot = v; }
    public boolean canPickUpLoot() { return canPickUpLoot; }

    public void setDropChance(EquipmentSlot slot, float chance) { dropChances.put(slot, chance); }
    protected float getEquipmentDropChance(EquipmentSlot slot) { return dropChances.getOrDefault(slot, 0.0F); }

    public void setPathfindingMalus(PathType type, float malus) { pathfindingMalus.put(type, malus); }
    /**
     * A type never set gives 0 here, while Minecraft falls back to that path type's own default
     * malus.
     */
    public float getPathfindingMalus(PathType type) { return pathfindingMalus.getOrDefault(type, 0.0F); }

    public int getMaxHeadXRot() { return 40; }
    public int getHeadRotSpeed() { return 10; }

    @Override
    public void setSpeed(float speed) {
        super.setSpeed(speed);
        this.zza = speed;
    }

    public void setZza(float v) { this.zza = v; }
    public void setYya(float v) { this.yya = v; }

    /**
     * The body is empty, so a leashed mob is never released here, unlike Minecraft.
     */
    public void dropLeash(boolean broadcast, boolean dropItem) {
    }

    @Nullable
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType, @Nullable SpawnGroupData data) {
        setLeftHanded(getRandom().nextFloat() < 0.05F);
        return data;
    }

    /**
     * The body is empty here, while Minecraft may equip random armor scaled by difficulty.
     */
    protected void populateDefaultEquipmentSlots(RandomSource random, DifficultyInstance difficulty) {
    }

    public boolean canFireProjectileWeapon(ProjectileWeaponItem weapon) { return false; }

    public boolean doHurtTarget(Entity target) {
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        DamageSource source = damageSources().mobAttack(this);
        boolean hurt = target.hurt(source, damage);
        if (hurt) {
            if (target instanceof LivingEntity le) {
                double kx = Math.sin(getYRot() * Math.PI / 180.0);
                double kz = -Math.cos(getYRot() * Math.PI / 180.0);
                le.knockback(0.0, kx, kz);
            }
            setLastHurtMob(target);
        }
        return hurt;
    }

    public boolean isWithinMeleeAttackRange(LivingEntity target) {
        return getBoundingBox().inflate(0.8, 0.0, 0.8).intersects(target.getBoundingBox());
    }

    @Nullable
    protected SoundEvent getAmbientSound() { return null; }

    @Override
    public final InteractionResult interact(Player player, InteractionHand hand) {
        // Minecraft handles leads and similar items before calling mobInteract, but this stub only
        // turns away dead mobs.
        if (!isAlive()) return InteractionResult.PASS;
        return mobInteract(player, hand);
    }

    protected InteractionResult mobInteract(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    @Override
    protected void serverAiStep() {
        if (noAi) return;
        sensing.tick();
        targetSelector.tick();
        goalSelector.tick();
        navigation.tick();
        customServerAiStep();
        moveControl.tick();
        lookControl.tick();
        jumpControl.tick();
    }

    protected void customServerAiStep() {
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (target != null && (!target.isAlive() || target.isRemoved())) setTarget(null);
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
        super.dropCustomDeathLoot(level, source, recentlyHit);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = getItemBySlot(slot);
            float chance = getEquipmentDropChance(slot);
            if (!stack.isEmpty() && (chance > 1.0F || (recentlyHit && getRandom().nextFloat() < chance))) {
                spawnAtLocation(stack);
                setItemSlot(slot, ItemStack.EMPTY);
            }
        }
    }

    /**
     * Unlike Minecraft, drop chances are not written here, so any chance set through setDropChance
     * returns to the constructor's default after a reload.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("CanPickUpLoot", canPickUpLoot);
        tag.putBoolean("PersistenceRequired", persistenceRequired);
        tag.putBoolean("LeftHanded", leftHanded);
        if (noAi) tag.putBoolean("NoAI", true);
        net.minecraft.nbt.ListTag armor = new net.minecraft.nbt.ListTag();
        for (EquipmentSlot s : new EquipmentSlot[]{EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD}) {
            armor.add(getItemBySlot(s).saveOptional(registryAccess()));
        }
        tag.put("ArmorItems", armor);
        net.minecraft.nbt.ListTag hands = new net.minecraft.nbt.ListTag();
        hands.add(getMainHandItem().saveOptional(registryAccess()));
        hands.add(getOffhandItem().saveOptional(registryAccess()));
        tag.put("HandItems", hands);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.canPickUpLoot = tag.getBoolean("CanPickUpLoot");
        this.persistenceRequired = tag.getBoolean("PersistenceRequired");
        this.leftHanded = tag.getBoolean("LeftHanded");
        this.noAi = tag.getBoolean("NoAI");
        if (tag.contains("ArmorItems", net.minecraft.nbt.Tag.TAG_LIST)) {
            net.minecraft.nbt.ListTag armor = tag.getList("ArmorItems", net.minecraft.nbt.Tag.TAG_COMPOUND);
            EquipmentSlot[] slots = {EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD};
            for (int i = 0; i < Math.min(4, armor.size()); i++) setItemSlot(slots[i], ItemStack.parseOptional(registryAccess(), armor.getCompound(i)));
        }
        if (tag.contains("HandItems", net.minecraft.nbt.Tag.TAG_LIST)) {
            net.minecraft.nbt.ListTag hands = tag.getList("HandItems", net.minecraft.nbt.Tag.TAG_COMPOUND);
            if (hands.size() > 0) setItemSlot(EquipmentSlot.MAINHAND, ItemStack.parseOptional(registryAccess(), hands.getCompound(0)));
            if (hands.size() > 1) setItemSlot(EquipmentSlot.OFFHAND, ItemStack.parseOptional(registryAccess(), hands.getCompound(1)));
        }
    }
}
