package io.github.gartetec.waywardcraft.block;

import com.mojang.serialization.MapCodec;

import io.github.gartetec.waywardcraft.bounditem.WaywardComponents;
import io.github.gartetec.waywardcraft.races.ghost.RemainsComponent;
import io.github.gartetec.waywardcraft.registry.WaywardItems;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.SkullBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SkullBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The block form of remains: a skeleton skull backed by a {@link RemainsSkullBlockEntity}.
 * Picking the block returns the remains item, carrying the owner and death id stored in the
 * skull's persistent data when an owner is present.
 */
public class RemainsBlock extends SkullBlock {

    /**
     * Codec built only from block properties.
     */
    public static final MapCodec<RemainsBlock> CODEC = simpleCodec(RemainsBlock::new);

    public RemainsBlock(BlockBehaviour.Properties properties) {
        super(Types.SKELETON, properties);
    }

    @Override
    public MapCodec<? extends RemainsBlock> codec() {
        return CODEC;
    }

    /** Uses the registered remains block entity rather than vanilla's. */
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new RemainsSkullBlockEntity(pos, state);
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        // Any other block entity, or none, gives a plain remains item.
        SkullBlockEntity skull = level.getBlockEntity(pos) instanceof SkullBlockEntity se ? se : null;
        if (skull != null) {
            CompoundTag persistentData = skull.getPersistentData();
            // Checked first, so a skull with no stored owner yields an unowned item.
            UUID owner = persistentData.contains("remains_owner")
                    ? persistentData.getUUID("remains_owner") : null;  // unowned if no owner is stored
            String deathId = persistentData.getString("remains_death_id");
            ItemStack stack = new ItemStack(WaywardItems.REMAINS_ITEM.get());
            // The component is attached only with an owner; the death id is dropped when there is
            // none.
            if (owner != null)
                stack.set(WaywardComponents.REMAINS.get(), new RemainsComponent(owner, deathId));
            return stack;
        }
        // Same bare item as the unowned case.
        return new ItemStack(WaywardItems.REMAINS_ITEM.get());
    }
}
