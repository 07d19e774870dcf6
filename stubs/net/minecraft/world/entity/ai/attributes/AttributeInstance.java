// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeInstance: only what WaywardCraft uses.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

public class AttributeInstance {
    private final Holder<Attribute> attribute;
    private final Map<ResourceLocation, AttributeModifier> modifiers = new LinkedHashMap<>();
    private final Map<ResourceLocation, AttributeModifier> permanent = new LinkedHashMap<>();
    private final Consumer<AttributeInstance> onDirty;
    private double baseValue;

    public AttributeInstance(Holder<Attribute> attribute, Consumer<AttributeInstance> onDirty) {
        this.attribute = attribute;
        this.onDirty = onDirty;
        this.baseValue = attribute.value().getDefaultValue();
    }

    public Holder<Attribute> getAttribute() { return attribute; }

    public double getBaseValue() { return baseValue; }

    public void setBaseValue(double value) {
        if (value == baseValue) return;
        this.baseValue = value;
        onDirty.accept(this);
    }

    @Nullable
    public AttributeModifier getModifier(ResourceLocation id) { return modifiers.get(id); }

    public boolean hasModifier(ResourceLocation id) { return modifiers.containsKey(id); }

    private void addModifier(AttributeModifier modifier) {
        AttributeModifier old = modifiers.putIfAbsent(modifier.id(), modifier);
        if (old != null) throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        onDirty.accept(this);
    }

    public void addTransientModifier(AttributeModifier modifier) { addModifier(modifier); }

    public void addPermanentModifier(AttributeModifier modifier) {
        addModifier(modifier);
        permanent.put(modifier.id(), modifier);
    }

    public void removeModifier(AttributeModifier modifier) { removeModifier(modifier.id()); }

    public boolean removeModifier(ResourceLocation id) {
        AttributeModifier old = modifiers.remove(id);
        if (old == null) return false;
        permanent.remove(id);
        onDirty.accept(this);
        return true;
    }

    public double getValue() {
        double base = baseValue;
        for (AttributeModifier m : modifiersOf(AttributeModifier.Operation.ADD_VALUE)) base += m.amount();
        double total = base;
        for (AttributeModifier m : modifiersOf(AttributeModifier.Operation.ADD_MULTIPLIED_BASE)) total += base * m.amount();
        for (AttributeModifier m : modifiersOf(AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL)) total *= 1.0 + m.amount();
        return attribute.value().sanitizeValue(total);
    }

    private Collection<AttributeModifier> modifiersOf(AttributeModifier.Operation op) {
        return modifiers.values().stream().filter(m -> m.operation() == op).toList();
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", String.valueOf(net.minecraft.core.registries.BuiltInRegistries.ATTRIBUTE.getKey(attribute.value())));
        tag.putDouble("base", baseValue);
        if (!permanent.isEmpty()) {
            ListTag list = new ListTag();
            for (AttributeModifier m : permanent.values()) list.add(m.save());
            tag.put("modifiers", list);
        }
        return tag;
    }

    public void load(CompoundTag tag) {
        this.baseValue = tag.getDouble("base");
        if (tag.contains("modifiers", Tag.TAG_LIST)) {
            ListTag list = tag.getList("modifiers", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                AttributeModifier m = AttributeModifier.load(list.getCompound(i));
                modifiers.put(m.id(), m);
                permanent.put(m.id(), m);
            }
        }
        onDirty.accept(this);
    }
}
