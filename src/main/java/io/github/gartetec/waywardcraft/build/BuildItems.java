package io.github.gartetec.waywardcraft.build;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.SlabType;

import org.jetbrains.annotations.Nullable;

/** Which item a blueprint cell asks for, and what comes back after placing it. */
public final class BuildItems {
    private BuildItems() {}

    /** One consumed item and how many of it a cell takes. */
    public record Need(Item item, int count) {}

    /** The state the cell actually gets: never waterlogged. */
    public static BlockState sanitize(BlockState s) {
        if (s.hasProperty(BlockStateProperties.WATERLOGGED)) {
            s = s.setValue(BlockStateProperties.WATERLOGGED, false);
        }
        return s;
    }

    /** Cells that come with their other half: upper halves and bed heads. */
    public static boolean comesWithAnother(BlockState s) {
        if (s.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                && s.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.UPPER) {
            return true;
        }
        return s.hasProperty(BlockStateProperties.BED_PART)
            && s.getValue(BlockStateProperties.BED_PART) == BedPart.HEAD;
    }

    /** What placing this state consumes; null when there is no item for it
        (air, flowing liquids, blocks without an item form). */
    @Nullable
    public static Need need(BlockState s) {
        if (s.is(Blocks.WATER)) {
            // Only a source block (level 0) takes a bucket; flowing water needs nothing.
            return s.getValue(BlockStateProperties.LEVEL) == 0 ? new Need(Items.WATER_BUCKET, 1) : null;
        }
        if (s.is(Blocks.LAVA)) {
            return s.getValue(BlockStateProperties.LEVEL) == 0 ? new Need(Items.LAVA_BUCKET, 1) : null;
        }
        Item item = s.getBlock().asItem();
        // Blocks with no item form report AIR as their item.
        if (item == Items.AIR) return null;
        // A double slab takes two slabs; candles, pickles, turtle eggs and
        // snow layers stack inside one block.
        int count = 1;
        // The checks go in this order and only the first that applies sets the count. For example,
        // snow with 3 layers takes 3 snow items.
        if (s.hasProperty(BlockStateProperties.SLAB_TYPE)
                && s.getValue(BlockStateProperties.SLAB_TYPE) == SlabType.DOUBLE) {
            count = 2;
        } else if (s.hasProperty(BlockStateProperties.CANDLES)) {
            count = s.getValue(BlockStateProperties.CANDLES);
        } else if (s.hasProperty(BlockStateProperties.PICKLES)) {
            count = s.getValue(BlockStateProperties.PICKLES);
        } else if (s.hasProperty(BlockStateProperties.EGGS)) {
            count = s.getValue(BlockStateProperties.EGGS);
        } else if (s.is(Blocks.SNOW)) {
            count = s.getValue(BlockStateProperties.LAYERS);
        }
        return new Need(item, count);
    }

    /** Whether a stack is this item with no changed components. */
    public static boolean plain(ItemStack s, Item item) {
        // Renamed, enchanted or otherwise changed stacks do not count.
        return s.is(item) && s.getComponentsPatch().isEmpty();
    }

    /** An empty bucket for a liquid bucket, otherwise nothing. */
    public static ItemStack leftover(Need n) {
        return n.item() == Items.WATER_BUCKET || n.item() == Items.LAVA_BUCKET
            ? new ItemStack(Items.BUCKET) : ItemStack.EMPTY;
    }

    // --- The world state a placed cell produces ------------------------

    private static final java.util.Set<String> DERIVED = java.util.Set.of(
        // The neighbourhood: it settles while the neighbours arrive.
        "north", "south", "east", "west", "up", "down",
        "waterlogged", "powered", "distance", "snowy", "in_wall",
        // Runtime state a placement never sets.
        "power", "persistent", "occupied", "triggered", "enabled", "lit",
        "age", "stage", "moisture", "bottom", "attached", "disarmed",
        "has_book", "has_record", "locked", "extended", "short",
        "honey_level", "note", "instrument", "signal_fire");

    /** Whether the placed state is the planned one, ignoring the properties the
        game derives from whatever settled around it: wires connect to their
        neighbours, stairs curve into a shape. */
    public static boolean matches(BlockState world, BlockState wanted) {
        // A different block never matches, whatever its properties.
        if (world.getBlock() != wanted.getBlock()) return false;
        // Only the planned state's properties are compared; extra ones on the placed block are
        // ignored.
        for (Property<?> p : wanted.getProperties()) {
            if (DERIVED.contains(p.getName())) continue;
            // Stair shape follows the neighbouring stairs.
            if (p.getName().equals("shape") && wanted.is(net.minecraft.tags.BlockTags.STAIRS)) continue;
            if (world.hasProperty(p) && world.getValue(p).equals(wanted.getValue(p))) continue;
            return false;
        }
        return true;
    }
}
