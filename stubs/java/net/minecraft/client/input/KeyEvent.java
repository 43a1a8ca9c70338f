// Stand-in for Minecraft's KeyEvent: a key press (257 Enter, 256 Escape).
package net.minecraft.client.input;

public record KeyEvent(int key) {
}
