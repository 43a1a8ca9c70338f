// Stand-in for Minecraft's PlayerList: the players online; whether a player was dead is kept
// across a leave and a rejoin, as the server's player data would keep it.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Set<UUID> deadOnLeave = new HashSet<>();

    public ServerPlayer getPlayer(UUID uuid) {
        for (ServerPlayer player : players) {
            if (player.getUUID().equals(uuid)) return player;
        }
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) {
            if (player.getName().getString().equals(name)) return player;
        }
        return null;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public void add(ServerPlayer player) {
        players.add(player);
        if (deadOnLeave.remove(player.getUUID())) player.die();
    }

    public void remove(ServerPlayer player) {
        players.remove(player);
        if (player.isDeadOrDying()) deadOnLeave.add(player.getUUID());
    }
}
