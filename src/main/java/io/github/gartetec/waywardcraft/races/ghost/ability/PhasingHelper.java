package io.github.gartetec.waywardcraft.races.ghost.ability;

import io.github.gartetec.supernaturalcore.ability.api.AbilityAPI;
import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbility;
import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbilityInstance;
import io.github.gartetec.waywardcraft.races.ghost.GhostUtil;
import io.github.gartetec.waywardcraft.registry.WaywardAbilities;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * Shared check for "this player is phasing right now", so the definition lives in one place.
 */
public final class PhasingHelper {

    private PhasingHelper() {}

    /** True when the entity is a player outside the Free Realm with Phasing switched on. */
    public static boolean isPhasing(Entity entity) {
        // Non-players never count as phasing, even when they hold the ability toggled on.
        if (entity instanceof Player player) {
            // Checked before the lookup, so an instance still toggled in the Free Realm already
            // reads as not phasing, before onTick switches it off.
            if (GhostUtil.isInFreeRealm(player)) return false;
            return AbilityAPI.getAbilitiesFrom(player)
                    .getAbility(WaywardAbilities.PHASING.get())
                    .map(SupernaturalAbilityInstance::isToggled)
                    .orElse(false);
        }
        return false;
    }
}
