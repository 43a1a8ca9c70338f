// Stand-in for Minecraft's AbstractWidget: bounds, label, visibility and focus of a widget.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    /**
     * Final here with no setter, unlike Minecraft's widget, which has setX.
     */
    private final int x;
    private int y;
    private final int width;
    private final int height;
    private Component message;
    private boolean focused;
    public boolean visible = true;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    public boolean isFocused() {
        return focused;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    public abstract void extractRenderState(GuiGraphicsExtractor graphics);
}
