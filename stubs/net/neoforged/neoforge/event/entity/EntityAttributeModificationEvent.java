// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent: only what WaywardCraft uses.
package net.neoforged.neoforge.event.entity;

import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Mod-bus event: mods add attributes to existing entity types' builders, held in the poster's map. */
public class EntityAttributeModificationEvent extends Event implements IModBusEvent {
    private final Map<EntityType<? extends LivingEntity>, AttributeSupplier.Builder> entityAttributes;

    public EntityAttributeModificationEvent(Map<EntityType<? extends LivingEntity>, AttributeSupplier.Builder> entityAttributes) {
        this.entityAttributes = entityAttributes;
    }

    public void add(EntityType<? extends LivingEntity> entityType, Holder<Attribute> attribute, double value) {
        AttributeSupplier.Builder builder = entityAttributes.get(entityType);
        // A type with no builder in the map throws here, whereas NeoForge makes a new empty
        // builder for it and adds to that.
        if (builder == null) throw new IllegalArgumentException("No attribute builder for " + entityType);
        builder.add(attribute, value);
    }

    public void add(EntityType<? extends LivingEntity> entityType, Holder<Attribute> attribute) {
        add(entityType, attribute, attribute.value().getDefaultValue());
    }
}
