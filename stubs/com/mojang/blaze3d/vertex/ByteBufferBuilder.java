// Stand-in for Mojang's com.mojang.blaze3d.vertex.ByteBufferBuilder: only what WaywardCraft uses.
package com.mojang.blaze3d.vertex;

/** A native byte buffer in the game; here it only remembers its capacity. */
public class ByteBufferBuilder implements AutoCloseable {
    private final int capacity;
    private boolean closed;

    public ByteBufferBuilder(int capacity) {
        this.capacity = capacity;
    }

    public int capacity() {
        return capacity;
    }

    @Override
    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }
}
