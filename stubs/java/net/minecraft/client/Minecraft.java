// Stand-in for Minecraft's client: the one local client with its options, player, screen and Gui.
package net.minecraft.client;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import standin.Host;

public class Minecraft {
    public static final int GUI_WIDTH = 427;
    public static final int GUI_HEIGHT = 240;
    private static final Minecraft INSTANCE = new Minecraft();

    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui = new Gui(this);
    public LocalPlayer player;
    public Screen screen;
    private MinecraftServer singleplayerServer;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /**
     * Null only closes here, while Minecraft puts the title screen in its place when no world is
     * loaded.
     */
    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) {
            screen.init(this, GUI_WIDTH, GUI_HEIGHT);
            Host.print("[screen] " + screen.getTitle().getString() + " opened");
        } else {
            Host.print("[screen] closed");
        }
    }

    public void execute(Runnable task) {
        // Runs at once, while Minecraft queues tasks sent from other threads onto its own thread.
        task.run();
    }

    /** The integrated server in singleplayer, null on a dedicated server. */
    public MinecraftServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public void setSingleplayerServer(MinecraftServer server) {
        this.singleplayerServer = server;
    }

    public void joinWorld(ServerPlayer serverPlayer) {
        player = new LocalPlayer(serverPlayer.getName().getString(), new ClientPacketListener(new Connection(serverPlayer)));
        player.setPos(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ());
    }

    public void leaveWorld() {
        player = null;
        screen = null;
    }

    public void tick() {
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }
}
