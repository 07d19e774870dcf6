/*
 * Registers a planner item that stacks to one. Using it on the client opens the planner screen
 * through a nested holder class, so the screen class is only loaded on the client. Its tooltip
 * shows the chosen build number when there is one, followed by three fixed usage hints.
 */
package io.github.gartetec.waywardcraft.build;

import io.github.gartetec.waywardcraft.client.build.PlannerScreen;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.fml.loading.FMLEnvironment;

/**
 * The schematic planner: using it on the client opens the planner screen, and
 * its tooltip shows the chosen build.
 */
public class SchematicPlannerItem extends Item {
    public SchematicPlannerItem(Properties properties) {
        // Forces a stack size of one, whatever the caller's properties say.
        super(properties.stacksTo(1));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Both checks must pass: the level must be client-side and the physical distribution must
        // be the client, so a dedicated server never reaches the client-only Client class.
        if (level.isClientSide() && FMLEnvironment.dist == Dist.CLIENT) Client.open();
        // sidedSuccess reports success on the client and consume on the server, so both sides
        // treat the use as handled.
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide());
    }

    // Kept in its own class so the client-only screen classes are only touched on the client.
    @OnlyIn(Dist.CLIENT)
    private static final class Client {
        static void open() {
            Minecraft.getInstance().setScreen(new PlannerScreen());
        }
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // The chosen-build line appears only for values above zero; zero or a negative result adds
        // no line.
        int selected = BuildControl.selected(stack);
        if (selected > 0)
            tooltip.add(Component.literal("Chosen: build #" + selected).withStyle(ChatFormatting.AQUA));
        tooltip.add(Component.literal("Use: plan a build from a schematic, or see yours.").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.literal("Use on your construct: set it building the chosen one.").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.literal("Crouch and scroll: push the schematic the way you look.").withStyle(ChatFormatting.DARK_GRAY));
    }
}
