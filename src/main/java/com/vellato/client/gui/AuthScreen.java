/*
 * Base for the auth screens. It draws a centered panel over a full-screen fill, sized from the
 * window and the subclass's getPanelHeight, then lets the subclass add text. It holds one error
 * and one success message, each shown for five seconds after it is set, and a countdown running
 * from construction. Escape does not close it and the game keeps running while it is open.
 */
package com.vellato.client.gui;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public abstract class AuthScreen extends Screen {

    /**
     * The setters keep error and success exclusive: each blanks the other's text.
     */
    protected String errorMessage = "";
    protected long errorMessageTime = 0;
    protected String successMessage = "";
    protected long successMessageTime = 0;
    protected int loginTimeoutSeconds;
    /**
     * Set in the constructor, so the countdown runs from creation, not from first display.
     */
    protected long screenOpenTime;

    protected static final int ACCENT_COLOR = 0xFF6478FF;
    protected static final int PANEL_BG = 0xD0181828;
    protected static final int PANEL_BORDER = 0x406478FF;
    protected static final int ERROR_COLOR = 0xFFFF5555;
    protected static final int SUCCESS_COLOR = 0xFF55FF55;

    protected AuthScreen(Component title, int loginTimeoutSeconds) {
        super(title);
        this.loginTimeoutSeconds = loginTimeoutSeconds;
        this.screenOpenTime = System.currentTimeMillis();
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    public void setErrorMessage(String message) {
        this.errorMessage = message;
        this.errorMessageTime = System.currentTimeMillis();
        this.successMessage = "";
    }

    public void setSuccessMessage(String message) {
        this.successMessage = message;
        this.successMessageTime = System.currentTimeMillis();
        this.errorMessage = "";
    }

    protected abstract int getPanelHeight();

    /**
     * At most 320 px wide with 20 px side margins. For example, a 300 px window gives 260, placed
     * at x 20.
     */
    protected int getPanelWidth() {
        return Math.min(320, width - 40);
    }

    protected int getPanelX() {
        return (width - getPanelWidth()) / 2;
    }

    protected int getPanelY() {
        return (height - getPanelHeight()) / 2;
    }

    /**
     * Elapsed time is truncated to whole seconds: a 60 s timeout with 12.7 s elapsed gives 48. It
     * is clamped at 0, so a timeout of 0 always yields 0.
     */
    protected int getRemainingSeconds() {
        long elapsed = (System.currentTimeMillis() - screenOpenTime) / 1000;
        int remaining = loginTimeoutSeconds - (int) elapsed;
        return Math.max(0, remaining);
    }

    /**
     * Layers are drawn in order (base background, screen-wide fill, panel, subclass text), so each
     * covers the last.
     */
    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        graphics.fill(0, 0, width, height, 0x80000000);
        renderPanel(graphics);
        renderCustomText(graphics);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * The 3 px accent strip covers the top edge, so only the left, right and bottom edges get 1 px
     * border lines.
     */
    protected void renderPanel(GuiGraphicsExtractor graphics) {
        int x = getPanelX();
        int y = getPanelY();
        int w = getPanelWidth();
        int h = getPanelHeight();

        // Panel background
        graphics.fill(x, y, x + w, y + h, PANEL_BG);

        // Top accent strip
        graphics.fill(x, y, x + w, y + 3, ACCENT_COLOR);

        // Border lines
        graphics.fill(x, y, x + 1, y + h, PANEL_BORDER);
        graphics.fill(x + w - 1, y, x + w, y + h, PANEL_BORDER);
        graphics.fill(x, y + h - 1, x + w, y + h, PANEL_BORDER);
    }

    protected abstract void renderCustomText(GuiGraphicsExtractor graphics);

    protected void renderTitle(GuiGraphicsExtractor graphics, String title) {
        graphics.centeredText(font, title, width / 2, getPanelY() + 10, 0xFFFFFFFF);
    }

    /**
     * Both messages share one spot 28 px above the panel bottom. They wrap to the panel width
     * minus 20 at 10 px per line and disappear 5000 ms after being set. Each setter blanks the
     * other message, so they do not normally overlap.
     */
    protected void renderError(GuiGraphicsExtractor graphics) {
        if (!errorMessage.isEmpty() && (System.currentTimeMillis() - errorMessageTime < 5000)) {
            int y = getPanelY() + getPanelHeight() - 28;
            int maxWidth = getPanelWidth() - 20;
            List<FormattedCharSequence> lines = font.split(Component.literal(errorMessage), maxWidth);
            for (int i = 0; i < lines.size(); i++) {
                graphics.centeredText(font, lines.get(i), width / 2, y + i * 10, ERROR_COLOR);
            }
        }

        if (!successMessage.isEmpty() && (System.currentTimeMillis() - successMessageTime < 5000)) {
            int y = getPanelY() + getPanelHeight() - 28;
            int maxWidth = getPanelWidth() - 20;
            List<FormattedCharSequence> lines = font.split(Component.literal(successMessage), maxWidth);
            for (int i = 0; i < lines.size(); i++) {
                graphics.centeredText(font, lines.get(i), width / 2, y + i * 10, SUCCESS_COLOR);
            }
        }
    }

    /**
     * Drawn 14 px above the panel bottom, turning red at 10 seconds or fewer.
     */
    protected void renderCountdown(GuiGraphicsExtractor graphics) {
        int remaining = getRemainingSeconds();
        int color = remaining <= 10 ? ERROR_COLOR : 0xFFAAAAAA;
        String text = "剩余时间: " + remaining + " 秒";
        graphics.centeredText(font, text, width / 2, getPanelY() + getPanelHeight() - 14, color);
    }
}
