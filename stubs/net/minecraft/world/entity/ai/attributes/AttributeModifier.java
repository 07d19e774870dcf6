// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeModifier: only what WaywardCraft uses.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.StringRepresentable;

public record AttributeModifier(ResourceLocation id, double amount, Operation operation) {

    public boolean is(ResourceLocation id) { return id.equals(this.id); }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", id.toString());
        tag.putDouble("amount", amount);
        tag.putString("operation", operation.getSerializedName());
        return tag;
    }

    public static AttributeModifier load(CompoundTag tag) {
        ResourceLocation id = ResourceLocation.parse(tag.getString("id"));
        // Here an unknown operation name falls back to ADD_VALUE; Minecraft's load gives null for
        // a modifier it cannot parse.
        Operation op = Operation.ADD_VALUE;
        for (Operation o : Operation.values()) if (o.getSerializedName().equals(tag.getString("operation"))) op = o;
        return new AttributeModifier(id, tag.getDouble("amount"), op);
    }

    public enum Operation implements StringRepresentable {
        ADD_VALUE("add_value", 0),
        ADD_MULTIPLIED_BASE("add_multiplied_base", 1),
        ADD_MULTIPLIED_TOTAL("add_multiplied_total", 2);

        private final String name;
        private final int id;

        Operation(String name, int id) {
            this.name = name;
            this.id = id;
        }

        public int id() { return id; }

        @Override
        public String getSerializedName() { return name; }
    }
}
