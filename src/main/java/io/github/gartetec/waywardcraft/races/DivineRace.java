package io.github.gartetec.waywardcraft.races;

import io.github.gartetec.supernaturalcore.ability.api.SupernaturalAbility;
import io.github.gartetec.supernaturalcore.attribute.SupernaturalAttributes;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRace;
import io.github.gartetec.supernaturalcore.race.api.SupernaturalRaceInstance;
import io.github.gartetec.waywardcraft.possession.BodylessHelper;
import io.github.gartetec.waywardcraft.registry.WaywardAbilities;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * The divine and infernal species (angel tiers, god, darkness, death, the hell demons, the special
 * child): a grace pool with its regeneration and reparation, and a flag for the demonic ones.
 */
public class DivineRace extends SupernaturalRace {
    private final String id;
    private final boolean demonic;

    public DivineRace(String id, double maxGrace, double graceRegeneration, double graceReparation,
            Difficulty difficulty, boolean demonic) {
        super(difficulty);
        this.id = id;
        this.demonic = demonic;
        add(SupernaturalAttributes.MAX_GRACE, "_max_grace", maxGrace);
        add(SupernaturalAttributes.GRACE_REGENERATION, "_grace_regeneration", graceRegeneration);
        add(SupernaturalAttributes.GRACE_REPARATION, "_grace_reparation", graceReparation);
    }

    private void add(Holder<Attribute> attribute, String suffix, double amount) {
        if (amount == 0) return;
        addAttributeModifier(attribute, ResourceLocation.fromNamespaceAndPath("waywardcraft", id + suffix),
                amount, AttributeModifier.Operation.ADD_VALUE);
    }

    public String getId() {
        return id;
    }

    /** True for the hell demons (knight, prince, white eyes). */
    public boolean isDemonic() {
        return demonic;
    }

    /** Bodyless races (the lower angels and the hell demons) need a body: they possess one. */
    @Override
    public List<SupernaturalAbility> getIntrinsicAbilities(SupernaturalRaceInstance instance, LivingEntity living) {
        return BodylessHelper.isBodylessRace(this) ? List.of(WaywardAbilities.POSSESSION.get()) : List.of();
    }

    @Override
    public boolean canTick(SupernaturalRaceInstance instance, LivingEntity livingEntity) {
        return false;
    }

    @Override
    public void onRaceSet(SupernaturalRaceInstance instance, LivingEntity living) {
        RaceUtil.enforceSmiteRestriction(living);
        RaceUtil.enforceSpeciesSkills(living);
        // Bodyless races (the lower angels and every demon) start out formless, as DemonRace does.
        if (!living.level().isClientSide() && living instanceof ServerPlayer player
                && BodylessHelper.isBodylessRace(this)) {
            BodylessHelper.enterBodyless(player);
        }
    }
}
