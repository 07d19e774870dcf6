package io.github.gartetec.waywardcraft.item;

import io.github.gartetec.supernaturalcore.artifact.api.SupernaturalArtifact;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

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

    /**
     * The hit lands as angel-blade damage, as strong as the wielder's attack. A player's own swing
     * has already landed so (PlayerAngelBladeMixin), and the sword's postHurtEnemy wears the blade.
     */
    @Override
    public boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        if (attacker instanceof Player) return true;
        float damage = (float) attacker.getAttributeValue(Attributes.ATTACK_DAMAGE);
        boolean hit = target.hurt(target.damageSources().source(ANGEL_BLADE_DAMAGE, attacker), damage);
        if (hit) stack.hurtAndBreak(1, attacker, EquipmentSlot.MAINHAND);
        return hit;
    }

    /** Used, the blade is drawn back to be thrown, as a trident is. */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(player.getItemInHand(hand));
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.SPEAR;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return 72000;
    }

    /** Let go after half a second drawn, the blade flies as a {@link ThrownAngelBlade}; a creative player keeps it. */
    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        if (!(entity instanceof Player player) || level.isClientSide || getUseDuration(stack, entity) - timeLeft < 10) return;
        ThrownAngelBlade blade = new ThrownAngelBlade(level, player, stack);
        blade.shootFromRotation(player, player.getXRot(), player.getYRot(), 0.0F, 2.5F, 1.0F);
        if (player.getAbilities().instabuild) blade.pickup = AbstractArrow.Pickup.CREATIVE_ONLY;
        level.addFreshEntity(blade);
        stack.consume(1, player);
    }
}
