// Stand-in for the supernaturalcore mod's io.github.gartetec.supernaturalcore.attribute.SupernaturalAttributes: a small working replacement written from WaywardCraft's calls.
package io.github.gartetec.supernaturalcore.attribute;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The core's attributes. Rates are per second. Every living entity type gets them through
 * EntityAttributeModificationEvent; for an entity without the attribute, {@link #value} falls back
 * to the default.
 */
public final class SupernaturalAttributes {
    private SupernaturalAttributes() {}

    private static final DeferredRegister<Attribute> ATTRIBUTES =
            DeferredRegister.create(Registries.ATTRIBUTE, "supernaturalcore");

    public static final double DEFAULT_MAX_ENERGY = 100.0;
    public static final double DEFAULT_MAX_GRACE = 0.0;
    public static final double DEFAULT_MAX_SOUL = 100.0;
    public static final double DEFAULT_SOUL_REGENERATION = 0.5;

    public static final Holder<Attribute> MAX_ENERGY = ATTRIBUTES.register("max_energy",
            () -> new RangedAttribute("attribute.name.supernaturalcore.max_energy", DEFAULT_MAX_ENERGY, 0.0, 100000.0).setSyncable(true));
    public static final Holder<Attribute> MAX_GRACE = ATTRIBUTES.register("max_grace",
            () -> new RangedAttribute("attribute.name.supernaturalcore.max_grace", DEFAULT_MAX_GRACE, 0.0, 100000.0).setSyncable(true));
    public static final Holder<Attribute> GRACE_REGENERATION = ATTRIBUTES.register("grace_regeneration",
            () -> new RangedAttribute("attribute.name.supernaturalcore.grace_regeneration", 0.0, -100000.0, 100000.0).setSyncable(true));
    public static final Holder<Attribute> GRACE_REPARATION = ATTRIBUTES.register("grace_reparation",
            () -> new RangedAttribute("attribute.name.supernaturalcore.grace_reparation", 0.0, -100000.0, 100000.0).setSyncable(true));
    public static final Holder<Attribute> GRACE_DISABLED = ATTRIBUTES.register("grace_disabled",
            () -> new RangedAttribute("attribute.name.supernaturalcore.grace_disabled", 0.0, 0.0, 1000.0).setSyncable(true));
    public static final Holder<Attribute> MAX_SOUL = ATTRIBUTES.register("max_soul",
            () -> new RangedAttribute("attribute.name.supernaturalcore.max_soul", DEFAULT_MAX_SOUL, -100000.0, 100000.0).setSyncable(true));
    public static final Holder<Attribute> DAMAGED_SOUL = ATTRIBUTES.register("damaged_soul",
            () -> new RangedAttribute("attribute.name.supernaturalcore.damaged_soul", 0.0, -100000.0, 100000.0).setSyncable(true));
    public static final Holder<Attribute> SOUL_REGENERATION = ATTRIBUTES.register("soul_regeneration",
            () -> new RangedAttribute("attribute.name.supernaturalcore.soul_regeneration", DEFAULT_SOUL_REGENERATION, -100000.0, 100000.0).setSyncable(true));
    public static final Holder<Attribute> ANGELIC_DAMAGE_MODIFIER = ATTRIBUTES.register("angelic_damage_modifier",
            () -> new RangedAttribute("attribute.name.supernaturalcore.angelic_damage_modifier", 1.0, 0.0, 1000.0).setSyncable(true));

    public static void register(IEventBus modBus) {
        ATTRIBUTES.register(modBus);
        modBus.addListener(EntityAttributeModificationEvent.class, SupernaturalAttributes::onModify);
    }

    /** Every living entity type gets the core's attributes (types without attributes are skipped). */
    @SuppressWarnings("unchecked")
    private static void onModify(EntityAttributeModificationEvent event) {
        List<Holder<Attribute>> all = List.of(MAX_ENERGY, MAX_GRACE, GRACE_REGENERATION, GRACE_REPARATION,
                GRACE_DISABLED, MAX_SOUL, DAMAGED_SOUL, SOUL_REGENERATION, ANGELIC_DAMAGE_MODIFIER);
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            for (Holder<Attribute> a : all) {
                try {
                    event.add((EntityType<? extends LivingEntity>) type, a);
                } catch (IllegalArgumentException | ClassCastException notLiving) {
                    break;
                }
            }
        }
        for (Holder<Attribute> a : all) event.add(EntityType.PLAYER, a);
    }

    /** The attribute's value on the entity, or its default value when the entity lacks it. */
    public static double value(LivingEntity entity, Holder<Attribute> attribute, double fallback) {
        AttributeInstance inst = entity.getAttribute(attribute);
        return inst != null ? inst.getValue() : fallback;
    }
}
