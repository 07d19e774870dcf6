// Stand-in for Minecraft's net.minecraft.world.entity.projectile.AbstractArrow: only what WaywardCraft uses.
package net.minecraft.world.entity.projectile;

import org.jetbrains.annotations.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractArrow extends Projectile {
    protected boolean inGround;
    protected int inGroundTime;
    public Pickup pickup = Pickup.DISALLOWED;
    private double baseDamage = 2.0;
    private ItemStack pickupItemStack = getDefaultPickupItem();
    @Nullable private ItemStack firedFromWeapon;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, double x, double y, double z, Level level,
                            ItemStack pickup, @Nullable ItemStack weapon) {
        this(type, level);
        this.pickupItemStack = pickup.copy();
        this.firedFromWeapon = weapon == null ? null : weapon.copy();
        setPos(x, y, z);
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity owner, Level level,
                            ItemStack pickup, @Nullable ItemStack weapon) {
        this(type, owner.getX(), owner.getEyeY() - 0.1, owner.getZ(), level, pickup, weapon);
        setOwner(owner);
        if (owner instanceof Player) this.pickup = Pickup.ALLOWED;
    }

    protected abstract ItemStack getDefaultPickupItem();

    public ItemStack getPickupItemStackOrigin() { return pickupItemStack; }

    /** A landed arrow touched by a player is picked up, as its pickup rule allows. */
    @Override
    public void playerTouch(Player player) {
        // Unlike Minecraft, there is no shake-time check here, so an arrow can be picked up on the
        // very tick it lands.
        if (level().isClientSide || !inGround && !noPhysics) return;
        boolean taken = switch (pickup) {
            case ALLOWED -> player.getInventory().add(pickupItemStack.copy());
            case CREATIVE_ONLY -> player.getAbilities().instabuild;
            case DISALLOWED -> false;
        };
        if (taken) {
            player.take(this, 1);
            discard();
        }
    }

    public void setBaseDamage(double d) { this.baseDamage = d; }

    public void setBaseDamageFromMob(float velocity) {
        setBaseDamage(velocity * 2.0F + level().getDifficulty().getId() * 0.11 + random.nextGaussian() * 0.57425 / 2.0);
    }

    @Override
    public void tick() {
        super.tick();
        if (inGround) {
            inGroundTime++;
            if (!level().isClientSide && inGroundTime >= 1200) discard();
            return;
        }
        if (!noPhysics && impactOnMove() && (isRemoved() || inGround)) return;
        Vec3 m = getDeltaMovement();
        setPos(getX() + m.x, getY() + m.y, getZ() + m.z);
        double h = m.horizontalDistance();
        setYRot((float) (Mth.atan2(m.x, m.z) * 180.0F / (float) Math.PI));
        setXRot((float) (Mth.atan2(m.y, h) * 180.0F / (float) Math.PI));
        Vec3 next = m.scale(0.99);
        // Drag here is always 0.99, while Minecraft slows arrows in water with 0.6.
        if (!isNoGravity() && !noPhysics) next = next.add(0.0, -0.05, 0.0);
        setDeltaMovement(next);
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        Entity target = result.getEntity();
        double speed = getDeltaMovement().length();
        // No critical-arrow bonus is added here. Fire, knockback and piercing are not applied
        // either, as they are in Minecraft.
        int damage = Mth.ceil(Mth.clamp(speed * baseDamage, 0.0, Integer.MAX_VALUE));
        Entity owner = getOwner();
        DamageSource source = damageSources().source(DamageTypes.ARROW, this, owner == null ? this : owner);
        if (target.hurt(source, damage)) {
            if (owner instanceof LivingEntity le) le.setLastHurtMob(target);
            discard();
        } else {
            setDeltaMovement(getDeltaMovement().scale(-0.1));
            setYRot(getYRot() + 180.0F);
            this.yRotO += 180.0F;
        }
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        Vec3 at = result.getLocation();
        setPos(at.x, at.y, at.z);
        setDeltaMovement(Vec3.ZERO);
        this.inGround = true;
        this.inGroundTime = 0;
    }

    /**
     * Registers nothing, so the crit, piercing and no-physics flags are not synced to clients,
     * unlike Minecraft.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putShort("life", (short) inGroundTime);
        tag.putBoolean("inGround", inGround);
        tag.putByte("pickup", (byte) pickup.ordinal());
        tag.putDouble("damage", baseDamage);
        // The firing weapon is not saved, unlike Minecraft, so it is lost on reload.
        tag.put("item", pickupItemStack.save(registryAccess()));
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        inGroundTime = tag.getShort("life");
        inGround = tag.getBoolean("inGround");
        pickup = Pickup.values()[Math.floorMod(tag.getByte("pickup"), Pickup.values().length)];
        if (tag.contains("damage")) baseDamage = tag.getDouble("damage");
        if (tag.contains("item")) pickupItemStack = ItemStack.parseOptional(registryAccess(), tag.getCompound("item"));
    }

    public enum Pickup {
        DISALLOWED,
        ALLOWED,
        CREATIVE_ONLY
    }
}
