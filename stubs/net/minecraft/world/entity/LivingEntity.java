// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity: only what WaywardCraft uses.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;

public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    /**
     * Health and absorption are plain fields here, and defineSynchedData registers nothing,
     * whereas Minecraft keeps health in synched entity data sent to clients.
     */
    private float health;
    private float absorptionAmount;
    protected boolean dead;
    public int hurtTime;
    public int hurtDuration;
    public int deathTime;
    protected float lastHurt;
    public float yBodyRot, yBodyRotO;
    public float yHeadRot, yHeadRotO;
    public float xxa, yya, zza;
    protected boolean jumping;
    public boolean swinging;
    public int swingTime;
    public InteractionHand swingingArm = InteractionHand.MAIN_HAND;
    public float attackAnim, oAttackAnim;
    protected float swimAmount, swimAmountO;
    protected int fallFlyTicks;
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    @Nullable private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    @Nullable private LivingEntity lastHurtMob;
    private int lastHurtMobTimestamp;
    @Nullable protected Player lastHurtByPlayer;
    protected int lastHurtByPlayerTime;
    @Nullable private BlockPos sleepingPos;
    private int livingFlags;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.getSupplier(type));
        this.health = getMaxHealth();
        this.yBodyRot = this.yHeadRot = getYRot();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH)
                .add(Attributes.KNOCKBACK_RESISTANCE)
                .add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR)
                .add(Attributes.ARMOR_TOUGHNESS)
                .add(Attributes.STEP_HEIGHT)
                .add(Attributes.SCALE)
                .add(Attributes.GRAVITY)
                .add(Attributes.SAFE_FALL_DISTANCE)
                .add(Attributes.FALL_DAMAGE_MULTIPLIER)
                .add(Attributes.JUMP_STRENGTH)
                .add(Attributes.WATER_MOVEMENT_EFFICIENCY);
    }

    // ---- attributes ----

    @Nullable
    public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.getInstance(attribute); }

    public double getAttributeValue(Holder<Attribute> attribute) { return attributes.getValue(attribute); }

    // ---- health ----
    public float getHealth() { return health; }

    public void setHealth(float value) { this.health = Mth.clamp(value, 0.0F, getMaxHealth()); }

    public final float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }

    public float getAbsorptionAmount() { return absorptionAmount; }

    /**
     * Only floors at zero, whereas Minecraft also caps absorption at the MAX_ABSORPTION attribute,
     * which createLivingAttributes here does not add.
     */
    public void setAbsorptionAmount(float v) { this.absorptionAmount = Math.max(0.0F, v); }

    public int getArmorValue() { return Mth.floor(getAttributeValue(Attributes.ARMOR)); }

    public void heal(float amount) {
        LivingHealEvent ev = NeoForge.EVENT_BUS.post(new LivingHealEvent(this, amount));
        if (ev.isCanceled()) return;
        amount = ev.getAmount();
        if (amount <= 0) return;
        float h = getHealth();
        if (h > 0.0F) setHealth(h + amount);
    }

    public boolean isDeadOrDying() { return getHealth() <= 0.0F; }

    @Override
    public boolean isAlive() { return !isRemoved() && getHealth() > 0.0F; }

    public float getScale() { return (float) getAttributeValue(Attributes.SCALE); }

    public boolean isBaby() { return false; }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return pose == Pose.SLEEPING ? EntityDimensions.fixed(0.2F, 0.2F) : getDefaultDimensions(pose).scale(getScale());
    }

    public EntityDimensions getDefaultDimensions(Pose pose) { return getType().getDimensions(); }

    // ---- effects ----
    public Collection<MobEffectInstance> getActiveEffects() { return activeEffects.values(); }

    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.containsKey(effect.value()); }

    @Nullable
    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return activeEffects.get(effect.value()); }

    public final boolean addEffect(MobEffectInstance instance) { return addEffect(instance, null); }

    public boolean addEffect(MobEffectInstance instance, @Nullable Entity source) {
        if (!NeoForge.EVENT_BUS.post(new MobEffectEvent.Applicable(this, instance)).getApplicationResult()) return false;
        MobEffectInstance old = activeEffects.get(instance.getEffect().value());
        NeoForge.EVENT_BUS.post(new MobEffectEvent.Added(this, old, instance, source));
        if (old == null) {
            activeEffects.put(instance.getEffect().value(), instance);
            onEffectAdded(instance, source);
            return true;
        }
        if (old.update(instance)) {
            onEffectUpdated(old, true, source);
            return true;
        }
        return false;
    }

    /**
     * Always true here, and addEffect never consults it, whereas in Minecraft addEffect refuses
     * any effect this rejects, and the base method rejects some, such as Poison and Regeneration
     * on undead.
     */
    public boolean canBeAffected(MobEffectInstance instance) { return true; }

    protected void onEffectAdded(MobEffectInstance instance, @Nullable Entity source) {
        instance.getEffect().value().onEffectStarted(this, instance.getAmplifier());
        addEffectModifiers(instance);
    }

    protected void onEffectUpdated(MobEffectInstance instance, boolean reapply, @Nullable Entity source) {
        if (reapply) {
            removeEffectModifiers(instance);
            addEffectModifiers(instance);
        }
    }

    protected void onEffectRemoved(MobEffectInstance instance) {
        removeEffectModifiers(instance);
    }

    private void addEffectModifiers(MobEffectInstance instance) {
        instance.getEffect().value().createModifiers(instance.getAmplifier(), (attr, mod) -> {
            AttributeInstance inst = getAttribute(attr);
            if (inst != null) {
                inst.removeModifier(mod.id());
                inst.addTransientModifier(mod);
            }
        });
    }

    private void removeEffectModifiers(MobEffectInstance instance) {
        instance.getEffect().value().createModifiers(instance.getAmplifier(), (attr, mod) -> {
            AttributeInstance inst = getAttribute(attr);
            if (inst != null) inst.removeModifier(mod.id());
        });
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        MobEffectInstance inst = activeEffects.get(effect.value());
        if (inst == null) return false;
        if (NeoForge.EVENT_BUS.post(new MobEffectEvent.Remove(this, inst)).isCanceled()) return false;
        activeEffects.remove(effect.value());
        onEffectRemoved(inst);
        return true;
    }

    /**
     * Runs on either side, whereas Minecraft's version returns false at once on the client.
     */
    public boolean removeAllEffects() {
        boolean any = false;
        for (MobEffectInstance inst : new ArrayList<>(activeEffects.values())) {
            if (removeEffect(inst.getEffect())) any = true;
        }
        return any;
    }

    protected void tickEffects() {
        Iterator<MobEffectInstance> it = activeEffects.values().iterator();
        List<MobEffectInstance> expired = new ArrayList<>();
        while (it.hasNext()) {
            MobEffectInstance inst = it.next();
            if (!inst.tick(this, () -> {})) expired.add(inst);
        }
        for (MobEffectInstance inst : expired) {
            if (activeEffects.get(inst.getEffect().value()) != inst) continue;
            if (NeoForge.EVENT_BUS.post(new MobEffectEvent.Expired(this, inst)) instanceof ICancellableEvent c && c.isCanceled()) continue;
            activeEffects.remove(inst.getEffect().value());
            onEffectRemoved(inst);
        }
    }

    // ---- equipment ----
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        ItemStack s = equipment.get(slot);
        return s == null ? ItemStack.EMPTY : s;
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }

    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }

    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? getMainHandItem() : getOffhandItem();
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public Iterable<ItemStack> getArmorSlots() {
        List<ItemStack> list = new ArrayList<>();
        for (EquipmentSlot s : EquipmentSlot.values()) if (s.getType() == EquipmentSlot.Type.HUMANOID_ARMOR) list.add(getItemBySlot(s));
        return list;
    }

    public boolean isHolding(Item item) { return isHolding(s -> s.is(item)); }

    public boolean isHolding(Predicate<ItemStack> p) { return p.test(getMainHandItem()) || p.test(getOffhandItem()); }

    public EquipmentSlot getEquipmentSlotForItem(ItemStack stack) {
        return stack.getItem() instanceof net.minecraft.world.item.ArmorItem armor ? armor.getEquipmentSlot() : EquipmentSlot.MAINHAND;
    }

    /**
     * Fixed at RIGHT here, whereas in Minecraft the method is abstract and each subclass supplies
     * the arm.
     */
    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }

    public float getAttackAnim(float partial) {
        float d = attackAnim - oAttackAnim;
        if (d < 0.0F) d += 1.0F;
        return oAttackAnim + d * partial;
    }

    public void swing(InteractionHand hand) { swing(hand, false); }

    /**
     * updateSelf is ignored and nothing is sent to clients, whereas Minecraft broadcasts an
     * animate packet from the server and also restarts a swing already past half its duration.
     */
    public void swing(InteractionHand hand, boolean updateSelf) {
        if (!swinging || swingTime < 0) {
            swingTime = -1;
            swinging = true;
            swingingArm = hand;
        }
    }

    // ---- using items ----
    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        LivingEntityUseItemEvent.Start ev = NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Start(this, stack, stack.getUseDuration(this)));
        if (ev.isCanceled() || ev.getDuration() < 0) return;
        int duration = ev.getDuration();
        this.useItem = stack;
        this.useItemRemaining = duration;
        this.usedHand = hand;
    }

    public boolean isUsingItem() { return !useItem.isEmpty(); }
    public ItemStack getUseItem() { return useItem; }
    public int getTicksUsingItem() { return isUsingItem() ? useItem.getUseDuration(this) - useItemRemaining : 0; }
    public InteractionHand getUsedItemHand() { return usedHand; }

    public void stopUsingItem() {
        this.useItem = ItemStack.EMPTY;
        this.useItemRemaining = 0;
    }

    public void releaseUsingItem() {
        if (!useItem.isEmpty()) useItem.getItem().releaseUsing(useItem, level(), this, useItemRemaining);
        stopUsingItem();
    }

    protected void completeUsingItem() {
        if (useItem.isEmpty()) return;
        ItemStack before = useItem.copy();
        ItemStack result = useItem.getItem().finishUsingItem(useItem, level(), this);
        result = NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Finish(this, before, useItemRemaining, result)).getResultStack();
        if (result != useItem) setItemInHand(usedHand, result);
        stopUsingItem();
    }

    private void updateUsingItem() {
        if (!isUsingItem()) return;
        if (getItemInHand(usedHand) != useItem) {
            stopUsingItem();
            return;
        }
        // No per-tick use event is posted here, whereas NeoForge posts
        // LivingEntityUseItemEvent.Tick each tick and lets it change the remaining time; items
        // used on release also finish here when the count runs out.
        useItem.getItem().onUseTick(level(), this, useItem, useItemRemaining);
        if (--useItemRemaining <= 0 && !level().isClientSide) completeUsingItem();
    }

    /** The ammunition this entity would fire from the weapon; plain living entities carry none. */
    public ItemStack getProjectile(ItemStack weapon) { return ItemStack.EMPTY; }

    /**
     * Always false here, whereas Minecraft answers from the CAN_BREATHE_UNDER_WATER entity type
     * tag.
     */
    public boolean canBreatheUnderwater() { return false; }

    /**
     * A swing always lasts 6 ticks here, whereas Minecraft takes the length from
     * getCurrentSwingDuration, which Haste shortens and Mining Fatigue lengthens.
     */
    protected void updateSwingTime() {
        if (swinging) {
            swingTime++;
            if (swingTime >= 6) {
                swingTime = 0;
                swinging = false;
            }
        } else {
            swingTime = 0;
        }
        this.attackAnim = swingTime / 6.0F;
    }

    // ---- combat ----
    @Nullable public LivingEntity getLastHurtByMob() { return lastHurtByMob; }
    public int getLastHurtByMobTimestamp() { return lastHurtByMobTimestamp; }
    public void setLastHurtByMob(@Nullable LivingEntity mob) {
        this.lastHurtByMob = mob;
        this.lastHurtByMobTimestamp = tickCount;
    }
    public void setLastHurtByPlayer(@Nullable Player player) {
        this.lastHurtByPlayer = player;
        this.lastHurtByPlayerTime = tickCount;
    }
    @Nullable public LivingEntity getLastHurtMob() { return lastHurtMob; }
    public int getLastHurtMobTimestamp() { return lastHurtMobTimestamp; }
    public void setLastHurtMob(Entity e) {
        if (e instanceof LivingEntity le) this.lastHurtMob = le;
        this.lastHurtMobTimestamp = tickCount;
    }

    @Nullable
    public LivingEntity getKillCredit() {
        if (lastHurtByPlayer != null) return lastHurtByPlayer;
        return lastHurtByMob;
    }

    public boolean canAttack(LivingEntity target) {
        return !(target instanceof Player p && level().getDifficulty() == net.minecraft.world.Difficulty.PEACEFUL) && target.canBeSeenAsEnemy();
    }

    public boolean canBeSeenAsEnemy() { return !isInvulnerable() && canBeSeenByAnyone(); }

    public boolean canBeSeenByAnyone() { return !isSpectator() && isAlive(); }

    public boolean hasLineOfSight(Entity other) {
        if (other.level() != level()) return false;
        Vec3 from = new Vec3(getX(), getEyeY(), getZ());
        Vec3 to = new Vec3(other.getX(), other.getEyeY(), other.getZ());
        if (to.distanceTo(from) > 128.0) return false;
        return level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
    }

    @Override
    public boolean isPickable() { return !isRemoved(); }

    @Override
    public boolean isPushable() { return isAlive() && !isSpectator() && !onClimbable(); }

    /**
     * Always false here, so the climbing step in travel never runs unless a subclass overrides
     * this; Minecraft checks the block at the entity's feet against the climbable tag.
     */
    public boolean onClimbable() { return false; }

    public boolean isSleeping() { return sleepingPos != null; }
    public Optional<BlockPos> getSleepingPos() { return Optional.ofNullable(sleepingPos); }
    public void setSleepingPos(BlockPos pos) { this.sleepingPos = pos; }
    public void clearSleepingPos() { this.sleepingPos = null; }
    public void stopSleeping() {
        clearSleepingPos();
        setPose(Pose.STANDING);
    }

    public boolean isFallFlying() { return getSharedFlag(7); }
    public boolean isAutoSpinAttack() { return (livingFlags & 4) != 0; }

    protected void setLivingEntityFlag(int flag, boolean on) {
        if (on) livingFlags |= flag;
        else livingFlags &= ~flag;
    }

    public void setJumping(boolean jumping) { this.jumping = jumping; }

    @Override
    public float maxUpStep() { return (float) getAttributeValue(Attributes.STEP_HEIGHT); }

    private final net.minecraft.world.entity.ai.Brain<?> brain = new net.minecraft.world.entity.ai.Brain<>();

    public net.minecraft.world.entity.ai.Brain<?> getBrain() { return brain; }

    protected int noActionTime;

    private float speed;

    public void setSpeed(float speed) { this.speed = speed; }

    public float getSpeed() { return speed; }

    @Override
    public float getYHeadRot() { return yHeadRot; }

    @Override
    public void setYHeadRot(float v) { this.yHeadRot = v; }

    public void setYBodyRot(float v) { this.yBodyRot = v; }

    /**
     * Posts no knockback event, whereas NeoForge first fires LivingKnockBackEvent, which can
     * cancel the push or change its strength and direction.
     */
    public void knockback(double strength, double x, double z) {
        strength *= 1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (strength <= 0.0) return;
        this.hasImpulse = true;
        Vec3 d = getDeltaMovement();
        Vec3 push = new Vec3(x, 0.0, z).normalize().scale(strength);
        setDeltaMovement(d.x / 2.0 - push.x, onGround() ? Math.min(0.4, d.y / 2.0 + strength) : d.y, d.z / 2.0 - push.z);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || level().isClientSide || isDeadOrDying()) return false;
        DamageContainer container = new DamageContainer(source, amount);
        if (NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, container)).isCanceled()) return false;
        amount = container.getNewDamage();
        if (isSleeping()) stopSleeping();
        if (amount < 0.0F) amount = 0.0F;
        boolean took = true;
        if (invulnerableTime > 10 && !source.is(DamageTypeTags.BYPASSES_COOLDOWN)) {
            if (amount <= lastHurt) return false;
            actuallyHurt(source, amount - lastHurt);
            lastHurt = amount;
            took = false;
        } else {
            lastHurt = amount;
            invulnerableTime = 20;
            actuallyHurt(source, amount);
            hurtDuration = 10;
            hurtTime = hurtDuration;
        }
        Entity attacker = source.getEntity();
        if (attacker != null) {
            if (attacker instanceof LivingEntity le && !source.is(DamageTypeTags.NO_ANGER)) setLastHurtByMob(le);
            if (attacker instanceof Player p) setLastHurtByPlayer(p);
        }
        if (took) {
            this.hurtMarked = true;
            if (attacker != null && !source.is(DamageTypeTags.NO_KNOCKBACK)) {
                double dx = attacker.getX() - getX();
                double dz = attacker.getZ() - getZ();
                // Knockback is skipped when attacker and target stand at almost the same spot,
                // whereas Minecraft picks a small random direction and still knocks back.
                if (dx * dx + dz * dz >= 1.0E-5) knockback(0.4, dx, dz);
            }
        }
        // No totem check here, whereas Minecraft lets a Totem of Undying save the entity before
        // die is called.
        if (isDeadOrDying()) {
            die(source);
        } else if (took) {
            SoundEvent s = getHurtSound(source);
            if (s != null) playSound(s, 1.0F, 1.0F);
        }
        return true;
    }

    protected void actuallyHurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return;
        DamageContainer container = new DamageContainer(source, amount);
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(this, container));
        amount = container.getNewDamage();
        if (amount <= 0.0F) return;
        // Only armor reduces damage here, whereas Minecraft also applies the Resistance effect and
        // protection enchantments and wears the armor down.
        if (!source.is(DamageTypeTags.BYPASSES_ARMOR)) {
            float armor = getArmorValue();
            float toughness = (float) getAttributeValue(Attributes.ARMOR_TOUGHNESS);
            float f = 2.0F + toughness / 4.0F;
            float g = Mth.clamp(armor - amount / f, armor * 0.2F, 20.0F);
            amount = amount * (1.0F - g / 25.0F);
        }
        float absorbed = Math.min(getAbsorptionAmount(), amount);
        setAbsorptionAmount(getAbsorptionAmount() - absorbed);
        float dealt = amount - absorbed;
        container.setNewDamage(dealt);
        if (dealt != 0.0F) setHealth(getHealth() - dealt);
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, container));
    }

    public void die(DamageSource source) {
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) return;
        if (isRemoved() || dead) return;
        Entity killer = source.getEntity();
        this.dead = true;
        if (killer instanceof LivingEntity le) le.setLastHurtMob(this);
        if (!level().isClientSide) {
            if (level() instanceof ServerLevel sl) dropAllDeathLoot(sl, source);
        }
        setPose(Pose.DYING);
        SoundEvent s = getDeathSound();
        if (s != null) playSound(s, 1.0F, 1.0F);
    }

    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        List<ItemEntity> drops = new ArrayList<>();
        captureDrops = drops;
        boolean recent = lastHurtByPlayerTime > 0 && tickCount - lastHurtByPlayerTime < 100;
        // Minecraft also rolls the loot table when the doMobLoot rule allows and drops experience;
        // this stub does neither.
        if (shouldDropLoot()) dropCustomDeathLoot(level, source, recent);
        dropEquipment();
        captureDrops = null;
        if (!NeoForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops, recent)).isCanceled()) {
            for (ItemEntity item : drops) level.addFreshEntity(item);
        }
    }

    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
    }

    protected void dropEquipment() {
    }

    protected boolean shouldDropLoot() { return true; }

    public boolean shouldDropExperience() { return !isBaby(); }

    @Nullable protected SoundEvent getHurtSound(DamageSource source) { return null; }

    @Nullable protected SoundEvent getDeathSound() { return null; }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        LivingFallEvent ev = NeoForge.EVENT_BUS.post(new LivingFallEvent(this, distance, multiplier));
        if (ev.isCanceled()) return false;
        distance = ev.getDistance();
        multiplier = ev.getDamageMultiplier();
        int dmg = Mth.ceil((distance - getAttributeValue(Attributes.SAFE_FALL_DISTANCE)) * multiplier * getAttributeValue(Attributes.FALL_DAMAGE_MULTIPLIER));
        if (dmg > 0) {
            hurt(source, (float) dmg);
            return true;
        }
        return false;
    }

    // ---- ticking ----
    @Override
    public void baseTick() {
        this.oAttackAnim = this.attackAnim;
        super.baseTick();
        // This stub has no drowning, suffocation or world-border damage, which Minecraft's living
        // tick also applies.
        if (isOnFire() && !level().isClientSide && getRemainingFireTicks() % 20 == 0 && !fireImmune()) {
            hurt(damageSources().onFire(), 1.0F);
        }
        if (hurtTime > 0) hurtTime--;
        if (isDeadOrDying() && level() != null) tickDeath();
        if (lastHurtByPlayerTime > 0 && tickCount - lastHurtByPlayerTime > 100) lastHurtByPlayer = null;
        if (lastHurtByMob != null && (!lastHurtByMob.isAlive() || tickCount - lastHurtByMobTimestamp > 100)) setLastHurtByMob(null);
        tickEffects();
        this.yHeadRotO = this.yHeadRot;
        this.yBodyRotO = this.yBodyRot;
    }

    @Override
    protected void onBelowWorld() { hurt(damageSources().fellOutOfWorld(), 4.0F); }

    protected void tickDeath() {
        deathTime++;
        if (deathTime >= 20 && !level().isClientSide && !isRemoved()) remove(RemovalReason.KILLED);
    }

    @Override
    public void tick() {
        super.tick();
        updateUsingItem();
        if (!isRemoved()) aiStep();
        updateSwingTime();
        double dx = getX() - xo, dz = getZ() - zo;
        walkAnimation.update((float) Math.min(Math.sqrt(dx * dx + dz * dz) * 4.0, 1.0), 0.4F);
    }

    public void aiStep() {
        if (isDeadOrDying()) {
            this.xxa = 0;
            this.zza = 0;
            this.jumping = false;
        } else if (isEffectiveAi()) {
            serverAiStep();
        }
        // No jump cooldown here, whereas Minecraft waits 10 ticks between ground jumps while
        // jumping is held and swims upward in water or lava instead.
        if (jumping && onGround()) jumpFromGround();
        if (isControlledByLocalInstance()) travel(new Vec3(xxa, yya, zza));
    }

    protected boolean isEffectiveAi() { return !level().isClientSide; }

    protected void serverAiStep() {
    }

    protected void jumpFromGround() {
        Vec3 d = getDeltaMovement();
        // Minecraft scales the jump by the block's jump factor and by Jump Boost, adds a forward
        // boost while sprinting and posts a jump event; none of these happen here.
        setDeltaMovement(d.x, getAttributeValue(Attributes.JUMP_STRENGTH), d.z);
        this.hasImpulse = true;
    }

    /** Plain movement: input turns the body, delta movement moves it, gravity pulls it onto the first solid block below. */
    public void travel(Vec3 input) {
        if (input.lengthSqr() > 1.0E-7) {
            float speed = getSpeed();
            Vec3 rel = input.lengthSqr() > 1.0 ? input.normalize() : input;
            float sin = Mth.sin(getYRot() * ((float) Math.PI / 180F));
            float cos = Mth.cos(getYRot() * ((float) Math.PI / 180F));
            Vec3 move = new Vec3(rel.x * cos - rel.z * sin, 0.0, rel.z * cos + rel.x * sin).scale(speed);
            setDeltaMovement(getDeltaMovement().add(move.x, 0.0, move.z));
        }
        Vec3 d = getDeltaMovement();
        if (!isNoGravity() && !onGround() && !onClimbable()) d = d.add(0.0, -getAttributeValue(Attributes.GRAVITY), 0.0);
        double startY = getY();
        move(MoverType.SELF, d);
        if ((horizontalCollision || jumping) && onClimbable()) d = new Vec3(d.x, 0.2, d.z); // climbs, as the host's travel does
        double fell = startY - getY();
        if (fell > 0) fallDistance += (float) fell;
        if (onGround()) {
            if (fallDistance > 0 && !level().isClientSide) causeFallDamage(fallDistance, 1.0F, damageSources().source(net.minecraft.world.damagesource.DamageTypes.FALL));
            resetFallDistance();
            d = new Vec3(d.x, Math.max(0.0, d.y), d.z);
        }
        // Horizontal drag is always 0.546, Minecraft's ground factor for a block of default
        // friction 0.6, even in the air, where Minecraft uses 0.91; this stub also has no water,
        // lava or elytra movement.
        setDeltaMovement(d.x * 0.546, d.y * 0.98, d.z * 0.546);
    }

    // ---- saving ----
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Saves no sleeping position, elytra flag or brain, all of which Minecraft's tag also
        // holds.
        tag.putFloat("Health", getHealth());
        tag.putShort("HurtTime", (short) hurtTime);
        tag.putInt("HurtByTimestamp", lastHurtByMobTimestamp);
        tag.putShort("DeathTime", (short) deathTime);
        tag.putFloat("AbsorptionAmount", getAbsorptionAmount());
        tag.put("attributes", attributes.save());
        if (!activeEffects.isEmpty()) {
            ListTag list = new ListTag();
            for (MobEffectInstance i : activeEffects.values()) {
                CompoundTag e = new CompoundTag();
                e.putString("id", i.getEffect().getRegisteredName());
                e.putInt("duration", i.getDuration());
                e.putByte("amplifier", (byte) i.getAmplifier());
                e.putBoolean("ambient", i.isAmbient());
                e.putBoolean("show_particles", i.isVisible());
                e.putBoolean("show_icon", i.showIcon());
                list.add(e);
            }
            tag.put("active_effects", list);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        setAbsorptionAmount(tag.getFloat("AbsorptionAmount"));
        if (tag.contains("attributes", Tag.TAG_LIST)) attributes.load(tag.getList("attributes", Tag.TAG_COMPOUND));
        if (tag.contains("active_effects", Tag.TAG_LIST)) {
            ListTag list = tag.getList("active_effects", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag e = list.getCompound(i);
                net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.tryParse(e.getString("id"));
                if (id == null) continue;
                net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT.getHolder(id).ifPresent(h -> {
                    MobEffectInstance inst = new MobEffectInstance(h, e.getInt("duration"), e.getByte("amplifier"),
                            e.getBoolean("ambient"), e.getBoolean("show_particles"), e.getBoolean("show_icon"));
                    activeEffects.put(h.value(), inst);
                });
            }
        }
        if (tag.contains("Health", Tag.TAG_ANY_NUMERIC)) setHealth(tag.getFloat("Health"));
        this.hurtTime = tag.getShort("HurtTime");
        this.deathTime = tag.getShort("DeathTime");
        this.lastHurtByMobTimestamp = tag.getInt("HurtByTimestamp");
    }
}
