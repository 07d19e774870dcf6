// Stand-in for Minecraft's net.minecraft.world.level.block.entity.SkullBlockEntity: only what WaywardCraft uses.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class SkullBlockEntity extends BlockEntity {
    @Nullable
    private ResolvableProfile owner;

    public SkullBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.SKULL, pos, state);
    }

    @Nullable
    public ResolvableProfile getOwnerProfile() {
        return owner;
    }

    public void setOwner(@Nullable ResolvableProfile owner) {
        // Stored as given; Minecraft also resolves an incomplete profile after setting it.
        this.owner = owner;
        setChanged();
    }
}
