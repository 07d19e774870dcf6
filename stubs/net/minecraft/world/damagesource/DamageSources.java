// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSources: only what WaywardCraft uses.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Makes damage sources from the damage type registry. The vanilla types are put in on first use; a
 * key that no data declares is registered with its path as message id, so every source has a type.
 */
public class DamageSources {
    private final Registry<DamageType> damageTypes;

    public DamageSources(RegistryAccess registries) {
        this.damageTypes = registries.registryOrThrow(Registries.DAMAGE_TYPE);
        synchronized (damageTypes) {
            if (!damageTypes.containsKey(DamageTypes.GENERIC)) DamageTypes.bootstrap(damageTypes);
        }
    }

    /**
     * A key not yet in the registry is registered here, with its path as message id and 0.1
     * exhaustion; the game's lookup throws for a key it does not know.
     */
    private Holder<DamageType> type(ResourceKey<DamageType> key) {
        synchronized (damageTypes) {
            return damageTypes.getHolder(key).<Holder<DamageType>>map(h -> h)
                    .orElseGet(() -> Registry.registerForHolder(damageTypes, key, new DamageType(key.location().getPath(), 0.1F)));
        }
    }

    public DamageSource source(ResourceKey<DamageType> key) {
        return new DamageSource(type(key));
    }

    public DamageSource source(ResourceKey<DamageType> key, @Nullable Entity entity) {
        return new DamageSource(type(key), entity);
    }

    public DamageSource source(ResourceKey<DamageType> key, @Nullable Entity direct, @Nullable Entity causing) {
        return new DamageSource(type(key), direct, causing);
    }

    /**
     * Each call builds a new source, while the game hands out one shared instance for these fixed
     * types.
     */
    public DamageSource onFire() {
        return source(DamageTypes.ON_FIRE);
    }

    public DamageSource drown() {
        return source(DamageTypes.DROWN);
    }

    public DamageSource flyIntoWall() {
        return source(DamageTypes.FLY_INTO_WALL);
    }

    public DamageSource fellOutOfWorld() {
        return source(DamageTypes.FELL_OUT_OF_WORLD);
    }

    public DamageSource generic() {
        return source(DamageTypes.GENERIC);
    }

    public DamageSource genericKill() {
        return source(DamageTypes.GENERIC_KILL);
    }

    public DamageSource magic() {
        return source(DamageTypes.MAGIC);
    }

    public DamageSource freeze() {
        return source(DamageTypes.FREEZE);
    }

    public DamageSource mobAttack(LivingEntity mob) {
        return source(DamageTypes.MOB_ATTACK, mob);
    }

    public DamageSource playerAttack(Player player) {
        return source(DamageTypes.PLAYER_ATTACK, player);
    }

    public DamageSource indirectMagic(Entity direct, @Nullable Entity causing) {
        return source(DamageTypes.INDIRECT_MAGIC, direct, causing);
    }
}
