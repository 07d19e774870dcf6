// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeMap: only what WaywardCraft uses.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;

public class AttributeMap {
    private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();
    private final AttributeSupplier supplier;

    public AttributeMap(AttributeSupplier supplier) {
        this.supplier = supplier;
        for (AttributeSupplier.Entry e : supplier.entries()) getInstance(e.holder());
    }

    @Nullable
    public AttributeInstance getInstance(Holder<Attribute> attribute) {
        // Here every instance gets a no-op dirty callback, so changes are never recorded;
        // Minecraft's AttributeMap passes its own callback to track changed attributes for
        // syncing.
        return attributes.computeIfAbsent(attribute.value(), a -> supplier.createInstance(inst -> {}, attribute));
    }

    public boolean hasAttribute(Holder<Attribute> attribute) {
        return attributes.get(attribute.value()) != null || supplier.hasAttribute(attribute);
    }

    public boolean hasModifier(Holder<Attribute> attribute, ResourceLocation id) {
        AttributeInstance inst = getInstance(attribute);
        return inst != null && inst.getModifier(id) != null;
    }

    public double getValue(Holder<Attribute> attribute) {
        AttributeInstance inst = getInstance(attribute);
        if (inst == null) throw new IllegalArgumentException("Can't find attribute " + attribute);
        return inst.getValue();
    }

    public double getBaseValue(Holder<Attribute> attribute) {
        AttributeInstance inst = getInstance(attribute);
        if (inst == null) throw new IllegalArgumentException("Can't find attribute " + attribute);
        return inst.getBaseValue();
    }

    public ListTag save() {
        ListTag list = new ListTag();
        for (AttributeInstance inst : attributes.values()) if (inst != null) list.add(inst.save());
        return list;
    }

    public void load(ListTag list) {
        for (int i = 0; i < list.size(); i++) {
            var tag = list.getCompound(i);
            ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
            if (id == null) continue;
            net.minecraft.core.registries.BuiltInRegistries.ATTRIBUTE.getHolder(id).ifPresent(h -> {
                AttributeInstance inst = getInstance(h);
                if (inst != null) inst.load(tag);
            });
        }
    }
}
