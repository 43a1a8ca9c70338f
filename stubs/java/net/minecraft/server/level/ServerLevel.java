// Stand-in for Minecraft's ServerLevel: a flat world at ground height 64 that records the chunks loaded.
package net.minecraft.server.level;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    public static final double GROUND_Y = 64;
    private final MinecraftServer server;
    private final Set<String> loadedChunks = new LinkedHashSet<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(false, dimension);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    /**
     * Only records the coordinates and returns nothing; Minecraft's getChunk loads the chunk and
     * returns it.
     */
    public void getChunk(int chunkX, int chunkZ) {
        loadedChunks.add(chunkX + "," + chunkZ);
    }

    public Set<String> getLoadedChunks() {
        return loadedChunks;
    }
}
