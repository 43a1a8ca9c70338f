// Stand-in for Minecraft's Permission: a named permission.
package net.minecraft.server.permissions;

public record Permission(String id) {
}
