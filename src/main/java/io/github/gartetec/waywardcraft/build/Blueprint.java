/*
 * Holds a box of block states as a palette of distinct states plus one short palette index per
 * cell, laid out x fastest, then z, then y. The nested Builder collects states cell by cell and
 * interns each new state into the palette before build() freezes it. save and load turn a
 * blueprint into an NBT tag with the indices packed as varints; load checks the size, the varints
 * and every index. toBytes and fromBytes wrap that tag in compressed NBT, and hash gives the SHA-1
 * hex of those bytes, which serves as the blueprint's key.
 */
package io.github.gartetec.waywardcraft.build;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A box of block states, stored as a palette plus one palette index per cell. */
public final class Blueprint {

    /** Build at most this many blocks. */
    public static final long MAX_VOLUME = 8388608L;

    public final String name;
    public final int sizeX;
    public final int sizeY;
    public final int sizeZ;
    /** The distinct block states; the Builder puts air at index 0. */
    public final java.util.List<BlockState> palette;
    /** One index per cell, x + z*sizeX + y*sizeX*sizeZ. */
    public final short[] blocks;

    /** Cached count of non-air cells, -1 until counted. */
    private int solid = -1;

    public Blueprint(String name, int sizeX, int sizeY, int sizeZ,
                     java.util.List<BlockState> palette, short[] blocks) {
        this.name = name;
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.sizeZ = sizeZ;
        this.palette = palette;
        this.blocks = blocks;
    }

    /**
     * Cannot overflow for a blueprint made by Builder or load, since both cap the product at
     * MAX_VOLUME (2^23).
     */
    public int volume() {
        return sizeX * sizeY * sizeZ;
    }

    public int index(int x, int y, int z) {
        // Example for sizeX 4 and sizeZ 3: (1, 2, 2) gives 1 + 2*4 + 2*12 = 33.
        return x + z * sizeX + y * sizeX * sizeZ;
    }

    /**
     * Inverts index(): with sizeX 4 and sizeZ 3, index 33 gives layer 12, y 2, rest 9, x 9 % 4 = 1
     * and z 9 / 4 = 2.
     */
    public BlockPos local(int index) {
        int layer = sizeX * sizeZ;
        int y = index / layer;
        int rest = index % layer;
        return new BlockPos(rest % sizeX, y, rest / sizeX);
    }

    public BlockState get(int index) {
        return palette.get(blocks[index]);
    }

    public BlockState get(int x, int y, int z) {
        return get(index(x, y, z));
    }

    /**
     * Counts once on first call and keeps the result in solid, so later calls cost nothing.
     */
    public int solidCount() {
        if (solid < 0) {
            int n = 0;
            for (short b : blocks) {
                if (!palette.get(b).isAir()) n++;
            }
            solid = n;
        }
        return solid;
    }

    /** Cells that are never set stay air. */
    public static final class Builder {
        private final String name;
        private final int sx, sy, sz;
        private final java.util.List<BlockState> palette = new java.util.ArrayList<>();
        private final java.util.Map<BlockState, Short> ids = new java.util.HashMap<>();
        private final short[] blocks;

        /**
         * Multiplies in long so that three large sides cannot wrap around int and slip past the
         * MAX_VOLUME check.
         */
        public Builder(String name, int sx, int sy, int sz) throws java.io.IOException {
            if (sx <= 0 || sy <= 0 || sz <= 0 || (long) sx * sy * sz > MAX_VOLUME) {
                throw new java.io.IOException("Too big to build (" + sx + "x" + sy + "x" + sz
                    + ", " + MAX_VOLUME + " blocks at most)");
            }
            this.name = name;
            this.sx = sx;
            this.sy = sy;
            this.sz = sz;
            this.blocks = new short[sx * sy * sz];
            // Interning air first gives it index 0, so the zero-filled blocks array already means
            // every cell is air.
            id(Blocks.AIR.defaultBlockState());
        }

        /**
         * Returns the existing index for a known state; otherwise appends the state, so indices
         * follow first use.
         */
        private short id(BlockState s) throws java.io.IOException {
            Short have = ids.get(s);
            if (have != null) return have;
            // Keeps the palette at most Short.MAX_VALUE entries, so every index (0 to 32766) stays
            // a non-negative short.
            if (palette.size() >= Short.MAX_VALUE) {
                throw new java.io.IOException("Too many different blocks");
            }
            short n = (short) palette.size();
            palette.add(s);
            ids.put(s, n);
            return n;
        }

        public void set(int x, int y, int z, BlockState s) throws java.io.IOException {
            // Out-of-range coordinates are dropped silently, and before id() runs, so they add no
            // palette entry.
            if (x < 0 || y < 0 || z < 0 || x >= sx || y >= sy || z >= sz) return;
            blocks[x + z * sx + y * sx * sz] = id(s);
        }

        public Blueprint build() {
            // The palette is copied into an unmodifiable list; the blocks array is handed over as
            // it is.
            return new Blueprint(name, sx, sy, sz, java.util.List.copyOf(palette), blocks);
        }
    }

    // --- Save and load -------------------------------------------------

    public CompoundTag save() {
        // The tag holds name, size as three ints, palette as block-state compounds in index order,
        // and data as the packed indices.
        CompoundTag t = new CompoundTag();
        t.putString("name", name);
        t.putIntArray("size", new int[]{sizeX, sizeY, sizeZ});
        net.minecraft.nbt.ListTag pal = new net.minecraft.nbt.ListTag();
        for (BlockState s : palette) {
            pal.add(NbtUtils.writeBlockState(s));
        }
        t.put("palette", pal);
        // A build is mostly air, so short varints pack it tightly.
        java.io.ByteArrayOutputStream data = new java.io.ByteArrayOutputStream(blocks.length);
        for (short b : blocks) {
            // Each index is read as unsigned and written in 7-bit groups, low group first, with
            // the high bit set on every byte except the last. Example: 300 writes (300 & 0x7f) |
            // 0x80 = 172, then 300 >>> 7 = 2. Indices below 128 take one byte.
            int v = b & 0xffff;
            while ((v & ~0x7f) != 0) {
                data.write((v & 0x7f) | 0x80);
                v >>>= 7;
            }
            data.write(v);
        }
        t.putByteArray("data", data.toByteArray());
        return t;
    }

    public static Blueprint load(CompoundTag t) throws java.io.IOException {
        int[] size = t.getIntArray("size");
        if (size.length != 3) throw new java.io.IOException("No size");
        // Same bounds as the Builder, checked in long before the cells array is allocated.
        if (size[0] <= 0 || size[1] <= 0 || size[2] <= 0
                || (long) size[0] * size[1] * size[2] > MAX_VOLUME) {
            throw new java.io.IOException("Bad size");
        }
        net.minecraft.nbt.ListTag pal = t.getList("palette", Tag.TAG_COMPOUND);
        java.util.List<BlockState> palette = new java.util.ArrayList<>(pal.size());
        HolderGetter<Block> blocks =
            BuiltInRegistries.BLOCK.asLookup();
        for (int i = 0; i < pal.size(); i++) {
            palette.add(NbtUtils.readBlockState(blocks, pal.getCompound(i)));
        }
        byte[] data = t.getByteArray("data");
        short[] cells = new short[size[0] * size[1] * size[2]];
        int pos = 0;
        // Exactly one varint is read per cell; trailing bytes after the last cell are ignored.
        for (int i = 0; i < cells.length; i++) {
            int v = 0, shift = 0, by;
            do {
                if (pos >= data.length) throw new java.io.IOException("Short data");
                by = data[pos++];
                v |= (by & 0x7f) << shift;
                shift += 7;
            } while ((by & 0x80) != 0 && shift <= 21);
            // A varint may be at most four bytes long.
            if ((by & 0x80) != 0) throw new java.io.IOException("Bad data");
            // With an empty palette every index fails here, so such a tag never loads.
            if (v >= palette.size()) throw new java.io.IOException("Bad palette index");
            cells[i] = (short) v;
        }
        return new Blueprint(t.getString("name"), size[0], size[1], size[2],
            java.util.List.copyOf(palette), cells);
    }

    public byte[] toBytes() throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        NbtIo.writeCompressed(save(), out);
        return out.toByteArray();
    }

    /**
     * Reads the tag with a 256 MiB accounter, then load() validates it.
     */
    public static Blueprint fromBytes(byte[] bytes) throws java.io.IOException {
        // The accounter caps how much the decompressed tag may take.
        CompoundTag t = NbtIo.readCompressed(
            new java.io.ByteArrayInputStream(bytes), NbtAccounter.create(256L * 1024 * 1024));
        return load(t);
    }

    /** Catalogue key: the client sends the hash, the server asks for the body
        only when it has not stored that blueprint before. */
    public static String hash(byte[] bytes) {
        // Gives 40 lowercase hex digits. A missing SHA-1 provider is turned into an unchecked
        // exception, so callers need no checked handling.
        try {
            return java.util.HexFormat.of().formatHex(
                java.security.MessageDigest.getInstance("SHA-1").digest(bytes));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
