// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundPlayerLookAtPacket: only what WaywardCraft uses.
package net.minecraft.network.protocol.game;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.network.protocol.Packet;

public class ClientboundPlayerLookAtPacket implements Packet<ClientGamePacketListener> {
    private final EntityAnchorArgument.Anchor fromAnchor;
    private final double x;
    private final double y;
    private final double z;

    /**
     * Only the fixed-point form exists here; Minecraft's packet can also aim at an entity.
     */
    public ClientboundPlayerLookAtPacket(EntityAnchorArgument.Anchor fromAnchor, double x, double y, double z) {
        this.fromAnchor = fromAnchor;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public EntityAnchorArgument.Anchor getFromAnchor() { return fromAnchor; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
}
