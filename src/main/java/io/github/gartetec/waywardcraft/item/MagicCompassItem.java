/*
 * Compass bound to one entity, where durability counts the readings left. unbound writes the
 * target's UUID and name into custom data and sets the uses. bound does the same and also takes an
 * immediate reading. On the server, use finds the target: first among online players, then in each
 * loaded level. It writes the target's block position into the vanilla lodestone tracker and adds
 * one damage. uses and setUses convert between damage and remaining readings. The tooltip reads
 * the same custom data and tracker.
 */
package io.github.gartetec.waywardcraft.item;

import io.github.gartetec.waywardcraft.registry.WaywardItems;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.LodestoneTracker;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * A compass bound to one entity. Each use spends one reading (durability) and
 * points the lodestone tracker at the target's current position.
 */
public class MagicCompassItem extends Item {
    /** readings a fresh compass holds */
    public static final int MAX_USES = 32;
    public static final int DEAL_USES = 4;

    /**
     * Keys inside the stack's CUSTOM_DATA compound. bind stores the target UUID there as a string.
     */
    private static final String TARGET = "waywardcraft:compass_target";
    private static final String TARGET_NAME = "waywardcraft:compass_target_name";

    public MagicCompassItem(Properties properties) {
        // Max damage equals MAX_USES, so the readings left are 32 minus the damage.
        super(properties.durability(MAX_USES));
    }

    public static ItemStack bound(Entity target, int uses) {
        // Takes its first reading from the target's current position without spending a use.
        ItemStack stack = unbound(target.getUUID(), target.getName().getString(), uses);
        read(stack, target);
        return stack;
    }

    public static ItemStack unbound(UUID target, String name, int uses) {
        ItemStack stack = new ItemStack(WaywardItems.MAGIC_COMPASS.get());
        bind(stack, target, name);
        setUses(stack, uses);
        return stack;
    }

    public static void bind(ItemStack stack, UUID target, String name) {
        // CustomData is immutable, so a copy is edited and set back. Other keys survive, and
        // rebinding overwrites the previous target.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        tag.putString(TARGET, target.toString());
        tag.putString(TARGET_NAME, name);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    public static int uses(ItemStack stack) {
        // Clamped at 0. For example, damage 30 leaves 2 readings.
        return Math.max(0, stack.getMaxDamage() - stack.getDamageValue());
    }

    public static void setUses(ItemStack stack, int uses) {
        // uses is clamped to 0..max first. Asking for 4 gives damage 28, 40 gives damage 0, and -1
        // gives damage 32.
        stack.setDamageValue(stack.getMaxDamage() - Math.max(0, Math.min(stack.getMaxDamage(), uses)));
    }

    @Nullable
    public static UUID target(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // Accepts an int-array UUID as well as the string form bind writes. An absent key or a
        // malformed string gives null.
        if (tag.hasUUID(TARGET)) return tag.getUUID(TARGET);
        try {
            return tag.contains(TARGET) ? UUID.fromString(tag.getString(TARGET)) : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static void read(ItemStack stack, Entity target) {
        // The tracked flag is false, so the position is kept without a lodestone block needing to
        // be there.
        stack.set(
            DataComponents.LODESTONE_TRACKER,
            new LodestoneTracker(
                Optional.of(GlobalPos.of(target.level().dimension(), target.blockPosition())),
                false
            )
        );
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The client just reports success. The lookup and the damage happen only on the server.
        if (level.isClientSide() || !(player instanceof ServerPlayer user)) {
            return InteractionResultHolder.success(stack);
        }

        UUID target = target(stack);
        // A stack with no readable target fails and spends nothing.
        if (target == null) return InteractionResultHolder.fail(stack);

        // Spent compasses keep their last reading.
        if (uses(stack) <= 0) {
            // When spent, there is no search and the tracker is left unchanged.
            user.displayClientMessage(
                Component.literal("Its readings are spent. It remembers only the last.")
                    .withStyle(net.minecraft.ChatFormatting.GRAY),
                true
            );
            return InteractionResultHolder.fail(stack);
        }

        // Players first, then every loaded level.
        Entity found = user.server.getPlayerList().getPlayer(target);
        // Only entities in loaded levels can be found, and the first level that has the UUID wins.
        if (found == null) {
            for (ServerLevel l : user.server.getAllLevels()) {
                found = l.getEntity(target);
                if (found != null) break;
            }
        }

        // A failed search spends no reading.
        if (found == null) {
            user.displayClientMessage(
                Component.literal("The needle finds nothing: they are not in the world.")
                    .withStyle(net.minecraft.ChatFormatting.GRAY),
                true
            );
            return InteractionResultHolder.fail(stack);
        }

        read(stack, found);
        // The damage is added after the reading. For example, a compass with 1 use goes from
        // damage 31 to 32, leaves 0, and shows the last-reading message.
        stack.setDamageValue(stack.getDamageValue() + 1);
        // A null player means everyone nearby hears the lock sound, including the user.
        level.playSound(null, player.blockPosition(), SoundEvents.LODESTONE_COMPASS_LOCK, SoundSource.PLAYERS, 1, 1);
        int left = uses(stack);
        // One reading left shows "1 reading left."; five show "5 readings left."
        user.displayClientMessage(
            Component.literal(
                "The needle turns. "
                    + (left == 0 ? "That was its last reading." : left + (left == 1 ? " reading" : " readings") + " left.")
            )
                .withStyle(net.minecraft.ChatFormatting.DARK_PURPLE),
            true
        );
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public boolean isValidRepairItem(ItemStack stack, ItemStack repair) {
        // No item counts as a repair, so anvil repair cannot restore readings.
        return false;
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        return true;
    }

    @Override
    public void appendHoverText(
        ItemStack stack,
        Item.TooltipContext context,
        List<Component> tooltip,
        TooltipFlag flag
    ) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // Shows the name stored at binding time, not the target's current name.
        tooltip.add(
            tag.contains(TARGET_NAME)
                ? Component.literal("Bound to " + tag.getString(TARGET_NAME))
                    .withStyle(net.minecraft.ChatFormatting.DARK_PURPLE)
                : Component.literal("Bound to no one").withStyle(net.minecraft.ChatFormatting.GRAY)
        );
        LodestoneTracker tracker = stack.get(DataComponents.LODESTONE_TRACKER);
        if (tracker != null && tracker.target().isPresent()) {
            GlobalPos at = tracker.target().get();
            // Only the dimension path is shown, for example "overworld" with no namespace.
            tooltip.add(
                Component.literal(
                    "Last reading: " + at.pos().getX() + ", " + at.pos().getY() + ", " + at.pos().getZ()
                        + " (" + at.dimension().location().getPath() + ")"
                ).withStyle(net.minecraft.ChatFormatting.GRAY)
            );
        } else {
            tooltip.add(Component.literal("No reading yet").withStyle(net.minecraft.ChatFormatting.GRAY));
        }
        int left = uses(stack);
        tooltip.add(
            Component.literal(left > 0 ? "Right-click for a new reading (" + left + " left)" : "Its readings are spent")
                .withStyle(net.minecraft.ChatFormatting.DARK_GRAY)
        );
    }
}
