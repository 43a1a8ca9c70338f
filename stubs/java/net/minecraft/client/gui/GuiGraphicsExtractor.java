// Stand-in for Minecraft's GuiGraphicsExtractor: records the texts drawn, so the host can show a
// screen as text. Filled rectangles are not recorded.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.FormattedCharSequence;

public class GuiGraphicsExtractor {
    private final List<String> texts = new ArrayList<>();

    public List<String> getTexts() {
        return texts;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
    }

    public void text(Font font, String text, int x, int y, int color) {
        texts.add(text);
    }

    public void centeredText(Font font, String text, int x, int y, int color) {
        texts.add(text);
    }

    public void centeredText(Font font, FormattedCharSequence text, int x, int y, int color) {
        texts.add(text.text());
    }
}
