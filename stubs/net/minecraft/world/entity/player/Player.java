// Stand-in for Minecraft's net.minecraft.world.entity.player.Player: only what WaywardCraft uses.
package net.minecraft.world.entity.player;

import java.util.OptionalInt;

import org.jetbrains.annotations.Nullable;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerXpEvent;

public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    private final SimpleContainer enderChestInventory = new SimpleContainer(27);
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    private final Abilities abilities = new Abilities();
    protected FoodData foodData = new FoodData();
    private final GameProfile gameProfile;
    public int experienceLevel;
    public int totalExperience;
    public float experienceProgress;
    private HumanoidArm mainArm = HumanoidArm.RIGHT;
    @Nullable private Pose forcedPose;
    protected int attackStrengthTicker;

    public Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(EntityType.PLAYER, level);
        setUUID(profile.getId());
        this.gameProfile = profile;
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide, this);
        this.containerMenu = inventoryMenu;
        moveTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5, yRot, 0.0F);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Some of Minecraft's player attributes, such as luck, are left out of this builder.
        AttributeSupplier.Builder b = LivingEntity.createLivingAttributes()
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.MOVEMENT_SPEED, 0.1)
                .add(Attributes.ATTACK_SPEED)
                .add(Attributes.BLOCK_INTERACTION_RANGE, 4.5)
                .add(Attributes.ENTITY_INTERACTION_RANGE, 3.0)
                .add(Attributes.BLOCK_BREAK_SPEED)
                .add(Attributes.SNEAKING_SPEED)
                .add(Attributes.FLYING_SPEED, 0.02);
        if (NeoForgeMod.CREATIVE_FLIGHT.isBound()) b.add(NeoForgeMod.CREATIVE_FLIGHT);
        return b;
    }

    public GameProfile getGameProfile() { return gameProfile; }

    public Inventory getInventory() { return inventory; }

    public Container getEnderChestInventory() { return enderChestInventory; }

    public Abilities getAbilities() { return abilities; }

    public FoodData getFoodData() { return foodData; }

    public abstract boolean isSpectator();

    public abstract boolean isCreative();

    public boolean isLocalPlayer() { return false; }

    public boolean hasPermissions(int level) { return false; }

    public void onUpdateAbilities() {}

    public void displayClientMessage(Component message, boolean overlay) {}

    @Override
    public Component getName() { return Component.literal(gameProfile.getName()); }

    /** Declared here as in Minecraft (the name as the player's team shows it; no teams here). */
    @Override
    public Component getDisplayName() { return getName(); }

    @Override
    public String getScoreboardName() { return gameProfile.getName(); }

    @Override
    public HumanoidArm getMainArm() { return mainArm; }

    public void setMainArm(HumanoidArm arm) { this.mainArm = arm; }

    public void setForcedPose(@Nullable Pose pose) {
        this.forcedPose = pose;
        if (pose != null) setPose(pose);
    }

    @Nullable
    public Pose getForcedPose() { return forcedPose; }

    /**
     * A sleeping pose falls through to the type's standing size here, while Minecraft's player
     * uses a 0.2 by 0.2 box when sleeping.
     */
    public EntityDimensions getDefaultDimensions(Pose pose) {
        if (pose == Pose.CROUCHING) return EntityDimensions.scalable(0.6F, 1.5F).withEyeHeight(1.27F);
        if (pose == Pose.SWIMMING || pose == Pose.FALL_FLYING || pose == Pose.SPIN_ATTACK) return EntityDimensions.scalable(0.6F, 0.6F).withEyeHeight(0.4F);
        if (pose == Pose.DYING) return EntityDimensions.fixed(0.2F, 0.2F).withEyeHeight(1.62F);
        return getType().getDimensions();
    }

    public boolean isSecondaryUseActive() { return isShiftKeyDown(); }

    /** NeoForge's dig speed: the bare-hand speed (tools are not weighed here) as PlayerEvent.BreakSpeed leaves it; -1 when cancelled. */
    public float getDigSpeed(net.minecraft.world.level.block.state.BlockState state, @Nullable BlockPos pos) {
        var event = NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerEvent.BreakSpeed(this, state, 1.0F, pos));
        return event.isCanceled() ? -1.0F : event.getNewSpeed();
    }

    @Override
    public float getSpeed() { return (float) getAttributeValue(Attributes.MOVEMENT_SPEED); }

    public double blockInteractionRange() { return getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE); }

    // ---- equipment through the inventory ----
    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            case FEET, LEGS, CHEST, HEAD -> inventory.armor.get(slot.getIndex());
            default -> ItemStack.EMPTY;
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.setItem(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            case FEET, LEGS, CHEST, HEAD -> inventory.armor.set(slot.getIndex(), stack);
            default -> {}
        }
    }

    public boolean addItem(ItemStack stack) { return inventory.add(stack); }

    /** A toss by the player (NeoForge's hook): the ItemTossEvent may cancel it; otherwise the item enters the level. */
    @Nullable
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        ItemEntity item = createDrop(stack, false, includeThrowerName);
        if (item == null) return null;
        if (NeoForge.EVENT_BUS.post(new ItemTossEvent(item, this)).isCanceled()) return null;
        if (!level().isClientSide) level().addFreshEntity(item);
        return item;
    }

    /** Drops the stack at the player without the toss event. */
    @Nullable
    public ItemEntity drop(ItemStack stack, boolean dropAround, boolean includeThrowerName) {
        ItemEntity item = createDrop(stack, dropAround, includeThrowerName);
        if (item == null || level().isClientSide) return item;
        if (captureDrops != null) captureDrops.add(item);
        else level().addFreshEntity(item);
        return item;
    }

    @Nullable
    private ItemEntity createDrop(ItemStack stack, boolean dropAround, boolean includeThrowerName) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        if (includeThrowerName) item.setThrower(this);
        if (dropAround) {
            float f = random.nextFloat() * 0.5F;
            float a = random.nextFloat() * (float) (Math.PI * 2);
            item.setDeltaMovement(-Math.sin(a) * f, 0.2, Math.cos(a) * f);
        } else {
            // The toss goes straight along the look here; Minecraft's adds a small random spread
            // to its direction and lift.
            item.setDeltaMovement(getLookAngle().scale(0.3).add(0.0, 0.1, 0.0));
        }
        return item;
    }

    /** On death the whole inventory falls out, unless the keepInventory rule holds. */
    @Override
    protected void dropEquipment() {
        if (level().getGameRules().getBoolean(net.minecraft.world.level.GameRules.RULE_KEEPINVENTORY)) return;
        // Curse of Vanishing items drop too in this stub, while Minecraft's player destroys them
        // before the inventory spills.
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack s = inventory.removeItemNoUpdate(i);
            if (!s.isEmpty()) drop(s, true, false);
        }
    }

    /** Called when this player picks up an item entity; the animation is the client's business. */
    public void take(Entity entity, int amount) {}

    // ---- menus ----
    private int containerCounter;

    public OptionalInt openMenu(@Nullable MenuProvider provider) { return openMenu(provider, buf -> {}); }

    /** Opens the provider's menu for this player: the menu is built and becomes the open container. */
    public OptionalInt openMenu(@Nullable MenuProvider provider, java.util.function.Consumer<net.minecraft.network.RegistryFriendlyByteBuf> extraData) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != null && containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        // In Minecraft the base player opens no menu and returns empty; only the server player
        // builds one, and it also sends the open-screen packet, which this stub does not.
        AbstractContainerMenu menu = provider.createMenu(containerCounter, inventory, this);
        if (menu == null) return OptionalInt.empty();
        this.containerMenu = menu;
        return OptionalInt.of(containerCounter);
    }

    public void closeContainer() {
        if (containerMenu != null && containerMenu != inventoryMenu) containerMenu.removed(this);
        this.containerMenu = inventoryMenu;
    }

    // ---- experience ----
    public void giveExperiencePoints(int amount) {
        PlayerXpEvent.XpChange ev = NeoForge.EVENT_BUS.post(new PlayerXpEvent.XpChange(this, amount));
        if (ev.isCanceled()) return;
        amount = ev.getAmount();
        // Minecraft's player first adds the amount to its score, which this stub skips.
        experienceProgress += (float) amount / getXpNeededForNextLevel();
        totalExperience = Math.max(0, totalExperience + amount);
        while (experienceProgress < 0.0F) {
            float f = experienceProgress * getXpNeededForNextLevel();
            if (experienceLevel > 0) {
                giveExperienceLevels(-1);
                experienceProgress = 1.0F + f / getXpNeededForNextLevel();
            } else {
                giveExperienceLevels(-1);
                experienceProgress = 0.0F;
            }
        }
        while (experienceProgress >= 1.0F) {
            experienceProgress = (experienceProgress - 1.0F) * getXpNeededForNextLevel();
            giveExperienceLevels(1);
            experienceProgress /= getXpNeededForNextLevel();
        }
    }

    public void giveExperienceLevels(int levels) {
        // No level-up sound here; Minecraft's plays one when a gain lands on a multiple of five
        // levels.
        experienceLevel += levels;
        if (experienceLevel < 0) {
            experienceLevel = 0;
            experienceProgress = 0.0F;
            totalExperience = 0;
        }
    }

    public int getXpNeededForNextLevel() {
        if (experienceLevel >= 30) return 112 + (experienceLevel - 30) * 9;
        return experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2;
    }

    // ---- food ----
    public boolean canEat(boolean ignoreHunger) {
        return abilities.invulnerable || ignoreHunger || foodData.needsFood();
    }

    public void causeFoodExhaustion(float exhaustion) {
        if (!abilities.invulnerable && !level().isClientSide) foodData.addExhaustion(exhaustion);
    }

    // ---- combat ----
    public float getAttackStrengthScale(float partial) {
        float delay = (float) (1.0 / getAttributeValue(Attributes.ATTACK_SPEED) * 20.0);
        return Math.max(0.0F, Math.min(1.0F, (attackStrengthTicker + partial) / delay));
    }

    public void resetAttackStrengthTicker() { this.attackStrengthTicker = 0; }

    public void attack(Entity target) {
        if (NeoForge.EVENT_BUS.post(new AttackEntityEvent(this, target)).isCanceled()) return;
        if (!target.isAttackable() || target.skipAttackInteraction(this)) return;
        // Only the charged base damage is dealt here; Minecraft's attack also adds enchantment
        // damage, critical hits, sweeping and knockback.
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        float scale = getAttackStrengthScale(0.5F);
        damage *= 0.2F + scale * scale * 0.8F;
        resetAttackStrengthTicker();
        if (damage > 0.0F && target.hurt(damageSources().playerAttack(this), damage)) {
            setLastHurtMob(target);
            // The held weapon strikes too (its hurtEnemy, then postHurtEnemy), on the server.
            ItemStack weapon = getMainHandItem();
            if (!level().isClientSide && !weapon.isEmpty() && target instanceof LivingEntity living
                    && weapon.getItem().hurtEnemy(weapon, living, this)) {
                weapon.getItem().postHurtEnemy(weapon, living, this);
            }
            causeFoodExhaustion(0.1F);
        }
    }

    public InteractionResult interactOn(Entity target, InteractionHand hand) {
        // A spectator gets nothing here; Minecraft's player first opens the target's menu if the
        // target is a menu provider.
        if (isSpectator()) return InteractionResult.PASS;
        // NeoForge's hook: EntityInteract first; a cancelled one answers with its result.
        var event = NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.EntityInteract(this, hand, target));
        if (event.isCanceled()) return event.getCancellationResult();
        InteractionResult result = target.interact(this, hand);
        if (result.consumesAction()) return result;
        // Then the held item's own use on a living target (a lead, a name tag, a bandage...).
        ItemStack stack = getItemInHand(hand);
        if (!stack.isEmpty() && target instanceof LivingEntity living) {
            InteractionResult used = stack.getItem().interactLivingEntity(stack, this, living, hand);
            if (used.consumesAction()) {
                if (stack.isEmpty() && !abilities.instabuild) setItemInHand(hand, ItemStack.EMPTY);
                return used;
            }
        }
        return InteractionResult.PASS;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // No difficulty scaling in this stub; Minecraft's player takes less damage from
        // difficulty-scaled sources on Peaceful and Easy and more on Hard.
        if (abilities.invulnerable && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        return super.hurt(source, amount);
    }

    @Override
    public boolean canBeSeenAsEnemy() { return !abilities.invulnerable && super.canBeSeenAsEnemy(); }

    @Override
    public boolean isControlledByLocalInstance() { return isLocalPlayer(); }

    @Override
    protected void tickDeath() {
        // Only counts here; in Minecraft the dying entity is removed on the server once the count
        // reaches twenty.
        deathTime++;
    }

    // ---- ticking ----
    @Override
    public void tick() {
        super.tick();
        attackStrengthTicker++;
        if (!level().isClientSide) foodData.tick();
        updatePlayerPose();
        if (abilities.flying && !abilities.mayfly && !isCreative() && !isSpectator()) {
            abilities.flying = false;
            onUpdateAbilities();
        }
    }

    /** The pose follows the forced pose, sleep and sneaking; a dead player keeps DYING. */
    protected void updatePlayerPose() {
        if (isDeadOrDying()) return;
        // Swimming, gliding, spin attacks and room to stand are not weighed here; Minecraft's
        // player takes those poses too and crouches or swims when standing would not fit.
        Pose want = forcedPose != null ? forcedPose
                : isSleeping() ? Pose.SLEEPING
                : isShiftKeyDown() && !abilities.flying ? Pose.CROUCHING : Pose.STANDING;
        if (getPose() != want) setPose(want);
    }

    @Override
    public void aiStep() {
        inventory.tick();
        super.aiStep();
        if (getHealth() > 0.0F && !isSpectator()) {
            AABB box = getBoundingBox().inflate(1.0, 0.5, 1.0);
            for (Entity touched : level().getEntities(this, box, e -> !e.isRemoved())) {
                touched.playerTouch(this);
            }
        }
    }

    @Override
    public boolean isPushable() { return !abilities.flying && super.isPushable(); }

    // ---- saving ----
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Food, score and the ender chest are not written here; Minecraft's player saves them as
        // well.
        super.addAdditionalSaveData(tag);
        tag.put("Inventory", inventory.save(new net.minecraft.nbt.ListTag()));
        tag.putInt("SelectedItemSlot", inventory.selected);
        tag.putFloat("XpP", experienceProgress);
        tag.putInt("XpLevel", experienceLevel);
        tag.putInt("XpTotal", totalExperience);
        CompoundTag ab = new CompoundTag();
        abilities.addSaveData(ab);
        tag.put("abilities", ab);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("Inventory", Tag.TAG_LIST)) inventory.load(tag.getList("Inventory", Tag.TAG_COMPOUND));
        inventory.selected = tag.getInt("SelectedItemSlot");
        experienceProgress = tag.getFloat("XpP");
        experienceLevel = tag.getInt("XpLevel");
        totalExperience = tag.getInt("XpTotal");
        if (tag.contains("abilities", Tag.TAG_COMPOUND)) abilities.loadSaveData(tag.getCompound("abilities"));
    }
}
