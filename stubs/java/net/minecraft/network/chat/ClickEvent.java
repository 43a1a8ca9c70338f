// Stand-in for Minecraft's ClickEvent: run a command, or put it in the chat box.
package net.minecraft.network.chat;

public interface ClickEvent {
    String command();

    record RunCommand(String command) implements ClickEvent {
    }

    record SuggestCommand(String command) implements ClickEvent {
    }
}
