// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket: only what WaywardCraft uses.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ClientboundSetEntityMotionPacket implements Packet<ClientGamePacketListener> {
    private final int id;
    private final double xa;
    private final double ya;
    private final double za;

    public ClientboundSetEntityMotionPacket(Entity entity) {
        this(entity.getId(), entity.getDeltaMovement());
    }

    public ClientboundSetEntityMotionPacket(int id, Vec3 motion) {
        this.id = id;
        // Clamped to ±3.9 as in Minecraft, but kept as a double; Minecraft stores it in 1/8000
        // steps.
        this.xa = Math.max(-3.9, Math.min(3.9, motion.x));
        this.ya = Math.max(-3.9, Math.min(3.9, motion.y));
        this.za = Math.max(-3.9, Math.min(3.9, motion.z));
    }

    public int getId() { return id; }
    public double getXa() { return xa; }
    public double getYa() { return ya; }
    public double getZa() { return za; }
}
