// Stand-in for Minecraft's PlayerChatMessage: a chat line a player sent.
package net.minecraft.network.chat;

public record PlayerChatMessage(String content) {
}
