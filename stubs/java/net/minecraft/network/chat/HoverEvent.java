// Stand-in for Minecraft's HoverEvent: text shown under the pointer.
package net.minecraft.network.chat;

public interface HoverEvent {
    record ShowText(Component value) implements HoverEvent {
    }
}
