// Stand-in for Minecraft's ChatType: Bound names who a chat line is from.
package net.minecraft.network.chat;

public final class ChatType {
    public record Bound(Component name) {
    }
}
