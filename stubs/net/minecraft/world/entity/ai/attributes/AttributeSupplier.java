// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeSupplier: only what WaywardCraft uses.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.Holder;

public class AttributeSupplier {
    private final Map<Attribute, Entry> instances;

    AttributeSupplier(Map<Attribute, Entry> instances) {
        this.instances = Map.copyOf(instances);
    }

    public static Builder builder() { return new Builder(); }

    private Entry entry(Holder<Attribute> attribute) {
        Entry e = instances.get(attribute.value());
        if (e == null) throw new IllegalArgumentException("Can't find attribute " + attribute);
        return e;
    }

    public double getValue(Holder<Attribute> attribute) {
        Entry e = entry(attribute);
        return attribute.value().sanitizeValue(e.base);
    }

    public double getBaseValue(Holder<Attribute> attribute) { return entry(attribute).base; }

    public boolean hasAttribute(Holder<Attribute> attribute) { return instances.containsKey(attribute.value()); }

    @Nullable
    public AttributeInstance createInstance(Consumer<AttributeInstance> onDirty, Holder<Attribute> attribute) {
        Entry e = instances.get(attribute.value());
        if (e == null) return null;
        AttributeInstance inst = new AttributeInstance(e.holder, onDirty);
        inst.setBaseValue(e.base);
        return inst;
    }

    Collection<Entry> entries() { return instances.values(); }

    record Entry(Holder<Attribute> holder, double base) {}

    public static class Builder {
        private final Map<Attribute, Entry> builder = new LinkedHashMap<>();

        public Builder() {}

        public Builder(AttributeSupplier base) {
            builder.putAll(base.instances);
        }

        public Builder add(Holder<Attribute> attribute) {
            return add(attribute, attribute.value().getDefaultValue());
        }

        public Builder add(Holder<Attribute> attribute, double value) {
            builder.put(attribute.value(), new Entry(attribute, value));
            return this;
        }

        public boolean hasAttribute(Holder<Attribute> attribute) { return builder.containsKey(attribute.value()); }

        public AttributeSupplier build() { return new AttributeSupplier(builder); }
    }
}
