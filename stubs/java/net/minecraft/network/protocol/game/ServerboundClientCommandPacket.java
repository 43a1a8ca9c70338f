// Stand-in for Minecraft's ServerboundClientCommandPacket: a client's request, such as respawn.
package net.minecraft.network.protocol.game;

public record ServerboundClientCommandPacket(Action action) {
    public enum Action {
        PERFORM_RESPAWN
    }
}
