// Stand-in for Minecraft's server (dedicated, or integrated in singleplayer): players, one flat
// level, commands, ticks and the console. No game logic beyond what the mod calls.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.net.SocketAddress;
import java.util.List;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;

import standin.Host;

public class MinecraftServer {
    private final boolean dedicated;
    private boolean published;
    private final PlayerList playerList = new PlayerList();
    private final ServerLevel overworld = new ServerLevel(this, Level.OVERWORLD);
    private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();

    public MinecraftServer(boolean dedicated) {
        this.dedicated = dedicated;
    }

    public boolean isDedicatedServer() {
        return dedicated;
    }

    /** A dedicated server is always open; an integrated one once it is opened to LAN. */
    public boolean isPublished() {
        return dedicated || published;
    }

    public void publishServer() {
        published = true;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerLevel overworld() {
        return overworld;
    }

    /**
     * Runs the task at once on the calling thread. Minecraft's server runs a task at once only on
     * its own thread and queues one sent from any other thread.
     */
    public void execute(Runnable task) {
        task.run();
    }

    public void sendSystemMessage(Component message) {
        Host.print("[console] " + Host.describe(message));
    }

    public void start() {
        CommandRegistrationCallback.EVENT.invoker().register(commands, new CommandBuildContext() {
        }, dedicated ? Commands.CommandSelection.DEDICATED : Commands.CommandSelection.INTEGRATED);
    }

    /** Runs one command line; a parse error is sent to the source. */
    public int runCommand(CommandSourceStack source, String command) {
        // Only syntax errors are caught here, so an exception thrown inside a command escapes to
        // the caller. Minecraft reports such an exception to the source as a failed command.
        try {
            return commands.execute(command.startsWith("/") ? command.substring(1) : command, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
            return 0;
        }
    }

    /** A player connects: a null client is a client without the mod. */
    public ServerPlayer placeNewPlayer(String name, Minecraft client, SocketAddress address, double x, double y, double z) {
        ServerPlayer player = new ServerPlayer(overworld, name);
        player.setPos(x, y, z);
        player.connection = new ServerGamePacketListenerImpl(this, player, client, address);
        playerList.add(player);
        if (client != null) {
            client.joinWorld(player);
        }
        Host.print(name + " joined the game from " + address);
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection, new PacketSender() {
        }, this);
        return player;
    }

    public void tickServer() {
        for (ServerPlayer player : List.copyOf(playerList.getPlayers())) {
            player.connection.tick();
            if (playerList.getPlayer(player.getUUID()) == player) {
                player.tick();
            }
        }
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    public void stopServer() {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        for (ServerPlayer player : List.copyOf(playerList.getPlayers())) {
            player.connection.disconnect(Component.literal("Server closed"));
        }
    }
}
