package io.github.gartetec.waywardcraft.races.demon;

import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbility;
import io.github.gartetec.supernaturalcore.attribute.SupernaturalAttributes;
import io.github.gartetec.supernaturalcore.damage.SupernaturalDamageTypes;
import io.github.gartetec.supernaturalcore.network.Changeable;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRace;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRaceInstance;
import io.github.gartetec.waywardcraft.possession.BodylessHelper;
import io.github.gartetec.waywardcraft.races.RaceStats;
import io.github.gartetec.waywardcraft.races.RaceUtil;
import io.github.gartetec.waywardcraft.registry.WaywardAbilities;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * One demon species. All share the demon behavior — possession, demon deals,
 * holy/angelic-key damage vulnerability, and a lower max soul — parameterized
 * by id + stat tier from {@link RaceStats}. {@code canTick} is dormant.
 */
public class DemonRace extends SupernaturalRace {

    private final String id;

    /**
     * The plain "demon" id at tier 1 gets possession but no demon deals.
     */
    public DemonRace() {
        this("demon", 1);
    }

    public DemonRace(String id, int tier) {
        super(Difficulty.HARD);
        this.id = id;
        // Stats are applied first, and then the soul modifier is added on top.
        RaceStats.apply(this, id, RaceStats.demon(tier));
        // Demons carry a smaller soul pool than humans.
        addAttributeModifier(SupernaturalAttributes.MAX_SOUL,
                ResourceLocation.fromNamespaceAndPath("waywardcraft", id + "_max_soul"),
                -75.0, AttributeModifier.Operation.ADD_VALUE);
    }

    @Override
    public boolean canTick(SupernaturalRaceInstance instance, LivingEntity livingEntity) {
        return false;
    }

    @Override
    public List<SupernaturalAbility> getIntrinsicAbilities(SupernaturalRaceInstance instance, LivingEntity living) {
        // Every demon can possess; all but the plain "demon" can also make deals.
        if (!"demon".equals(id)) {
            return List.of(WaywardAbilities.POSSESSION.get(),
                    WaywardAbilities.DEMON_DEAL.get());
        }
        return List.of(WaywardAbilities.POSSESSION.get());
    }

    @Override
    public void onRaceSet(SupernaturalRaceInstance instance, LivingEntity living) {
        // These restrictions run on both sides before the server-only bodyless switch.
        RaceUtil.enforceSmiteRestriction(living);
        RaceUtil.enforceSpeciesSkills(living);

        // Demon players start out bodyless.
        if (!living.level().isClientSide() && living instanceof ServerPlayer player) {
            // This is skipped on the client and for entities that aren't players.
            BodylessHelper.enterBodyless(player);
        }
    }

    /** Demons are weak to holy damage: double from {@code holy}, triple from {@code angelic_key}. */
    @Override
    public boolean onHurt(SupernaturalRaceInstance instance, LivingEntity owner,
            DamageSource damageSource, Changeable<Float> damageAmount) {
        Float dmg = damageAmount.get();
        // A null amount leaves nothing to scale, so the hit passes through unchanged.
        if (dmg == null) {
            return true;
        }
        // HOLY is checked first, so a source carrying both types is doubled, not tripled. For
        // example, 4 holy becomes 8, and 4 angelic_key becomes 12.
        if (damageSource.is(SupernaturalDamageTypes.HOLY)) {
            damageAmount.set(dmg * 2.0F);
        } else if (damageSource.is(SupernaturalDamageTypes.ANGELIC_KEY)) {
            damageAmount.set(dmg * 3.0F);
        }
        return true;
    }
}
