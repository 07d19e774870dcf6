package io.github.gartetec.waywardcraft.item;

import io.github.gartetec.waywardcraft.registry.WaywardEntities;
import io.github.gartetec.waywardcraft.registry.WaywardItems;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;

/** A thrown angel blade: it strikes with angel-blade damage, then falls to be picked up. */
public class ThrownAngelBlade extends AbstractArrow {
    /** What a thrown blade hits for. */
    private static final float DAMAGE = 8.0F;

    public ThrownAngelBlade(EntityType<? extends ThrownAngelBlade> type, Level level) {
        super(type, level);
    }

    /** The blade {@code owner} throws: it carries the thrown stack, which is picked up again. */
    public ThrownAngelBlade(Level level, LivingEntity owner, ItemStack stack) {
        super(WaywardEntities.THROWN_ANGEL_BLADE.get(), owner, level, stack, null);
    }

    @Override
    protected ItemStack getDefaultPickupItem() {
        return new ItemStack(WaywardItems.ANGEL_BLADE.get());
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        Entity target = result.getEntity();
        Entity owner = getOwner();
        target.hurt(damageSources().source(AngelBladeItem.ANGEL_BLADE_DAMAGE, this, owner == null ? this : owner), DAMAGE);
        // The blade drops out of the air where it struck.
        setDeltaMovement(getDeltaMovement().multiply(-0.01, -0.1, -0.01));
    }
}
