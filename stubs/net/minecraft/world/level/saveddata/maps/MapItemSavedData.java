// Stand-in for Minecraft's net.minecraft.world.level.saveddata.maps.MapItemSavedData: only what WaywardCraft uses.
package net.minecraft.world.level.saveddata.maps;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public class MapItemSavedData {
    /** Marks pos on the map stack: the decoration goes into the stack's data under "Decorations", keyed by id. */
    public static void addTargetDecoration(ItemStack stack, BlockPos pos, String id, Holder<MapDecorationType> type) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            CompoundTag decorations = tag.getCompound("Decorations");
            CompoundTag entry = new CompoundTag();
            entry.putString("type", type.value().assetId().toString());
            entry.putDouble("x", pos.getX());
            entry.putDouble("z", pos.getZ());
            entry.putFloat("rot", 180.0F);
            decorations.put(id, entry);
            tag.put("Decorations", decorations);
        });
    }
}
