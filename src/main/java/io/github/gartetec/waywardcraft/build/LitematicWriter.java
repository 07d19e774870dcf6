package io.github.gartetec.waywardcraft.build;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.SharedConstants;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Writes a {@link Blueprint} as a Litematica schematic with a single region, the inverse of
 * {@link SchematicReader}'s litematic reading: gzipped NBT, the blueprint's palette as the
 * region's palette, and one palette index per cell packed into a long array.
 */
public final class LitematicWriter {
    private LitematicWriter() {}

    /** The Litematica format version written. */
    private static final int VERSION = 6;

    public static void write(Blueprint bp, String author, Path file) throws IOException {
        long now = System.currentTimeMillis();
        CompoundTag root = new CompoundTag();
        root.putInt("MinecraftDataVersion", SharedConstants.getCurrentVersion().getDataVersion().getVersion());
        root.putInt("Version", VERSION);

        CompoundTag meta = new CompoundTag();
        meta.putString("Name", bp.name);
        meta.putString("Author", author);
        meta.putString("Description", "");
        meta.putInt("RegionCount", 1);
        meta.putInt("TotalVolume", bp.volume());
        meta.putInt("TotalBlocks", bp.solidCount());
        meta.putLong("TimeCreated", now);
        meta.putLong("TimeModified", now);
        meta.put("EnclosingSize", xyz(bp.sizeX, bp.sizeY, bp.sizeZ));
        root.put("Metadata", meta);

        CompoundTag region = new CompoundTag();
        region.put("Position", xyz(0, 0, 0));
        region.put("Size", xyz(bp.sizeX, bp.sizeY, bp.sizeZ));
        ListTag pal = new ListTag();
        for (BlockState s : bp.palette) pal.add(NbtUtils.writeBlockState(s));
        region.put("BlockStatePalette", pal);
        region.putLongArray("BlockStates", pack(bp));
        region.put("TileEntities", new ListTag());
        region.put("Entities", new ListTag());
        region.put("PendingBlockTicks", new ListTag());
        region.put("PendingFluidTicks", new ListTag());
        CompoundTag regions = new CompoundTag();
        regions.put(bp.name.isEmpty() ? "Unnamed" : bp.name, region);
        root.put("Regions", regions);

        try (OutputStream out = Files.newOutputStream(file)) {
            NbtIo.writeCompressed(root, out);
        }
    }

    private static CompoundTag xyz(int x, int y, int z) {
        CompoundTag t = new CompoundTag();
        t.putInt("x", x);
        t.putInt("y", y);
        t.putInt("z", z);
        return t;
    }

    /**
     * Palette indices at max(2, ceil(log2 palette)) bits each, low bits first; an entry may run
     * over into the next long. The cell order (x fastest, then z, then y) is the blueprint's own.
     */
    private static long[] pack(Blueprint bp) {
        int size = Math.max(1, bp.palette.size());
        int bits = Math.max(2, 32 - Integer.numberOfLeadingZeros(size - 1));
        long volume = bp.volume();
        long[] data = new long[(int) ((volume * bits + 63) >> 6)];
        for (int i = 0; i < volume; i++) {
            long v = bp.blocks[i] & 0xFFFFL;
            long start = (long) i * bits;
            int from = (int) (start >> 6);
            int to = (int) (((long) (i + 1) * bits - 1) >> 6);
            int off = (int) (start & 63);
            data[from] |= v << off;
            if (to != from) data[to] |= v >>> (64 - off);
        }
        return data;
    }
}
