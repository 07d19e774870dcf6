// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.DefaultAttributes: the attribute set of each entity type.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

/**
 * Holds the attribute set of each living entity type. The host fills it after the mod-bus
 * EntityAttributeCreationEvent / EntityAttributeModificationEvent, with {@link #put}.
 * Types nobody registered get the plain mob set (the player gets Player.createAttributes()).
 */
public class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();
    /** The vanilla living types here, each of which has a default attribute set. */
    private static final Set<EntityType<?>> VANILLA_LIVING = Set.of(EntityType.PLAYER, EntityType.ZOMBIE,
            EntityType.HUSK, EntityType.DROWNED, EntityType.ZOMBIE_VILLAGER, EntityType.IRON_GOLEM, EntityType.VILLAGER,
            EntityType.ZOMBIFIED_PIGLIN, EntityType.SKELETON, EntityType.STRAY, EntityType.WITHER_SKELETON, EntityType.BOGGED,
            EntityType.PIGLIN, EntityType.PIGLIN_BRUTE, EntityType.WOLF, EntityType.BLAZE, EntityType.FOX, EntityType.CHICKEN,
            EntityType.SPIDER, EntityType.HORSE);

    public static synchronized AttributeSupplier getSupplier(EntityType<? extends LivingEntity> type) {
        AttributeSupplier s = SUPPLIERS.get(type);
        if (s == null) {
            s = type == EntityType.PLAYER ? Player.createAttributes().build()
                    : Mob.createMobAttributes().add(Attributes.ATTACK_DAMAGE).build();
            SUPPLIERS.put(type, s);
        }
        return s;
    }

    /** Whether the type has an attribute set: a vanilla living type, or one given a set. */
    public static synchronized boolean hasSupplier(EntityType<?> type) {
        return VANILLA_LIVING.contains(type) || SUPPLIERS.containsKey(type);
    }

    /** Sets the attribute set of a type, as the host does with what the attribute events gave. */
    public static synchronized void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
        SUPPLIERS.put(type, supplier);
    }
}
