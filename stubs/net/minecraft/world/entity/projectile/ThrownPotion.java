// Stand-in for Minecraft's net.minecraft.world.entity.projectile.ThrownPotion: only what WaywardCraft uses.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.PotionItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

public class ThrownPotion extends ThrowableItemProjectile {
    public ThrownPotion(EntityType<? extends ThrownPotion> type, Level level) {
        super(type, level);
    }

    public ThrownPotion(Level level, LivingEntity shooter) {
        super(EntityType.POTION, shooter, level);
    }

    @Override
    protected Item getDefaultItem() { return Items.SPLASH_POTION; }

    @Override
    protected double getDefaultGravity() { return 0.05; }

    @Override
    protected void onHit(HitResult result) {
        super.onHit(result);
        // Unlike Minecraft, water bottles and lingering potions also take this path: no fire
        // dousing, no lingering cloud, no splash particles or sound.
        if (!level().isClientSide) {
            // The burst: every living thing within 4 blocks gets the contents, less the farther it stands.
            Entity hit = result instanceof EntityHitResult er ? er.getEntity() : null;
            for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(4.0, 2.0, 4.0))) {
                double d = distanceToSqr(e);
                if (d >= 16.0) continue;
                PotionItem.applyContents(getItem(), getOwner(), e, e == hit ? 1.0 : 1.0 - Math.sqrt(d) / 4.0);
            }
            discard();
        }
    }
}
