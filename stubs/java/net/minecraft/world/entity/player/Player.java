// Stand-in for Minecraft's Player: an entity with a name, on either side.
package net.minecraft.world.entity.player;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

public abstract class Player extends Entity {
    private final String name;

    protected Player(String name) {
        super(offlineUuid(name));
        this.name = name;
    }

    /** The UUID a server in offline mode derives from the name. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public Component getName() {
        return Component.literal(name);
    }
}
