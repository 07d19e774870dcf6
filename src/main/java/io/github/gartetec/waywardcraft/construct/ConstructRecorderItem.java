/*
 * Runs a three-press record cycle from a held item, on the server only. Each use, in the air or on
 * a block, goes to press, which checks the player's recording state and the stack's custom data to
 * pick the next step. The stack keeps two entries in its custom data: an armed flag and a saved
 * program. setProgram always clears the armed flag, so storing or clearing a program starts the
 * cycle over. The tooltip and glint read the stored program back through program.
 */
package io.github.gartetec.waywardcraft.construct;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/**
 * Records construct work: use it once to ready it, again to start recording,
 * and again to store the recorded {@link Program} in the item's custom data.
 * Crouching and using stops a recording or clears the stored program.
 */
public class ConstructRecorderItem extends Item {
    /**
     * Both keys share the stack's custom-data tag with other entries; the updates below add or
     * remove only these keys.
     */
    private static final String PROGRAM = "construct_program";
    private static final String ARMED = "construct_recorder_armed";

    public ConstructRecorderItem(Properties properties) {
        // Held at one per stack, so each recorder keeps its own armed flag and program.
        super(properties.stacksTo(1));
    }

    /**
     * Reads a copy of the tag, so the stack is not changed; a missing component or key gives
     * Program.EMPTY.
     */
    public static Program program(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) {
            return Program.EMPTY;
        }
        CompoundTag tag = data.copyTag();
        return tag.contains(PROGRAM) ? Program.load(tag.getCompound(PROGRAM)) : Program.EMPTY;
    }

    /**
     * An empty program removes the key rather than saving an empty entry, so program returns
     * Program.EMPTY again and isFoil turns off. Clearing ARMED here sends the next plain press
     * back to the ready step.
     */
    public static void setProgram(ItemStack stack, Program program) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            if (program.isEmpty()) {
                tag.remove(PROGRAM);
            } else {
                tag.put(PROGRAM, program.save());
            }
            tag.remove(ARMED);
        });
    }

    private static boolean armed(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // getBoolean gives false when the key is missing, so a fresh stack counts as unarmed.
        return data != null && data.copyTag().getBoolean(ARMED);
    }

    private static void setArmed(ItemStack stack, boolean armed) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            if (armed) {
                tag.putBoolean(ARMED, true);
            } else {
                tag.remove(ARMED);
            }
        });
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Only the server advances the cycle; the client just returns success, which plays the
        // hand swing.
        if (!level.isClientSide() && player instanceof ServerPlayer sp) {
            press(sp, stack);
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        // With no player there is no one to record for, so the block click passes.
        if (ctx.getPlayer() == null) {
            return InteractionResult.PASS;
        }
        if (!ctx.getLevel().isClientSide() && ctx.getPlayer() instanceof ServerPlayer sp) {
            press(sp, ctx.getItemInHand());
        }
        return InteractionResult.sidedSuccess(ctx.getLevel().isClientSide());
    }

    /**
     * The checks run in a fixed order. Crouching comes first and either stops or clears. Next, an
     * active recording is finished and saved. Then an unarmed stack is armed, and only an armed
     * stack starts recording. From idle, three plain presses therefore arm, then start, then
     * finish and store.
     */
    private static void press(ServerPlayer player, ItemStack stack) {
        boolean recording = Recording.isRecording(player);
        if (player.isShiftKeyDown()) {
            if (recording) {
                Recording.stop(player);
                setArmed(stack, false);
                say(player, "Recording stopped. Nothing kept.");
            } else {
                setProgram(stack, Program.EMPTY);
                say(player, "The recorder forgets its work.");
            }
            return;
        }
        if (recording) {
            Program p = Recording.finish(player);
            // An empty result is still stored, which removes any earlier program.
            setProgram(stack, p);
            say(player, p.isEmpty() ? "Nothing was done: nothing recorded."
                    : "Recorded: " + p.summary() + ". Use it on your construct to teach it.");
            return;
        }
        if (!armed(stack)) {
            setArmed(stack, true);
            say(player, "Ready. Use it again where the work starts.");
            return;
        }
        // The armed flag is used up before recording starts, so a later stop or finish leaves the
        // stack at the ready step.
        setArmed(stack, false);
        Recording.start(player);
        say(player, "Recording from here. Do the work, then use it again where the work ends.");
    }

    private static void say(Player player, String what) {
        // The true flag puts the message on the action bar instead of in chat.
        player.displayClientMessage(Component.literal(what).withStyle(ChatFormatting.DARK_AQUA), true);
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        return !program(stack).isEmpty();
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        Program p = program(stack);
        if (p.isEmpty()) {
            tooltip.add(Component.literal("Use: ready it, then use it where the work starts,")
                    .withStyle(ChatFormatting.GRAY));
            tooltip.add(Component.literal("do the work, and use it where the work ends.")
                    .withStyle(ChatFormatting.GRAY));
        } else {
            tooltip.add(Component.literal(p.summary()).withStyle(ChatFormatting.DARK_AQUA));
            // At most six steps are listed, with a trailing ellipsis for the rest; nine steps show
            // items 1 to 6 and then "...".
            int shown = Math.min(6, p.steps().size());
            for (int i = 0; i < shown; i++) {
                tooltip.add(Component.literal(" " + (i + 1) + ". " + p.steps().get(i).describe())
                        .withStyle(ChatFormatting.DARK_GRAY));
            }
            if (p.steps().size() > shown) {
                tooltip.add(Component.literal(" ...").withStyle(ChatFormatting.DARK_GRAY));
            }
            tooltip.add(Component.literal("Use it on your construct to teach it this work.")
                    .withStyle(ChatFormatting.GRAY));
        }
        tooltip.add(Component.literal("Crouch and use: forget it.").withStyle(ChatFormatting.DARK_GRAY));
    }
}
