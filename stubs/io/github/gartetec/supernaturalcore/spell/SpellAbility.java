// Stand-in for the supernaturalcore mod's io.github.gartetec.supernaturalcore.spell.SpellAbility: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.supernaturalcore.spell;

import java.util.List;
import java.util.function.Supplier;

import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbility;
import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbilityInstance;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/** An ability that casts a spell through SpellAPI.cast when pressed. */
public class SpellAbility extends SupernaturalAbility {
    private final Supplier<Spell> spell;

    public SpellAbility(Supplier<Spell> spell) {
        this.spell = spell;
    }

    public Spell getSpell() {
        return spell.get();
    }

    @Override
    public Component getName() {
        return getSpell().getName();
    }

    @Override
    public Component getDescription() {
        Spell s = getSpell();
        return s.getRegistryName() == null ? null
                : Component.translatable(s.getRegistryName().getNamespace() + ".spell." + s.getRegistryName().getPath() + ".description");
    }

    @Override
    public Category getCategory() {
        return Category.MAGIC;
    }

    /** Not while the spell is on cooldown for this entity (works on both sides). */
    @Override
    public boolean canActivateAbility(SupernaturalAbilityInstance instance, LivingEntity entity) {
        return SpellAPI.getSpellsFrom(entity).getCooldown(getSpell()) <= 0;
    }

    @Override
    public void onPressed(SupernaturalAbilityInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide()) return;
        Spell s = getSpell();
        if (s.alternateUse(entity)) return;
        // A mob aims harmful spells at its current target; helpful ones fall back to itself.
        LivingEntity target = entity instanceof Mob mob && s.getAlignment() != SpellAlignment.POSITIVE
                ? mob.getTarget() : null;
        SpellAPI.cast(entity, s, target, null, List.of());
    }

    @Override
    public boolean isCombatUsable(SupernaturalAbilityInstance instance, LivingEntity entity) {
        return getSpell().isCombatAllowed();
    }

    @Override
    public double getCombatRange(SupernaturalAbilityInstance instance, LivingEntity entity) {
        return getSpell().getRange();
    }

    @Override
    public CombatRole getCombatRole(SupernaturalAbilityInstance instance, LivingEntity entity) {
        return switch (getSpell().getCategory()) {
            case BINDING, CURSE, BANISHING, EXORCISM -> CombatRole.CONTROL;
            case HEALING, PROTECTION, WARDING -> CombatRole.BUFF;
            default -> CombatRole.ATTACK;
        };
    }
}
