// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundPlayerActionPacket: only the block-breaking actions the game mode takes.
package net.minecraft.network.protocol.game;

public class ServerboundPlayerActionPacket {
    public enum Action {
        START_DESTROY_BLOCK,
        ABORT_DESTROY_BLOCK,
        STOP_DESTROY_BLOCK
    }
}
