// Stand-in for Minecraft's ServerboundMovePlayerPacket: the position a client reports.
package net.minecraft.network.protocol.game;

public record ServerboundMovePlayerPacket(double x, double y, double z, boolean onGround) {
}
