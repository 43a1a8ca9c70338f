// Stand-in for Minecraft's Permissions: the gamemaster level that ops hold.
package net.minecraft.server.permissions;

public final class Permissions {
    public static final Permission COMMANDS_GAMEMASTER = new Permission("commands.gamemaster");
}
