// Stand-in for Minecraft's Font: splits text into lines of a width, at 6 pixels a character.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public static final int CHAR_WIDTH = 6;

    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        String rest = text.getString();
        // Cuts at fixed character counts, while Minecraft measures glyphs and breaks at spaces.
        int perLine = Math.max(1, maxWidth / CHAR_WIDTH);
        List<FormattedCharSequence> lines = new ArrayList<>();
        while (rest.length() > perLine) {
            lines.add(new FormattedCharSequence(rest.substring(0, perLine)));
            rest = rest.substring(perLine);
        }
        lines.add(new FormattedCharSequence(rest));
        return lines;
    }
}
