/*
 * Shows the VellaTo settings as editable fields and toggle buttons in a scrollable in-game screen,
 * and sends the edited values as one ConfigSavePayload. The constructor stores the starting
 * values. init lays out every widget shifted up by scrollOffset, and it runs again through
 * rebuildWidgets on each scroll step and each storage toggle; addField carries typed text across
 * those rebuilds. extractRenderState draws the labels, scrollbar and status line at the same row
 * offsets init uses, so the two must change together. saveConfig parses and checks the fields,
 * sends the payload and sets a status message that shows for three seconds.
 */
package com.vellato.client.gui;

import com.vellato.network.VellaToPackets;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * 游戏内配置界面，用于编辑 VellaTo 配置
 * 支持滚轮滚动查看全部内容
 */
public class ConfigScreen
extends Screen {
    /**
     * Each rebuild replaces these boxes, and the fields always hold the newest instance, so
     * saveConfig reads the text currently on screen.
     */
    private EditBox loginTimeoutField;
    private EditBox maxAttemptsField;
    private EditBox lockDurationField;
    private EditBox bcryptCostField;
    private EditBox ipAutoLoginDurationField;
    /**
     * Only the toggle button flips this and init never resets it, so the choice survives scrolling
     * and storage switches.
     */
    private boolean ipAutoLoginEnabled;
    /**
     * Index into both STORAGE_TYPES and STORAGE_LABELS, so the two arrays must keep the same
     * order; 2 is the MySQL entry whose extra six rows init and extractRenderState add.
     */
    private int storageIndex;
    private Button toggleStorageBtn;
    private static final String[] STORAGE_TYPES = new String[]{"json", "sqlite", "mysql"};
    private static final String[] STORAGE_LABELS = new String[]{"\u00a7aJSON", "\u00a7bSQLite", "\u00a7cMySQL"};
    private EditBox flightGracePeriodField;
    /**
     * The MySQL boxes stay null until the storage type is first set to MySQL. After that they stay
     * set even when another type is chosen, so saveConfig then reads their last text.
     */
    private EditBox mysqlHostField;
    private EditBox mysqlPortField;
    private EditBox mysqlDatabaseField;
    private EditBox mysqlUsernameField;
    private EditBox mysqlPasswordField;
    private EditBox mysqlPoolSizeField;
    /**
     * extractRenderState shows statusMessage only while less than 3000 ms have passed since
     * statusTime.
     */
    private String statusMessage = "";
    private long statusTime = 0L;
    /**
     * Starting values from the constructor. They fill each box only on its first creation, and
     * edits never write back to them; saveConfig falls back to the MySQL ones when those boxes
     * were never made.
     */
    private int loginTimeout;
    private int maxAttempts;
    private int lockDuration;
    private int bcryptCost;
    private int ipAutoLoginDuration;
    private int flightGracePeriod;
    private String mysqlHost;
    private int mysqlPort;
    private String mysqlDatabase;
    private String mysqlUsername;
    private String mysqlPassword;
    private int mysqlPoolSize;
    private int scrollOffset = 0;
    private int maxScroll = 0;

    /**
     * storageType is matched without regard to case. Anything other than mysql or sqlite, null
     * included, selects index 0 (json), because equalsIgnoreCase on a literal returns false for
     * null.
     */
    public ConfigScreen(int loginTimeout, int maxAttempts, int lockDuration, int bcryptCost, boolean ipAutoLogin, int ipAutoLoginDuration, String storageType, int flightGracePeriod, String mysqlHost, int mysqlPort, String mysqlDatabase, String mysqlUsername, String mysqlPassword, int mysqlPoolSize) {
        super(Component.literal("VellaTo Config"));
        this.loginTimeout = loginTimeout;
        this.maxAttempts = maxAttempts;
        this.lockDuration = lockDuration;
        this.bcryptCost = bcryptCost;
        this.ipAutoLoginEnabled = ipAutoLogin;
        this.ipAutoLoginDuration = ipAutoLoginDuration;
        this.flightGracePeriod = flightGracePeriod;
        this.mysqlHost = mysqlHost;
        this.mysqlPort = mysqlPort;
        this.mysqlDatabase = mysqlDatabase;
        this.mysqlUsername = mysqlUsername;
        this.mysqlPassword = mysqlPassword;
        this.mysqlPoolSize = mysqlPoolSize;
        if ("mysql".equalsIgnoreCase(storageType)) {
            this.storageIndex = 2;
        } else {
            this.storageIndex = "sqlite".equalsIgnoreCase(storageType) ? 1 : 0;
        }
    }

    /**
     * Eight base rows of 24 plus 50 gives 242 pixels; with MySQL six more rows give 386. init uses
     * this for maxScroll and extractRenderState uses it for the thumb size.
     */
    private int getContentHeight() {
        int gap = 24;
        int baseHeight = gap * 8 + 50;
        if (this.storageIndex == 2) {
            baseHeight += gap * 6;
        }
        return baseHeight;
    }

    protected void init() {
        super.init();
        int centerX = this.width / 2;
        int fieldW = 60;
        int widerFieldW = 120;
        int labelX = centerX - 155;
        int fieldX = centerX + 50;
        int gap = 24;
        int topMargin = 30;
        int bottomReserved = 55;
        // Visible band between the title area and the button strip. For example, height 240 gives
        // 240 - 30 - 55 = 155, so JSON content of 242 gives maxScroll 87, and MySQL content of 386
        // gives 231.
        int availableHeight = this.height - topMargin - bottomReserved;
        int contentHeight = this.getContentHeight();
        this.maxScroll = Math.max(0, contentHeight - availableHeight);
        // A resize, or a switch away from MySQL, can shrink maxScroll below the current offset, so
        // the offset is clamped back into range.
        if (this.scrollOffset > this.maxScroll) {
            this.scrollOffset = this.maxScroll;
        }
        if (this.scrollOffset < 0) {
            this.scrollOffset = 0;
        }
        // Widgets are placed even when their row falls outside the visible band; only the labels
        // in extractRenderState are checked against it.
        int startY = topMargin - this.scrollOffset;
        this.loginTimeoutField = this.addField(this.loginTimeoutField, fieldX, startY, fieldW, String.valueOf(this.loginTimeout));
        this.maxAttemptsField = this.addField(this.maxAttemptsField, fieldX, startY + gap, fieldW, String.valueOf(this.maxAttempts));
        this.lockDurationField = this.addField(this.lockDurationField, fieldX, startY + gap * 2, fieldW, String.valueOf(this.lockDuration));
        this.bcryptCostField = this.addField(this.bcryptCostField, fieldX, startY + gap * 3, fieldW, String.valueOf(this.bcryptCost));
        // Flipping this toggle changes no layout, so the button only relabels itself instead of
        // rebuilding the screen.
        Button toggleIpBtn = Button.builder(Component.literal(this.ipAutoLoginEnabled ? "\u00a7a\u5f00\u542f" : "\u00a7c\u5173\u95ed"), btn -> {
            this.ipAutoLoginEnabled = !this.ipAutoLoginEnabled;
            btn.setMessage(Component.literal(this.ipAutoLoginEnabled ? "\u00a7a\u5f00\u542f" : "\u00a7c\u5173\u95ed"));
        }).bounds(fieldX, startY + gap * 4, fieldW, 20).build();
        this.addRenderableWidget(toggleIpBtn);
        this.ipAutoLoginDurationField = this.addField(this.ipAutoLoginDurationField, fieldX, startY + gap * 5, fieldW, String.valueOf(this.ipAutoLoginDuration));
        // Cycles 0, 1, 2, 0. Scroll resets and the screen rebuilds because choosing or leaving
        // MySQL adds or removes six rows and changes the content height.
        this.toggleStorageBtn = Button.builder(Component.literal(STORAGE_LABELS[this.storageIndex]), btn -> {
            this.storageIndex = (this.storageIndex + 1) % STORAGE_TYPES.length;
            btn.setMessage(Component.literal(STORAGE_LABELS[this.storageIndex]));
            this.scrollOffset = 0;
            this.rebuildWidgets();
        }).bounds(fieldX, startY + gap * 6, widerFieldW, 20).build();
        this.addRenderableWidget(this.toggleStorageBtn);
        this.flightGracePeriodField = this.addField(this.flightGracePeriodField, fieldX, startY + gap * 7, fieldW, String.valueOf(this.flightGracePeriod));
        if (this.storageIndex == 2) {
            int mysqlStartY = startY + gap * 8;
            this.mysqlHostField = this.addField(this.mysqlHostField, fieldX, mysqlStartY, widerFieldW, this.mysqlHost);
            this.mysqlPortField = this.addField(this.mysqlPortField, fieldX, mysqlStartY + gap, fieldW, String.valueOf(this.mysqlPort));
            this.mysqlDatabaseField = this.addField(this.mysqlDatabaseField, fieldX, mysqlStartY + gap * 2, widerFieldW, this.mysqlDatabase);
            this.mysqlUsernameField = this.addField(this.mysqlUsernameField, fieldX, mysqlStartY + gap * 3, widerFieldW, this.mysqlUsername);
            this.mysqlPasswordField = this.addField(this.mysqlPasswordField, fieldX, mysqlStartY + gap * 4, widerFieldW, this.mysqlPassword);
            this.mysqlPoolSizeField = this.addField(this.mysqlPoolSizeField, fieldX, mysqlStartY + gap * 5, fieldW, String.valueOf(this.mysqlPoolSize));
        }
        // The save and cancel buttons sit at a fixed height - 40 and ignore scrollOffset, so they
        // stay below the scrolling rows.
        int btnY = this.height - bottomReserved + 15;
        Button saveBtn = Button.builder(Component.literal("\u00a7a\u4fdd\u5b58\u914d\u7f6e"), btn -> this.saveConfig()).bounds(centerX - 65, btnY, 60, 20).build();
        this.addRenderableWidget(saveBtn);
        Button cancelBtn = Button.builder(Component.literal("\u00a7c\u53d6\u6d88"), btn -> this.onClose()).bounds(centerX + 5, btnY, 60, 20).build();
        this.addRenderableWidget(cancelBtn);
    }

    /**
     * A field made again by a rebuild keeps the text of the one it replaces; the value the screen
     * was opened with fills it only the first time.
     */
    private EditBox addField(EditBox previous, int x, int y, int w, String value) {
        EditBox box = new EditBox(this.font, x, y, w, 18, Component.literal(""));
        // The 64-character limit applies to every field, host and password included.
        box.setMaxLength(64);
        box.setValue(previous != null ? previous.getValue() : value);
        box.setBordered(true);
        this.addRenderableWidget(box);
        return box;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // One wheel notch of 1.0 moves 12 pixels, and a positive amount scrolls toward the top.
        // For example, offset 30 with amount -1 gives 42, which is then clamped into 0..maxScroll.
        int newScroll = this.scrollOffset - (int)(verticalAmount * 12.0);
        newScroll = Math.max(0, Math.min(newScroll, this.maxScroll));
        if (newScroll != this.scrollOffset) {
            this.scrollOffset = newScroll;
            this.rebuildWidgets();
        }
        // The event is always consumed, even when the offset is already at a limit and nothing is
        // rebuilt.
        return true;
    }

    /**
     * Any NumberFormatException, including one from the MySQL port or pool size, jumps to the
     * catch. There break save skips the success message, while a completed send falls out of the
     * try and sets it.
     */
    private void saveConfig() {
        save: {
            try {
                int lt = Integer.parseInt(this.loginTimeoutField.getValue().trim());
                int ma = Integer.parseInt(this.maxAttemptsField.getValue().trim());
                int ld = Integer.parseInt(this.lockDurationField.getValue().trim());
                int bc = Integer.parseInt(this.bcryptCostField.getValue().trim());
                int ild = Integer.parseInt(this.ipAutoLoginDurationField.getValue().trim());
                int fgp = Integer.parseInt(this.flightGracePeriodField.getValue().trim());
                // The checks run in this order, and the first value out of range sets its message
                // and returns without sending: bcrypt 10–14, timeout at least 10, attempts at
                // least 1, lock duration at least 1, auto-login duration and grace period not
                // negative.
                if (bc < 10 || bc > 14) {
                    this.statusMessage = "\u00a7cbcrypt\u5f3a\u5ea6\u5fc5\u987b\u572810-14\u4e4b\u95f4";
                    this.statusTime = System.currentTimeMillis();
                    return;
                }
                if (lt < 10) {
                    this.statusMessage = "\u00a7c\u8d85\u65f6\u65f6\u95f4\u4e0d\u80fd\u5c11\u4e8e10\u79d2";
                    this.statusTime = System.currentTimeMillis();
                    return;
                }
                if (ma < 1) {
                    this.statusMessage = "\u00a7c\u6700\u5927\u5c1d\u8bd5\u6b21\u6570\u4e0d\u80fd\u5c11\u4e8e1";
                    this.statusTime = System.currentTimeMillis();
                    return;
                }
                if (ld < 1) {
                    this.statusMessage = "\u00a7c\u9501\u5b9a\u65f6\u957f\u4e0d\u80fd\u5c11\u4e8e1\u5206\u949f";
                    this.statusTime = System.currentTimeMillis();
                    return;
                }
                if (ild < 0) {
                    this.statusMessage = "\u00a7c\u81ea\u52a8\u767b\u5f55\u65f6\u6548\u4e0d\u80fd\u4e3a\u8d1f\u6570";
                    this.statusTime = System.currentTimeMillis();
                    return;
                }
                if (fgp < 0) {
                    this.statusMessage = "\u00a7c\u98de\u884c\u8c41\u514d\u671f\u4e0d\u80fd\u4e3a\u8d1f\u6570";
                    this.statusTime = System.currentTimeMillis();
                    return;
                }
                // The storage type is sent as the lowercase name from STORAGE_TYPES, not as the
                // coloured label.
                String storageType = STORAGE_TYPES[this.storageIndex];
                // A null box means MySQL was never selected in this screen, so the value passed to
                // the constructor is sent unchanged.
                String mHost = this.mysqlHostField != null ? this.mysqlHostField.getValue().trim() : this.mysqlHost;
                int mPort = this.mysqlPortField != null ? Integer.parseInt(this.mysqlPortField.getValue().trim()) : this.mysqlPort;
                String mDatabase = this.mysqlDatabaseField != null ? this.mysqlDatabaseField.getValue().trim() : this.mysqlDatabase;
                String mUsername = this.mysqlUsernameField != null ? this.mysqlUsernameField.getValue().trim() : this.mysqlUsername;
                String mPassword = this.mysqlPasswordField != null ? this.mysqlPasswordField.getValue().trim() : this.mysqlPassword;
                int mPoolSize = this.mysqlPoolSizeField != null ? Integer.parseInt(this.mysqlPoolSizeField.getValue().trim()) : this.mysqlPoolSize;
                ClientPlayNetworking.send(new VellaToPackets.ConfigSavePayload(lt, ma, ld, bc, this.ipAutoLoginEnabled, ild, storageType, fgp, mHost, mPort, mDatabase, mUsername, mPassword, mPoolSize));
            }
            catch (NumberFormatException e) {
                this.statusMessage = "\u00a7c\u8bf7\u8f93\u5165\u6709\u6548\u7684\u6570\u5b57";
                this.statusTime = System.currentTimeMillis();
                break save;
            }
            // The success message is set as soon as the payload is sent; no reply from the server
            // is awaited.
            this.statusMessage = "\u00a7a\u914d\u7f6e\u5df2\u4fdd\u5b58\uff01";
            this.statusTime = System.currentTimeMillis();
        }
    }

    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        // A half-transparent black drawn over the default background.
        graphics.fill(0, 0, this.width, this.height, 0x80000000);
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        int centerX = this.width / 2;
        int labelX = centerX - 155;
        int gap = 24;
        int topMargin = 30;
        int startY = topMargin - this.scrollOffset;
        // The §-prefixed strings begin with the game's text formatting codes.
        graphics.centeredText(this.font, "\u00a79VellaTo \u914d\u7f6e\u7ba1\u7406", centerX, 10, 0xFFFFFFFF);
        int bottomReserved = 55;
        int clipTop = topMargin;
        int clipBottom = this.height - bottomReserved;
        // Labels sit 5 pixels below the top of their row. One is drawn only when that y lies in
        // [clipTop, clipBottom), so scrolled-out labels do not overlap the title or the buttons.
        // The row order here must match init.
        if (startY + 5 >= clipTop && startY + 5 < clipBottom) {
            graphics.text(this.font, "\u00a77\u767b\u5f55\u8d85\u65f6\u65f6\u95f4\uff08\u79d2\uff09", labelX, startY + 5, 0xFFCCCCCC);
        }
        if (startY + gap + 5 >= clipTop && startY + gap + 5 < clipBottom) {
            graphics.text(this.font, "\u00a77\u6700\u5927\u5bc6\u7801\u5c1d\u8bd5\u6b21\u6570", labelX, startY + gap + 5, 0xFFCCCCCC);
        }
        if (startY + gap * 2 + 5 >= clipTop && startY + gap * 2 + 5 < clipBottom) {
            graphics.text(this.font, "\u00a77\u8d26\u53f7\u9501\u5b9a\u65f6\u957f\uff08\u5206\u949f\uff09", labelX, startY + gap * 2 + 5, 0xFFCCCCCC);
        }
        if (startY + gap * 3 + 5 >= clipTop && startY + gap * 3 + 5 < clipBottom) {
            graphics.text(this.font, "\u00a77bcrypt\u5f3a\u5ea6\u56e0\u5b50\uff0810-14\uff09", labelX, startY + gap * 3 + 5, 0xFFCCCCCC);
        }
        if (startY + gap * 4 + 5 >= clipTop && startY + gap * 4 + 5 < clipBottom) {
            graphics.text(this.font, "\u00a77\u540cIP\u81ea\u52a8\u767b\u5f55", labelX, startY + gap * 4 + 5, 0xFFCCCCCC);
        }
        if (startY + gap * 5 + 5 >= clipTop && startY + gap * 5 + 5 < clipBottom) {
            graphics.text(this.font, "\u00a77\u81ea\u52a8\u767b\u5f55\u6709\u6548\u671f\uff08\u5c0f\u65f6\uff0c0=\u5173\u95ed\uff09", labelX, startY + gap * 5 + 5, 0xFFCCCCCC);
        }
        if (startY + gap * 6 + 5 >= clipTop && startY + gap * 6 + 5 < clipBottom) {
            graphics.text(this.font, "\u00a77\u5b58\u50a8\u7c7b\u578b", labelX, startY + gap * 6 + 5, 0xFFCCCCCC);
        }
        if (startY + gap * 7 + 5 >= clipTop && startY + gap * 7 + 5 < clipBottom) {
            graphics.text(this.font, "\u00a77\u98de\u884c\u68c0\u6d4b\u8c41\u514d\u671f\uff08\u79d2\uff0c0=\u7981\u7528\uff09", labelX, startY + gap * 7 + 5, 0xFFCCCCCC);
        }
        // MySQL labels start after the eight base rows, the same as mysqlStartY in init.
        if (this.storageIndex == 2) {
            int mysqlStartY = startY + gap * 8;
            if (mysqlStartY + 5 >= clipTop && mysqlStartY + 5 < clipBottom) {
                graphics.text(this.font, "\u00a7cMySQL \u4e3b\u673a\u5730\u5740", labelX, mysqlStartY + 5, 0xFFCCCCCC);
            }
            if (mysqlStartY + gap + 5 >= clipTop && mysqlStartY + gap + 5 < clipBottom) {
                graphics.text(this.font, "\u00a7cMySQL \u7aef\u53e3", labelX, mysqlStartY + gap + 5, 0xFFCCCCCC);
            }
            if (mysqlStartY + gap * 2 + 5 >= clipTop && mysqlStartY + gap * 2 + 5 < clipBottom) {
                graphics.text(this.font, "\u00a7cMySQL \u6570\u636e\u5e93\u540d", labelX, mysqlStartY + gap * 2 + 5, 0xFFCCCCCC);
            }
            if (mysqlStartY + gap * 3 + 5 >= clipTop && mysqlStartY + gap * 3 + 5 < clipBottom) {
                graphics.text(this.font, "\u00a7cMySQL \u7528\u6237\u540d", labelX, mysqlStartY + gap * 3 + 5, 0xFFCCCCCC);
            }
            if (mysqlStartY + gap * 4 + 5 >= clipTop && mysqlStartY + gap * 4 + 5 < clipBottom) {
                graphics.text(this.font, "\u00a7cMySQL \u5bc6\u7801", labelX, mysqlStartY + gap * 4 + 5, 0xFFCCCCCC);
            }
            if (mysqlStartY + gap * 5 + 5 >= clipTop && mysqlStartY + gap * 5 + 5 < clipBottom) {
                graphics.text(this.font, "\u00a7cMySQL \u8fde\u63a5\u6c60\u5927\u5c0f", labelX, mysqlStartY + gap * 5 + 5, 0xFFCCCCCC);
            }
        }
        if (this.maxScroll > 0) {
            int scrollBarX = this.width - 6;
            int scrollBarY = topMargin;
            int scrollBarHeight = clipBottom - topMargin;
            // The thumb is scaled by the share of content visible, with at least 20 pixels. For
            // example, a bar of 155 and content of 242 give 155*155/242 = 99.
            int thumbHeight = Math.max(20, scrollBarHeight * scrollBarHeight / this.getContentHeight());
            // The thumb moves over the bar length minus its own height. With maxScroll 87 and
            // offset 87, thumbY is 30 + 56 = 86, and the thumb bottom lands at 185, which is
            // clipBottom.
            int thumbY = scrollBarY + (int)((scrollBarHeight - thumbHeight) * ((double)this.scrollOffset / this.maxScroll));
            graphics.fill(scrollBarX, scrollBarY, scrollBarX + 4, scrollBarY + scrollBarHeight, 0x40FFFFFF);
            graphics.fill(scrollBarX, thumbY, scrollBarX + 4, thumbY + thumbHeight, 0x80FFFFFF);
        }
        // An empty message is never drawn, and any message disappears 3 seconds after statusTime.
        if (!this.statusMessage.isEmpty() && System.currentTimeMillis() - this.statusTime < 3000L) {
            graphics.centeredText(this.font, this.statusMessage, centerX, this.height - 25, 0xFFFFFFFF);
        }
    }

    public boolean isPauseScreen() {
        // Returning false keeps the game running while this screen is open.
        return false;
    }
}
