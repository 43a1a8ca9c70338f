// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection on the server.
// Its tick counts the ticks the client reports floating and kicks past 80, as a server without
// flight allowed does.
package net.minecraft.server.network;

import java.net.SocketAddress;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundClientCommandPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import standin.Host;

public class ServerGamePacketListenerImpl {
    private static final int MAX_FLYING_TICKS = 80;
    public final ServerPlayer player;
    private final MinecraftServer server;
    private final Minecraft client;
    private final SocketAddress address;
    private int aboveGroundTickCount;
    private int aboveGroundVehicleTickCount;
    private boolean clientIsFloating;
    private boolean connected = true;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player, Minecraft client, SocketAddress address) {
        this.server = server;
        this.player = player;
        this.client = client;
        this.address = address;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    /** The local client at the other end, or null for a client without the mod. */
    public Minecraft getClient() {
        return client;
    }

    /**
     * Sleeping and riding are not checked, and vehicle ticks are never counted. Minecraft's check
     * skips sleeping or riding players and kicks a client whose vehicle floats too long.
     */
    public void tick() {
        if (clientIsFloating && !player.isDeadOrDying()) {
            if (++aboveGroundTickCount > MAX_FLYING_TICKS) {
                disconnect(Component.literal("Flying is not enabled on this server"));
            }
        } else {
            clientIsFloating = false;
            aboveGroundTickCount = 0;
        }
    }

    public void handleMovePlayer(ServerboundMovePlayerPacket packet) {
        player.setPos(packet.x(), packet.y(), packet.z());
        // Floating here means not on the ground and above height 64. Minecraft also tests the
        // blocks around the player, the game mode and whether the player may fly.
        clientIsFloating = !packet.onGround() && packet.y() > ServerLevel.GROUND_Y;
    }

    public void handleMoveVehicle(ServerboundMoveVehiclePacket packet) {
        player.setPos(packet.x(), packet.y(), packet.z());
    }

    public void resetFlyingTicks() {
        aboveGroundTickCount = 0;
        aboveGroundVehicleTickCount = 0;
    }

    public void handleClientCommand(ServerboundClientCommandPacket packet) {
        if (packet.action() == ServerboundClientCommandPacket.Action.PERFORM_RESPAWN && player.isDeadOrDying()) {
            player.respawn();
        }
    }

    public void disconnect(Component reason) {
        if (!connected) return;
        connected = false;
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(this, server);
        server.getPlayerList().remove(player);
        Host.print("[disconnect] " + player.getName().getString() + ": " + Host.describe(reason));
        if (client != null) {
            client.leaveWorld();
        }
    }

    public SocketAddress getRemoteAddress() {
        return address;
    }
}
