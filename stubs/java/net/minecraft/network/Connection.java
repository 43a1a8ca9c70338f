// Stand-in for Minecraft's Connection, client side: closing it disconnects the player on the server.
package net.minecraft.network;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class Connection {
    private final ServerPlayer serverPlayer;

    public Connection(ServerPlayer serverPlayer) {
        this.serverPlayer = serverPlayer;
    }

    public ServerPlayer getServerPlayer() {
        return serverPlayer;
    }

    public void disconnect(Component reason) {
        serverPlayer.connection.disconnect(reason);
    }
}
