// Stand-in for Minecraft's net.minecraft.world.item.alchemy.Potion: only what WaywardCraft uses.
package net.minecraft.world.item.alchemy;

import java.util.List;

import net.minecraft.world.effect.MobEffectInstance;

import org.jetbrains.annotations.Nullable;

public class Potion {
    @Nullable private final String name;
    private final List<MobEffectInstance> effects;

    public Potion(MobEffectInstance... effects) {
        this(null, effects);
    }

    public Potion(@Nullable String name, MobEffectInstance... effects) {
        this.name = name;
        this.effects = List.of(effects);
    }

    @Nullable
    public String getName() {
        return name;
    }

    public List<MobEffectInstance> getEffects() {
        return effects;
    }
}
