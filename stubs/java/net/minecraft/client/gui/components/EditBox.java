// Stand-in for Minecraft's EditBox: a text field with its value (cut at its max length) and hint.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private Component hint;
    private int maxLength = 32;
    private boolean bordered = true;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value.length() > maxLength ? value.substring(0, maxLength) : value;
    }

    public Component getHint() {
        return hint;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        setValue(value);
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics) {
        if (!value.isEmpty()) {
            // Text sits 4 pixels in even when unbordered, while Minecraft draws an unbordered
            // box's text at its left edge and top.
            graphics.text(font, value, getX() + 4, getY() + 6, 0xFFE0E0E0);
        } else if (hint != null && !isFocused()) {
            graphics.text(font, hint.getString(), getX() + 4, getY() + 6, 0xFF808080);
        }
    }
}
