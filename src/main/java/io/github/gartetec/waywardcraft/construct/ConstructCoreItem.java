package io.github.gartetec.waywardcraft.construct;

import io.github.gartetec.waywardcraft.registry.WaywardItems;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;

/**
 * The core of a destroyed construct: it keeps the memory of the body it left (name, orders,
 * skills, routes and experience) until Reanimation wakes it in a new one.
 */
public class ConstructCoreItem extends Item {
    private static final String MEMORY = "construct_memory";
    private static final String NAME = "construct_name";

    public ConstructCoreItem(Properties properties) {
        super(properties);
    }

    /**
     * A core holding a copy of {@code memory}.
     *
     * @param name what the construct was called, for the item's name
     */
    public static ItemStack of(CompoundTag memory, String name) {
        ItemStack stack = new ItemStack(WaywardItems.CONSTRUCT_CORE.get());
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.put(MEMORY, memory.copy());
            tag.putString(NAME, name);
        });
        return stack;
    }

    /** The memory it holds; an empty tag when it holds none. */
    public static CompoundTag memory(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // getCompound gives an empty compound for a missing key.
        return data == null ? new CompoundTag() : data.copyTag().getCompound(MEMORY);
    }

    private static String name(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data == null ? "" : data.copyTag().getString(NAME);
    }

    @Override
    public Component getName(ItemStack stack) {
        String name = name(stack);
        if (name.isEmpty()) return super.getName(stack);
        return Component.literal("Core of " + name);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        CompoundTag memory = memory(stack);
        if (memory.isEmpty()) {
            tooltip.add(Component.literal("It remembers nothing.").withStyle(ChatFormatting.GRAY));
            return;
        }
        ConstructOrders orders = ConstructOrders.load(memory.getCompound("orders"));
        if (orders.job != ConstructOrders.Job.NONE) {
            String job = orders.job.name();
            tooltip.add(Component.literal("Its work: " + job.charAt(0)
                    + job.substring(1).toLowerCase(Locale.ROOT)).withStyle(ChatFormatting.DARK_GREEN));
        }
        int xp = memory.getInt("xp");
        if (xp > 0) {
            tooltip.add(Component.literal("Experience: " + xp).withStyle(ChatFormatting.DARK_GREEN));
        }
        tooltip.add(Component.literal("Hold it while casting Reanimation over remains")
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.literal("to wake it in a new body.").withStyle(ChatFormatting.GRAY));
    }
}
