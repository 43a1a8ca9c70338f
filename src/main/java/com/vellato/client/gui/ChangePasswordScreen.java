/*
 * Another password-change form with the same panel, three boxes and two buttons as AccountScreen,
 * but a tighter layout and lighter checks. It only requires non-empty old and new passwords and a
 * matching confirmation before sending a ChangePasswordPayload. Only the title and inherited
 * messages are drawn.
 */
package com.vellato.client.gui;

import com.vellato.network.VellaToPackets;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public class ChangePasswordScreen extends AuthScreen {

    private EditBox oldPasswordField;
    private EditBox newPasswordField;
    private EditBox confirmPasswordField;

    public ChangePasswordScreen() {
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
        int fieldWidth = Math.min(200, getPanelWidth() - 40);
        int fieldX = centerX - fieldWidth / 2;
        // Boxes sit at panelY+30, +60 and +90, confirm at +120 and close at +150, which keeps the
        // message line at +192 of the 220 px panel clear.
        int startY = getPanelY() + 30;

        oldPasswordField = new EditBox(this.font, fieldX, startY, fieldWidth, 20, Component.literal("old_password"));
        oldPasswordField.setHint(Component.literal("输入原密码"));
        oldPasswordField.setMaxLength(64);
        this.addRenderableWidget(oldPasswordField);

        newPasswordField = new EditBox(this.font, fieldX, startY + 30, fieldWidth, 20, Component.literal("new_password"));
        newPasswordField.setHint(Component.literal("输入新密码"));
        newPasswordField.setMaxLength(64);
        this.addRenderableWidget(newPasswordField);

        confirmPasswordField = new EditBox(this.font, fieldX, startY + 60, fieldWidth, 20, Component.literal("confirm_password"));
        confirmPasswordField.setHint(Component.literal("确认新密码"));
        confirmPasswordField.setMaxLength(64);
        this.addRenderableWidget(confirmPasswordField);

        Button confirmBtn = Button.builder(Component.literal("确认修改"), btn -> submitChangePassword())
                .bounds(fieldX, startY + 90, fieldWidth, 20)
                .build();
        this.addRenderableWidget(confirmBtn);

        Button closeBtn = Button.builder(Component.literal("关闭"), btn -> this.onClose())
                .bounds(fieldX, startY + 120, fieldWidth, 20)
                .build();
        this.addRenderableWidget(closeBtn);

        this.setInitialFocus(oldPasswordField);
    }

    private void submitChangePassword() {
        String oldPassword = oldPasswordField.getValue();
        String newPassword = newPasswordField.getValue();
        String confirmPassword = confirmPasswordField.getValue();

        // Each check shows its own message and stops. No strength rules apply here, so any
        // non-empty matching new password is sent.
        if (oldPassword.isEmpty()) {
            setErrorMessage("请输入原密码");
            return;
        }

        if (newPassword.isEmpty()) {
            setErrorMessage("请输入新密码");
            return;
        }

        if (!newPassword.equals(confirmPassword)) {
            setErrorMessage("两次密码不一致");
            return;
        }

        ClientPlayNetworking.send(new VellaToPackets.ChangePasswordPayload(oldPassword, newPassword));
    }

    /**
     * Only delegates, so the boxes keep their contents after a success, unlike AccountScreen.
     */
    @Override
    public void setSuccessMessage(String message) {
        super.setSuccessMessage(message);
    }

    @Override
    protected void renderCustomText(GuiGraphicsExtractor graphics) {
        renderTitle(graphics, "VellaTo 修改密码");
        renderError(graphics);
    }

    @Override
    public boolean keyPressed(KeyEvent keyEvent) {
        // Key code 257 submits and is consumed; other keys go to the base handler.
        if (keyEvent.key() == 257) {
            submitChangePassword();
            return true;
        }
        return super.keyPressed(keyEvent);
    }

    /**
     * Replaces the base countdown, which would always read 0 with a timeout of 0.
     */
    @Override
    protected void renderCountdown(GuiGraphicsExtractor graphics) {
        // ChangePasswordScreen doesn't need a countdown
    }
}
