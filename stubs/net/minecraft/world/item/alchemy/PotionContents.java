// Stand-in for Minecraft's net.minecraft.world.item.alchemy.PotionContents: only what the stand-in potions use.
package net.minecraft.world.item.alchemy;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffectInstance;

/** The potion a bottle holds; its effects are what drinking or a splash gives. */
public record PotionContents(Optional<Holder<Potion>> potion) {
    public static final PotionContents EMPTY = new PotionContents(Optional.empty());

    public PotionContents(Holder<Potion> potion) {
        this(Optional.of(potion));
    }

    public Iterable<MobEffectInstance> getAllEffects() {
        return potion.map(p -> p.value().getEffects()).orElse(java.util.List.of());
    }
}
