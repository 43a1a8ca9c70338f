// Stand-in for Minecraft's LocalPlayer: the client's own player and the overlay message it shows.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

import standin.Host;

public class LocalPlayer extends Player {
    public final ClientPacketListener connection;
    public LocalPlayer(String name, ClientPacketListener connection) {
        super(name);
        this.connection = connection;
    }

    public void sendOverlayMessage(Component message) {
        Host.print("[overlay] " + Host.describe(message));
    }
}
