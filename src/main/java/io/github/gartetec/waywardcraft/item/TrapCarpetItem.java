/*
 * A carpet-covered trap item for one CircleType. withCarpet writes the carpet's block id into the
 * stack's custom data, and carpetOf reads it back, falling back to white carpet. useOn places the
 * matching circle block facing up and hidden. On the server it goes through BlockPermission.place,
 * stores the carpet state on the circle's block entity, plays a wool sound and uses up one item
 * unless the player is in creative. The display name appends the carpet's name.
 */
package io.github.gartetec.waywardcraft.item;

import io.github.gartetec.waywardcraft.block.MagicCircleBlock;
import io.github.gartetec.waywardcraft.magic.CircleType;
import io.github.gartetec.waywardcraft.magic.MagicCircleBlockEntity;
import io.github.gartetec.waywardcraft.registry.WaywardBlocks;
import io.github.gartetec.waywardcraft.registry.WaywardItems;
import io.github.gartetec.waywardcraft.world.BlockPermission;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A trap circle hidden under a carpet. Laying it places the hidden circle block and stores the carpet on its block
 * entity; the carpet's block id rides in the stack's custom data.
 */
public class TrapCarpetItem extends Item {

    /**
     * Custom data key holding the carpet's block registry id as a string.
     */
    private static final String CARPET_TAG = "waywardcraft:carpet";

    /**
     * Chooses both the item made by of() and the circle block placed by useOn.
     */
    private final CircleType type;

    public TrapCarpetItem(CircleType type, Item.Properties properties) {
        super(properties.stacksTo(16));
        this.type = type;
    }

    /** The carpet this trap is covered with — white when unset or unknown. */
    private static Block carpetOf(ItemStack stack) {
        // White is returned when there is no custom data, when the stored id does not parse, or
        // when no block is registered under it.
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) {
            return Blocks.WHITE_CARPET;
        }
        ResourceLocation id = ResourceLocation.tryParse(data.copyTag().getString(CARPET_TAG));
        Block b = id == null ? null : BuiltInRegistries.BLOCK.getOptional(id).orElse(null);
        return b == null ? Blocks.WHITE_CARPET : b;
    }

    /** A trap stack of the given type covered with {@code carpet}. */
    public static ItemStack of(CircleType type, Block carpet) {
        return withCarpet(type, carpet);
    }

    private static ItemStack withCarpet(CircleType type, Block carpet) {
        // Angel, Celtic and fairy types map to their own items; any other type gets the devil's
        // trap item.
        ItemStack stack = new ItemStack(type == CircleType.ANGELS_TRAP
                ? WaywardItems.ANGELS_TRAP_CARPET.get()
                : type == CircleType.CELTIC_TRAP ? WaywardItems.CELTIC_TRAP_CARPET.get()
                : type == CircleType.FAIRY_TRAP ? WaywardItems.FAIRY_TRAP_CARPET.get()
                : WaywardItems.DEVILS_TRAP_CARPET.get());
        // update adds the carpet key while keeping any other keys already in the stack's custom
        // data.
        CustomData data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        stack.set(DataComponents.CUSTOM_DATA, data.update(tag ->
                tag.putString(CARPET_TAG, BuiltInRegistries.BLOCK.getKey(carpet).toString())));
        return stack;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // BlockPlaceContext works out the target: the clicked block if it is replaceable,
        // otherwise the neighbour on the clicked face.
        BlockPlaceContext place = new BlockPlaceContext(context);
        Level level = place.getLevel();
        BlockPos at = place.getClickedPos();
        // Fails early when the target spot cannot take a block.
        if (!place.canPlace()) {
            return InteractionResult.FAIL;
        }

        // Same type-to-block mapping as withCarpet, with the devil's trap as the fallback.
        Block circle = type == CircleType.ANGELS_TRAP ? WaywardBlocks.ANGELS_TRAP.get()
                : type == CircleType.CELTIC_TRAP ? WaywardBlocks.CELTIC_TRAP.get()
                : type == CircleType.FAIRY_TRAP ? WaywardBlocks.FAIRY_TRAP.get()
                : WaywardBlocks.DEVILS_TRAP.get();
        // The circle always lies flat facing up, and HIDDEN marks it as covered by the carpet.
        BlockState state = circle.defaultBlockState()
                .setValue(MagicCircleBlock.FACING, Direction.UP)
                .setValue(MagicCircleBlock.HIDDEN, true);
        // Fails if the hidden circle could not stay at that spot.
        if (!state.canSurvive(level, at)) {
            return InteractionResult.FAIL;
        }
        if (!level.isClientSide()) {
            if (!BlockPermission.place(level, at, state, context.getPlayer())) {
                return InteractionResult.FAIL; // not allowed to build here
            }
            // Store the carpet on the placed circle.
            if (level.getBlockEntity(at) instanceof MagicCircleBlockEntity be) {
                be.setCarpet(carpetOf(context.getItemInHand()).defaultBlockState());
            }
            level.playSound(null, at, SoundEvents.WOOL_PLACE, SoundSource.BLOCKS, 1.0F, 1.0F);
            // A use with no player attached always uses up an item; creative players keep theirs.
            if (context.getPlayer() == null || !context.getPlayer().getAbilities().instabuild) {
                context.getItemInHand().shrink(1);
            }
        }
        // Returns SUCCESS on the client and CONSUME on the server.
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    public Component getName(ItemStack stack) {
        // The translated item name is followed by the carpet block's own name in parentheses.
        return Component.translatable(getDescriptionId(stack)).append(" (").append(carpetOf(stack).getName()).append(")");
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.literal("The sigil is already drawn beneath. Anyone can lay it.")
                .withStyle(ChatFormatting.GRAY));
    }

    /** Every carpet a trap can be covered with, white first. */
    public static List<Block> carpets() {
        // Sixteen carpet colours, with white first to match the fallback in carpetOf.
        return List.of(Blocks.WHITE_CARPET, Blocks.LIGHT_GRAY_CARPET, Blocks.GRAY_CARPET, Blocks.BLACK_CARPET,
                Blocks.BROWN_CARPET, Blocks.RED_CARPET, Blocks.ORANGE_CARPET, Blocks.YELLOW_CARPET,
                Blocks.LIME_CARPET, Blocks.GREEN_CARPET, Blocks.CYAN_CARPET, Blocks.LIGHT_BLUE_CARPET,
                Blocks.BLUE_CARPET, Blocks.PURPLE_CARPET, Blocks.MAGENTA_CARPET, Blocks.PINK_CARPET);
    }
}
