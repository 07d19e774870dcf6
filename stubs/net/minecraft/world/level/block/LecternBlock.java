// Stand-in for Minecraft's net.minecraft.world.level.block.LecternBlock: only what the stand-in host uses.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A lectern: its block entity holds the book on it; it is the librarian's job site. */
public class LecternBlock extends Block implements EntityBlock {
    public LecternBlock(Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new LecternBlockEntity(pos, state);
    }
}
