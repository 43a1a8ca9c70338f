// Stand-in for Minecraft's FormattedCharSequence: one line of text split by Font.
package net.minecraft.util;

public record FormattedCharSequence(String text) {
}
