/*
 * Maps a head or skull item to the LimbSource it would supply to remains, or to null for any other
 * item.
 */
package io.github.gartetec.waywardcraft.races.ghost;

import io.github.gartetec.waywardcraft.combat.LimbSource;

import java.util.Optional;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ResolvableProfile;

import org.jetbrains.annotations.Nullable;

public final class RemainsBodyInteraction {
    private RemainsBodyInteraction() {}

    /**
     * Player heads keep their profile and take its name, or an empty name when the stack has no
     * profile. Zombie, skeleton, wither skeleton and piglin heads map to that entity type, with
     * its translated description as the name. The -1 and false arguments are the same in every
     * branch.
     */
    @Nullable
    public static LimbSource fromHead(ItemStack stack) {
        if (stack.is(Items.PLAYER_HEAD)) {
            ResolvableProfile profile = stack.get(DataComponents.PROFILE);
            if (profile == null) {
                return new LimbSource(key(EntityType.PLAYER), Optional.empty(), -1, false, Optional.empty(), "");
            }
            return new LimbSource(key(EntityType.PLAYER), Optional.of(profile), -1, false, Optional.empty(), profile.name().orElse(""));
        }
        EntityType<?> type = stack.is(Items.ZOMBIE_HEAD) ? EntityType.ZOMBIE
                : stack.is(Items.SKELETON_SKULL) ? EntityType.SKELETON
                : stack.is(Items.WITHER_SKELETON_SKULL) ? EntityType.WITHER_SKELETON
                : stack.is(Items.PIGLIN_HEAD) ? EntityType.PIGLIN
                : null;

        if (type == null) {
            return null;
        }
        return new LimbSource(key(type), Optional.empty(), -1, false, Optional.empty(), type.getDescription().getString());
    }

    /**
     * Registry id of the type, used as the LimbSource's type key.
     */
    private static ResourceLocation key(EntityType<?> type) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(type);
    }
}
