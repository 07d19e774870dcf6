package io.github.gartetec.waywardcraft.item;

import io.github.gartetec.supernaturalcore.artifact.api.SupernaturalArtifact;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;

/**
 * An angel's blade, the weapon of the {@code angel_blade} artifact. What it cuts, it cuts with
 * angel-blade damage, which some creatures cannot survive.
 */
public class AngelBladeItem extends SwordItem {
    public static final ResourceKey<DamageType> ANGEL_BLADE_DAMAGE = ResourceKey.create(
            Registries.DAMAGE_TYPE, ResourceLocation.fromNamespaceAndPath("waywardcraft", "angel_blade"));

    private final Supplier<SupernaturalArtifact> artifact;

    public AngelBladeItem(Tier tier, int attackDamageModifier, float attackSpeedModifier,
            Supplier<SupernaturalArtifact> artifact, Properties properties) {
        super(tier, properties.attributes(SwordItem.createAttributes(tier, attackDamageModifier, attackSpeedModifier)));
        this.artifact = artifact;
    }

    /** The artifact this blade is, resolved on first use. */
    public SupernaturalArtifact getArtifact() {
        return artifact.get();
    }

    /** The hit lands as angel-blade damage, as strong as the wielder's attack. */
    @Override
    public boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        float damage = (float) attacker.getAttributeValue(Attributes.ATTACK_DAMAGE);
        boolean hit = target.hurt(target.damageSources().source(ANGEL_BLADE_DAMAGE, attacker), damage);
        if (hit) stack.hurtAndBreak(1, attacker, EquipmentSlot.MAINHAND);
        return hit;
    }
}
