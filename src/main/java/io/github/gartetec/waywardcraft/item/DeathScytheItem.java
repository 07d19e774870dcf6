package io.github.gartetec.waywardcraft.item;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;

public class DeathScytheItem extends SwordItem {
    public static final ResourceKey<DamageType> DAMAGE = ResourceKey.create(
        Registries.DAMAGE_TYPE,
        ResourceLocation.fromNamespaceAndPath("waywardcraft", "death_scythe")
    );

    /**
     * One scythe per stack. Damage adds 25 to the tier bonus, and attack speed is lowered by 2.8.
     */
    public DeathScytheItem(Tier tier, Item.Properties properties) {
        super(
            tier,
            properties.attributes(SwordItem.createAttributes(tier, 25, -2.8F)).stacksTo(1)
        );
    }

    @Override
    public boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        // Extra hit of the scythe's own damage type, with knockback away from the attacker.
        target.invulnerableTime = 0;
        boolean hit = target.hurt(target.damageSources().source(DAMAGE, attacker), 30F);
        // Knockback is applied only when the extra hit lands. The vector points from target to
        // attacker, which pushes the target away from the attacker.
        if (hit) target.knockback(0.8, attacker.getX() - target.getX(), attacker.getZ() - target.getZ());
        // The main hit already landed, so the scythe is always treated as used.
        return true;
    }
}
