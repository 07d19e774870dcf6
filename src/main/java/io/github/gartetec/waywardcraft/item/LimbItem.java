/*
 * Item for a severed body part. of builds the drop: a head becomes a skull through FleshItems, and
 * any other part becomes a LIMB item carrying a LimbComponent with the part and its source. limb
 * reads that component back and returns null when the stack has none. The name and tooltip are
 * built from the component, and using the item on a block is handed to FleshPlacement.
 */
package io.github.gartetec.waywardcraft.item;

import io.github.gartetec.waywardcraft.bounditem.WaywardComponents;
import io.github.gartetec.waywardcraft.combat.BodyPart;
import io.github.gartetec.waywardcraft.combat.LimbComponent;
import io.github.gartetec.waywardcraft.combat.LimbSource;
import io.github.gartetec.waywardcraft.flesh.FleshItems;
import io.github.gartetec.waywardcraft.flesh.FleshPlacement;
import io.github.gartetec.waywardcraft.registry.WaywardItems;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;

import org.jetbrains.annotations.Nullable;

public class LimbItem extends Item {
    public LimbItem(Properties properties) {
        // Always one limb per stack.
        super(properties.stacksTo(1));
    }

    /** A head becomes a skull; any other part a limb item carrying part and source. */
    public static ItemStack of(BodyPart part, LimbSource source) {
        // A head never yields a LimbItem. The skull is built with null and false for its extra
        // arguments.
        if (part == BodyPart.HEAD) {
            return FleshItems.skull(source, null, false);
        }
        ItemStack stack = new ItemStack(WaywardItems.LIMB.get());
        stack.set(WaywardComponents.LIMB.get(), new LimbComponent(part, source));
        return stack;
    }

    @Nullable
    public static LimbComponent limb(ItemStack stack) {
        return stack.get(WaywardComponents.LIMB.get());
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        return FleshPlacement.useOn(ctx);
    }

    @Override
    public Component getName(ItemStack stack) {
        LimbComponent c = limb(stack);
        // A stack without the component keeps the default item name.
        if (c == null) return super.getName(stack);
        Component part = Component.translatable(c.part().translationKey() + ".title");
        // With an empty source name the title is just the part. Otherwise the ".of" key gets the
        // source name first, then the part.
        if (c.source().name().isEmpty()) {
            return Component.translatable("item.waywardcraft.limb.part", part);
        }
        return Component.translatable("item.waywardcraft.limb.of", c.source().name(), part);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        LimbComponent c = limb(stack);
        if (c == null) return;
        // Only shown when the source has a race. A race id a:b becomes the key "a.race.b".
        c.source().race().ifPresent(race -> tooltip.add(
            Component.translatable("item.waywardcraft.limb.race",
                Component.translatable(race.getNamespace() + ".race." + race.getPath()))
                .withStyle(ChatFormatting.DARK_RED)
        ));
        EntityType<?> type = c.source().type();
        // The entity-type line is skipped for player sources and when the type is null.
        if (type != null && !c.source().isPlayer()) {
            tooltip.add(type.getDescription().copy().withStyle(ChatFormatting.GRAY));
        }
    }
}
