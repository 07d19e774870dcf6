/*
 * Loads a schematic file into a Blueprint. read decodes the file as gzip NBT, falling back to
 * plain NBT, then picks one of four parsers by file extension or by the keys present. Litematic,
 * Sponge and legacy parsers build palettes through states and upgrade, which bring older data
 * versions up to the running game's; the structure parser fixes the whole tag instead. Every
 * parser maps each block index to a palette state, turns structure voids into air, skips air, and
 * writes the rest into a Blueprint.Builder. Bad sizes, short data or unknown layouts end in an
 * IOException.
 */
package io.github.gartetec.waywardcraft.build;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.SharedConstants;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.util.datafix.DataFixers;
import net.minecraft.util.datafix.fixes.BlockStateData;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Reads schematic files (Litematica, Sponge, legacy MCEdit and structure NBT)
 * into a {@link Blueprint}.
 *
 * Block states are built through the game's block registry, legacy numeric ids
 * go through the game's flattening table, and files stamped with an older data
 * version are run through the game's data fixers first. Malformed files fail
 * with an {@link IOException}.
 */
public final class SchematicReader {
    private SchematicReader() {}

    /** File extensions this reader accepts. */
    public static final List<String> EXTENSIONS = List.of(".litematic", ".schem", ".schematic", ".nbt");

    /**
     * The running game's data version; upgrade and structure compare against it so that only older
     * files go through the fixers.
     */
    private static int current() {
        return SharedConstants.getCurrentVersion().getDataVersion().getVersion();
    }

    /**
     * The match ignores case and checks only the ending: "House.SCHEM" passes, but
     * "house.schem.bak" does not.
     */
    public static boolean readable(Path file) {
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        for (String ext : EXTENSIONS) if (name.endsWith(ext)) return true;
        return false;
    }

    /** Reads a schematic file; .litematic and .nbt go by name, the rest by content. */
    public static Blueprint read(Path file) throws IOException {
        String fileName = file.getFileName().toString();
        // Only the last extension is removed, so "tower.v2.litematic" gives "tower.v2". That base
        // name is used when the file stores no name of its own.
        String base = fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName;
        CompoundTag root;
        try (InputStream in = Files.newInputStream(file)) {
            // Gzip is tried first; any IOException reopens the file and reads it as plain NBT.
            // Both reads are capped by the accounter at 1L << 29 bytes, and a failure in the plain
            // read propagates to the caller.
            root = NbtIo.readCompressed(in, NbtAccounter.create(1L << 29));
        } catch (IOException notZipped) {
            try (DataInputStream in = new DataInputStream(Files.newInputStream(file))) {
                root = NbtIo.read(in, NbtAccounter.create(1L << 29));
            }
        }
        String lower = fileName.toLowerCase(Locale.ROOT);
        // The extension decides only for .litematic and .nbt; .schem and .schematic files fall
        // through to the content checks below.
        if (lower.endsWith(".litematic")) return litematic(root, base);
        if (lower.endsWith(".nbt")) return structure(root, base);
        // Other extensions are told apart by their contents.
        if (root.contains("Schematic", 10) || root.contains("Palette", 10) || root.contains("BlockData")) return sponge(root, base);
        if (root.contains("Blocks", 7)) return legacy(root, base);
        if (root.contains("Regions")) return litematic(root, base);
        if (root.contains("palette") || root.contains("palettes")) return structure(root, base);
        throw new IOException("Not a schematic this can read");
    }

    // ── states ──────────────────────────────────────────────────────────────────

    /**
     * Runs palette entries through the game's structure data fixers by wrapping
     * them in a stand-in structure; keeps the originals if the count changes.
     */
    private static List<CompoundTag> upgrade(List<CompoundTag> states, int version) {
        // Current or newer data is returned unchanged.
        if (version >= current()) return states;
        // The palette is wrapped in a one-block structure with empty block and entity lists, so
        // that the STRUCTURE fixer can rewrite the palette entries.
        CompoundTag fake = new CompoundTag();
        ListTag pal = new ListTag();
        pal.addAll(states);
        fake.put("palette", pal);
        fake.put("blocks", new ListTag());
        fake.put("entities", new ListTag());
        ListTag size = new ListTag();
        for (int i = 0; i < 3; i++) size.add(IntTag.valueOf(1));
        fake.put("size", size);
        fake.putInt("DataVersion", version);
        CompoundTag fixed = DataFixTypes.STRUCTURE.update(
                DataFixers.getDataFixer(), fake, version, current());
        ListTag out = fixed.getList("palette", 10);
        List<CompoundTag> list = new ArrayList<>(out.size());
        for (int i = 0; i < out.size(); i++) list.add(out.getCompound(i));
        // Block data refers to palette entries by index, so a fixer result with a different entry
        // count would shift every index; the originals are kept instead.
        return list.size() == states.size() ? list : states;
    }

    private static List<BlockState> states(List<CompoundTag> tags, int version) {
        List<BlockState> out = new ArrayList<>(tags.size());
        // States are added in the same order as the tags, so palette indices in the block data
        // still point at the right entries.
        for (CompoundTag tag : upgrade(tags, version))
            out.add(NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), tag));
        return out;
    }

    /** "minecraft:oak_stairs[facing=north,half=bottom]" → a state compound. */
    private static CompoundTag parseStateString(String s) {
        // "stone" becomes Name "minecraft:stone" with no Properties. "oak_stairs[facing=north]"
        // adds Properties {facing: "north"}. A pair without '=', or with an empty key, is dropped.
        CompoundTag tag = new CompoundTag();
        int open = s.indexOf('[');
        String name = open < 0 ? s : s.substring(0, open);
        tag.putString("Name", name.contains(":") ? name : "minecraft:" + name);
        if (open >= 0 && s.endsWith("]")) {
            CompoundTag props = new CompoundTag();
            for (String kv : s.substring(open + 1, s.length() - 1).split(",")) {
                int eq = kv.indexOf('=');
                if (eq > 0) props.putString(kv.substring(0, eq).trim(), kv.substring(eq + 1).trim());
            }
            tag.put("Properties", props);
        }
        return tag;
    }

    // Structure voids count as air.
    private static BlockState plain(BlockState state) {
        // Every parser calls this before its air check, so structure voids never reach the
        // builder.
        return state.is(Blocks.STRUCTURE_VOID) ? Blocks.AIR.defaultBlockState() : state;
    }

    // ── litematic ───────────────────────────────────────────────────────────────

    private static Blueprint litematic(CompoundTag root, String base) throws IOException {
        // Files without a version use 1343, so they go through the fixers whenever the game is
        // newer.
        int version = root.contains("MinecraftDataVersion") ? root.getInt("MinecraftDataVersion") : 1343;
        String name = root.getCompound("Metadata").getString("Name");
        if (name.isEmpty()) name = base;

        CompoundTag regions = root.getCompound("Regions");
        record Region(int x0, int y0, int z0, int sx, int sy, int sz, List<BlockState> palette, long[] data) {}
        List<Region> list = new ArrayList<>();
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        // In the first pass, each region gets its low corner and absolute size, and the union
        // bounding box grows to include it. The second pass writes blocks offset by that union
        // minimum, so the blueprint starts at zero.
        for (String key : regions.getAllKeys()) {
            CompoundTag regionTag = regions.getCompound(key);
            CompoundTag posTag = regionTag.getCompound("Position");
            CompoundTag sizeTag = regionTag.getCompound("Size");
            int[] pos = { posTag.getInt("x"), posTag.getInt("y"), posTag.getInt("z") };
            int[] size = { sizeTag.getInt("x"), sizeTag.getInt("y"), sizeTag.getInt("z") };
            int[] lo = new int[3];
            int[] dim = new int[3];
            for (int i = 0; i < 3; i++) {
                if (size[i] == 0) throw new IOException("A region with no size");
                // Litematica lets axes run negative; negative axes extend from the corner.
                try {
                    // Example: position 10 with size -3 gives a low corner of 10 + (-2) = 8 and a
                    // size of 3, covering 8 to 10. absExact rejects Integer.MIN_VALUE, and the
                    // addExact on the next line checks that the high corner still fits in an int.
                    lo[i] = size[i] > 0 ? pos[i] : Math.addExact(pos[i], size[i] + 1);
                    dim[i] = Math.absExact(size[i]);
                    Math.addExact(lo[i], dim[i] - 1);
                } catch (ArithmeticException e) {
                    throw new IOException("A region out of range", e);
                }
            }
            ListTag pal = regionTag.getList("BlockStatePalette", 10);
            List<CompoundTag> tags = new ArrayList<>();
            for (int i = 0; i < pal.size(); i++) tags.add(pal.getCompound(i));
            list.add(new Region(lo[0], lo[1], lo[2], dim[0], dim[1], dim[2],
                    states(tags, version), regionTag.getLongArray("BlockStates")));
            minX = Math.min(minX, lo[0]); minY = Math.min(minY, lo[1]); minZ = Math.min(minZ, lo[2]);
            maxX = Math.max(maxX, lo[0] + dim[0] - 1); maxY = Math.max(maxY, lo[1] + dim[1] - 1); maxZ = Math.max(maxZ, lo[2] + dim[2] - 1);
        }
        if (list.isEmpty()) throw new IOException("No regions");
        Blueprint.Builder builder = new Blueprint.Builder(name, extent(minX, maxX), extent(minY, maxY), extent(minZ, maxZ));
        for (Region region : list) {
            // Each entry is as wide as the bit length of size - 1, but at least 2 bits. A palette
            // of 5 gives 3 bits; a palette of 1, or an empty one, gives 2 bits.
            int size = Math.max(1, region.palette().size());
            int bits = Math.max(2, 32 - Integer.numberOfLeadingZeros(size - 1));
            long mask = (1L << bits) - 1;
            long[] data = region.data();
            long volume;
            long needed;
            try {
                volume = Math.multiplyExact(Math.multiplyExact((long) region.sx(), (long) region.sy()), (long) region.sz());
                needed = Math.multiplyExact(volume, (long) bits);
            } catch (ArithmeticException e) {
                throw new IOException("Region too large", e);
            }
            // The array must hold volume × bits bits, otherwise the reads below would run past its
            // end.
            if (data.length * 64L < needed) throw new IOException("Region data too short");
            // Index is y*sx*sz + z*sx + x; entries are bits wide and may span two longs.
            for (long i = 0; i < volume; i++) {
                long start = i * bits;
                int from = (int) (start >> 6);
                // Example with 3 bits and i = 21: start is 63, so from is 0, to is 1 and off is
                // 63. The value takes the top bit of data[0] and the low 2 bits of data[1].
                int to = (int) (((i + 1) * bits - 1) >> 6);
                int off = (int) (start & 63);
                int v = from == to ? (int) ((data[from] >>> off) & mask)
                        : (int) ((data[from] >>> off | data[to] << (64 - off)) & mask);
                // Indices beyond the palette are skipped rather than rejected.
                if (v >= region.palette().size()) continue;
                BlockState st = plain(region.palette().get(v));
                if (st.isAir()) continue;
                // Example with sx = 4, sz = 3 and i = 17: the layer is 12, so y = 1 and the
                // remainder is 5, giving z = 1 and x = 1.
                long layer = (long) region.sx() * region.sz();
                int y = (int) (i / layer);
                long rest = i % layer;
                int z = (int) (rest / region.sx());
                int x = (int) (rest % region.sx());
                builder.set(region.x0() - minX + x, region.y0() - minY + y, region.z0() - minZ + z, st);
            }
        }
        return builder.build();
    }

    private static int extent(int min, int max) throws IOException {
        try {
            // Width along one axis is max - min + 1; a span too wide for an int becomes an
            // IOException.
            return Math.addExact(Math.subtractExact(max, min), 1);
        } catch (ArithmeticException e) {
            throw new IOException("Schematic too large", e);
        }
    }

    // ── sponge schematic (v2 and v3) ─────────────────────────────────────────────

    private static Blueprint sponge(CompoundTag root, String base) throws IOException {
        // Sponge v3 nests everything under a "Schematic" compound, while v2 keeps it at the root.
        CompoundTag schematic = root.contains("Schematic", 10) ? root.getCompound("Schematic") : root;
        int version = schematic.contains("DataVersion") ? schematic.getInt("DataVersion") : 1519;
        // The shorts are read as unsigned, so each side can be up to 65535.
        int w = schematic.getShort("Width") & 0xFFFF;
        int h = schematic.getShort("Height") & 0xFFFF;
        int l = schematic.getShort("Length") & 0xFFFF;
        CompoundTag palTag;
        byte[] data;
        // v3 keeps the palette and data inside a "Blocks" compound; v2 uses "Palette" and
        // "BlockData" directly.
        if (schematic.contains("Blocks", 10)) {
            CompoundTag blocks = schematic.getCompound("Blocks");
            palTag = blocks.getCompound("Palette");
            data = blocks.getByteArray("Data");
        } else {
            palTag = schematic.getCompound("Palette");
            data = schematic.getByteArray("BlockData");
        }
        // The list is sized to the largest palette index, and gaps are filled with air, so every
        // index up to that maximum maps to some state.
        int max = 0;
        for (String key : palTag.getAllKeys()) max = Math.max(max, palTag.getInt(key));
        List<CompoundTag> tags = new ArrayList<>();
        for (int i = 0; i <= max; i++) tags.add(parseStateString("minecraft:air"));
        for (String key : palTag.getAllKeys()) tags.set(palTag.getInt(key), parseStateString(key));
        List<BlockState> palette = states(tags, version);
        String name = schematic.getCompound("Metadata").getString("Name");
        Blueprint.Builder builder = new Blueprint.Builder(name.isEmpty() ? base : name, w, h, l);
        int pos = 0;
        long volume = (long) w * h * l;
        // Each index is a varint: 7 bits per byte, with the high bit meaning more bytes follow.
        // The bytes 0x81 0x01 give 1 | (1 << 7) = 129. Decoding stops at the volume or at the end
        // of the data, whichever comes first.
        for (int i = 0; i < volume && pos < data.length; i++) {
            int v = 0, shift = 0;
            while (pos < data.length) {
                int byteValue = data[pos++];
                v |= (byteValue & 0x7F) << shift;
                if ((byteValue & 0x80) == 0) break;
                shift += 7;
            }
            if (v >= palette.size()) continue;
            BlockState st = plain(palette.get(v));
            if (st.isAir()) continue;
            long layer = (long) w * l;
            int y = (int) (i / layer);
            int rest = (int) (i % layer);
            // Indices run y*w*l + z*w + x, the same order as litematic regions.
            builder.set(rest % w, y, rest / w, st);
        }
        return builder.build();
    }

    // ── legacy .schematic (numeric block ids) ────────────────────────────────────

    private static Blueprint legacy(CompoundTag tag, String base) throws IOException {
        int w = tag.getShort("Width") & 0xFFFF;
        int h = tag.getShort("Height") & 0xFFFF;
        int l = tag.getShort("Length") & 0xFFFF;
        byte[] ids = tag.getByteArray("Blocks");
        byte[] meta = tag.getByteArray("Data");
        byte[] add = tag.getByteArray("AddBlocks");
        Blueprint.Builder builder = new Blueprint.Builder(base, w, h, l);
        Map<Integer, BlockState> known = new HashMap<>();
        long volume = (long) w * h * l;
        for (int i = 0; i < volume && i < ids.length; i++) {
            int id = ids[i] & 0xFF;
            // AddBlocks packs 4 extra id bits per block: the low nibble for even indices, the high
            // nibble for odd ones. With an add byte of 0x21, an even index gains 0x100 and an odd
            // index gains 0x200.
            if (i >> 1 < add.length) id |= (i & 1) == 0 ? (add[i >> 1] & 0xF) << 8 : (add[i >> 1] & 0xF0) << 4;
            int m = i < meta.length ? meta[i] & 0xF : 0;
            // Id 0 is skipped before any lookup.
            if (id == 0) continue;
            // The key combines id and meta: id 53 with meta 2 gives 850. known caches each pair,
            // so each pair is converted only once per file.
            int key = (id << 4) | m;
            BlockState st = known.computeIfAbsent(key, packed -> {
                // Ids above 255, which can only come from AddBlocks, become air and are skipped.
                if ((packed >> 4) > 255) return Blocks.AIR.defaultBlockState();
                try {
                    CompoundTag stateTag = (CompoundTag) BlockStateData
                            .getTag(packed).convert(NbtOps.INSTANCE).getValue();
                    // A pair the table doesn't know comes back as air; fall back to meta 0.
                    if (stateTag.getString("Name").equals("minecraft:air") && (packed & 0xF) != 0)
                        stateTag = (CompoundTag) BlockStateData
                                .getTag(packed & ~0xF).convert(NbtOps.INSTANCE).getValue();
                    // The flattened tag goes through states at version 1451, so the fixers bring
                    // it up to the current version.
                    return states(List.of(stateTag), 1451).get(0);
                } catch (Exception e) {
                    // Any conversion failure yields air, so that block is left out instead of
                    // failing the whole file.
                    return Blocks.AIR.defaultBlockState();
                }
            });
            if (st.isAir()) continue;
            long layer = (long) w * l;
            int y = (int) (i / layer);
            int rest = (int) (i % layer);
            builder.set(rest % w, y, rest / w, st);
        }
        return builder.build();
    }

    // ── structure NBT (.nbt) ─────────────────────────────────────────────────────

    private static Blueprint structure(CompoundTag tag, String base) throws IOException {
        int version = tag.contains("DataVersion") ? tag.getInt("DataVersion") : 500;
        // Unlike the other formats, the whole structure tag is fixed here, not just its palette.
        if (version < current()) tag = DataFixTypes.STRUCTURE.update(
                DataFixers.getDataFixer(), tag, version, current());
        ListTag size = tag.getList("size", 3);
        if (size.size() != 3) throw new IOException("No size");
        ListTag pal = tag.contains("palette") ? tag.getList("palette", 10)
                : tag.getList("palettes", 9).isEmpty() ? new ListTag() : tag.getList("palettes", 9).getList(0);
        List<BlockState> palette = new ArrayList<>();
        for (int i = 0; i < pal.size(); i++)
            palette.add(NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), pal.getCompound(i)));
        Blueprint.Builder builder = new Blueprint.Builder(base, size.getInt(0), size.getInt(1), size.getInt(2));
        ListTag blocks = tag.getList("blocks", 10);
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag blockTag = blocks.getCompound(i);
            ListTag posList = blockTag.getList("pos", 3);
            int stateIndex = blockTag.getInt("state");
            // Entries with a malformed position or an out-of-range state are skipped. Positions
            // are used as stored, without any offset.
            if (posList.size() != 3 || stateIndex < 0 || stateIndex >= palette.size()) continue;
            BlockState st = plain(palette.get(stateIndex));
            if (st.isAir()) continue;
            builder.set(posList.getInt(0), posList.getInt(1), posList.getInt(2), st);
        }
        return builder.build();
    }
}
