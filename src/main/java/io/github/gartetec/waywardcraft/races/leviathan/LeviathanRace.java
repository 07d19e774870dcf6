/*
 * Gives the extreme-difficulty leviathan species flat health and attack bonuses, a slow
 * server-side regeneration tick, and damage reduction. The constructor registers the attribute
 * modifiers, onTick heals, and onHurt rescales incoming damage through the Changeable amount. It
 * shares its on-set restrictions with HumanRace.
 */
package io.github.gartetec.waywardcraft.races.leviathan;

import io.github.gartetec.supernaturalcore.damage.SupernaturalDamageTypes;
import io.github.gartetec.supernaturalcore.network.Changeable;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRace;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRaceInstance;
import io.github.gartetec.waywardcraft.races.RaceUtil;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Leviathan species: extra health and attack, slow regeneration, and heavy damage reduction. */
public class LeviathanRace extends SupernaturalRace {

    public LeviathanRace() {
        super(Difficulty.EXTREME);
        // ADD_VALUE adds a flat 40 to base max health. A player with the vanilla base of 20 ends
        // up at 60, which is 30 hearts.
        addAttributeModifier(Attributes.MAX_HEALTH,
                ResourceLocation.fromNamespaceAndPath("waywardcraft", "leviathan_health"),
                40.0, AttributeModifier.Operation.ADD_VALUE);
        // This is also a flat addition: +6 on top of whatever attack damage the entity already
        // has.
        addAttributeModifier(Attributes.ATTACK_DAMAGE,
                ResourceLocation.fromNamespaceAndPath("waywardcraft", "leviathan_attack"),
                6.0, AttributeModifier.Operation.ADD_VALUE);
    }

    @Override
    public boolean canTick(SupernaturalRaceInstance instance, LivingEntity entity) {
        // This returns true where HumanRace returns false, and the regeneration in onTick depends
        // on it.
        return true;
    }

    @Override
    public void onTick(SupernaturalRaceInstance instance, LivingEntity entity) {
        // Only the server heals. Once a second it adds 0.5 health (a quarter heart) until the
        // entity reaches max health.
        if (entity.level().isClientSide()) return;
        // Slow regen.
        if (entity.tickCount % 20 == 0 && entity.getHealth() < entity.getMaxHealth()) entity.heal(0.5F);
    }

    @Override
    public void onRaceSet(SupernaturalRaceInstance instance, LivingEntity living) {
        RaceUtil.enforceSmiteRestriction(living);
        RaceUtil.enforceSpeciesSkills(living);
    }

    @Override
    public boolean onHurt(SupernaturalRaceInstance instance, LivingEntity owner,
                          DamageSource source, Changeable<Float> amount) {
        // Leviathan-tagged damage passes through untouched; everything else is cut to a quarter.
        if (source.is(SupernaturalDamageTypes.TAG_LEVIATHAN)) return true;
        // Worked example: an untagged 20-point hit becomes 20 × 0.25 = 5. A null amount is left
        // unchanged instead of being scaled.
        Float v = amount.get();
        if (v != null) amount.set(v * 0.25F);
        return true;
    }
}
