/*
 * Client password-change form with three boxes and two buttons placed inside the shared AuthScreen
 * panel, plus labels above each box. The button or key code 257 runs local checks in order. Only
 * when all checks pass does it send the old and new password in a ChangePasswordPayload. Results
 * arrive through the inherited message setters, and the timeout of 0 goes with an empty countdown.
 */
package com.vellato.client.gui;

import com.vellato.network.VellaToPackets;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public class AccountScreen extends AuthScreen {

    private EditBox oldPasswordField;
    private EditBox newPasswordField;
    private EditBox confirmPasswordField;

    public AccountScreen() {
        super(Component.literal("VellaTo 修改密码"), 0);
    }

    @Override
    protected int getPanelHeight() {
        return 220;
    }

    @Override
    protected void init() {
        super.init();

        int centerX = this.width / 2;
        // Capped at 200 px and kept 20 px inside each panel edge. For example, a 200 px window
        // gives a 160 px panel and a 120 px box starting at x 40.
        int fieldWidth = Math.min(200, getPanelWidth() - 40);
        int fieldX = centerX - fieldWidth / 2;
        // Boxes land at panelY+49, +79 and +109, each 9 px below the labels drawn at +40, +70 and
        // +100, so moving one means moving the other.
        int startY = getPanelY() + 49;

        oldPasswordField = new EditBox(this.font, fieldX, startY, fieldWidth, 20, Component.literal("old_password"));
        oldPasswordField.setHint(Component.literal("输入旧密码"));
        oldPasswordField.setMaxLength(64);
        oldPasswordField.setBordered(true);
        this.addRenderableWidget(oldPasswordField);

        newPasswordField = new EditBox(this.font, fieldX, startY + 30, fieldWidth, 20, Component.literal("new_password"));
        newPasswordField.setHint(Component.literal("输入新密码（至少6位，含字母和数字）"));
        newPasswordField.setMaxLength(64);
        newPasswordField.setBordered(true);
        this.addRenderableWidget(newPasswordField);

        confirmPasswordField = new EditBox(this.font, fieldX, startY + 60, fieldWidth, 20, Component.literal("confirm"));
        confirmPasswordField.setHint(Component.literal("确认新密码"));
        confirmPasswordField.setMaxLength(64);
        confirmPasswordField.setBordered(true);
        this.addRenderableWidget(confirmPasswordField);

        Button changeBtn = Button.builder(Component.literal("修改密码"), btn -> submitChangePassword())
                .bounds(fieldX, startY + 88, fieldWidth, 20)
                .build();
        this.addRenderableWidget(changeBtn);

        Button closeBtn = Button.builder(Component.literal("关闭"), btn -> this.onClose())
                .bounds(fieldX, startY + 112, fieldWidth, 20)
                .build();
        this.addRenderableWidget(closeBtn);

        this.setInitialFocus(oldPasswordField);
    }

    private void submitChangePassword() {
        String oldPwd = oldPasswordField.getValue();
        String newPwd = newPasswordField.getValue();
        String confirmPwd = confirmPasswordField.getValue();

        // Stops at the first failure: empty fields, then RegisterScreen.validatePassword on the
        // new password (non-null is the message shown), then the confirmation match.
        if (oldPwd.isEmpty() || newPwd.isEmpty() || confirmPwd.isEmpty()) {
            setErrorMessage("所有字段都必须填写");
            return;
        }

        String validationError = RegisterScreen.validatePassword(newPwd);
        if (validationError != null) {
            setErrorMessage(validationError);
            return;
        }

        if (!newPwd.equals(confirmPwd)) {
            setErrorMessage("两次输入的新密码不一致");
            return;
        }

        ClientPlayNetworking.send(new VellaToPackets.ChangePasswordPayload(oldPwd, newPwd));
    }

    /**
     * Empties all three boxes after the base shows the message and blanks any error, so the next
     * attempt starts fresh.
     */
    @Override
    public void setSuccessMessage(String message) {
        super.setSuccessMessage(message);
        oldPasswordField.setValue("");
        newPasswordField.setValue("");
        confirmPasswordField.setValue("");
    }

    @Override
    protected void renderCustomText(GuiGraphicsExtractor graphics) {
        renderTitle(graphics, "VellaTo 修改密码");
        graphics.text(this.font, "§7请输入旧密码和新密码", getPanelX() + 20, getPanelY() + 20, 0xFF888888);
        graphics.text(this.font, "旧密码", getPanelX() + 20, getPanelY() + 40, 0xFFAAAAAA);
        graphics.text(this.font, "新密码", getPanelX() + 20, getPanelY() + 70, 0xFFAAAAAA);
        graphics.text(this.font, "确认新密码", getPanelX() + 20, getPanelY() + 100, 0xFFAAAAAA);

        renderError(graphics);
    }

    @Override
    public boolean keyPressed(KeyEvent keyEvent) {
        // Key code 257 submits and returns true so the base handler does not also act on it; other
        // keys fall through.
        if (keyEvent.key() == 257) {
            submitChangePassword();
            return true;
        }
        return super.keyPressed(keyEvent);
    }

    /**
     * Draws nothing, replacing the base countdown, which would always read 0 for this screen's
     * timeout of 0.
     */
    @Override
    protected void renderCountdown(GuiGraphicsExtractor graphics) {
        // AccountScreen doesn't need a countdown
    }
}
