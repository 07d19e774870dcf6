// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket: only what WaywardCraft uses.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class ClientboundTeleportEntityPacket implements Packet<ClientGamePacketListener> {
    private final int id;
    private final double x;
    private final double y;
    private final double z;
    private final float yRot;
    private final float xRot;
    private final boolean onGround;

    public ClientboundTeleportEntityPacket(Entity entity) {
        this.id = entity.getId();
        this.x = entity.getX();
        this.y = entity.getY();
        this.z = entity.getZ();
        // Angles stay full floats here; Minecraft packs each into one byte, 1/256 of a turn.
        this.yRot = entity.getYRot();
        this.xRot = entity.getXRot();
        this.onGround = entity.onGround();
    }

    public int getId() { return id; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public float getyRot() { return yRot; }
    public float getxRot() { return xRot; }
    public boolean isOnGround() { return onGround; }
}
