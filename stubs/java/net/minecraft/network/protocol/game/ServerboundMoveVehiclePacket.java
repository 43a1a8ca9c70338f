// Stand-in for Minecraft's ServerboundMoveVehiclePacket: the vehicle position a client reports.
package net.minecraft.network.protocol.game;

public record ServerboundMoveVehiclePacket(double x, double y, double z) {
}
