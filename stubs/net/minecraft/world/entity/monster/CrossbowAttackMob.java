// Stand-in for Minecraft's net.minecraft.world.entity.monster.CrossbowAttackMob: only what WaywardCraft uses.
package net.minecraft.world.entity.monster;

import org.jetbrains.annotations.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public interface CrossbowAttackMob extends RangedAttackMob {
    void setChargingCrossbow(boolean charging);

    @Nullable
    LivingEntity getTarget();

    void onCrossbowAttackPerformed();

    /** Plain crossbow shot: an arrow from the crossbow hand, aimed at the current target. */
    default void performCrossbowAttack(LivingEntity user, float velocity) {
        ItemStack weapon = user.getItemInHand(ProjectileUtil.getWeaponHoldingHand(user, item -> item instanceof CrossbowItem));
        LivingEntity target = getTarget();
        // Minecraft fires the crossbow's loaded projectiles through CrossbowItem; this stub always
        // shoots one new arrow, with no multishot or firework.
        if (weapon.getItem() instanceof CrossbowItem && target != null) {
            AbstractArrow arrow = ProjectileUtil.getMobArrow(user, new ItemStack(Items.ARROW), velocity, weapon);
            double dx = target.getX() - user.getX();
            double dy = target.getY(0.3333333333333333) - arrow.getY();
            double dz = target.getZ() - user.getZ();
            double dist = Math.sqrt(dx * dx + dz * dz);
            arrow.shoot(dx, dy + dist * 0.2, dz, velocity, 14 - user.level().getDifficulty().getId() * 4);
            user.level().addFreshEntity(arrow);
        }
        onCrossbowAttackPerformed();
    }
}
