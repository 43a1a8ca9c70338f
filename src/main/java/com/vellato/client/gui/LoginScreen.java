/*
 * Shows a password box and a login button on the auth panel. It sends the entered password in a
 * LoginPayload when the button is clicked or ENTER is pressed. init lays out the two widgets below
 * the label row, and renderCustomText draws the title, label, any error and the countdown.
 */
package com.vellato.client.gui;

import com.vellato.network.VellaToPackets;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/**
 * 登录界面 - 带密码输入框和登录按钮
 */
public class LoginScreen extends AuthScreen {

    private EditBox passwordField;

    public LoginScreen(int loginTimeoutSeconds) {
        super(Component.literal("VellaTo Login"), loginTimeoutSeconds);
    }

    @Override
    protected int getPanelHeight() {
        return 120;
    }

    @Override
    protected void init() {
        super.init();

        int centerX = this.width / 2;
        int fieldWidth = Math.min(200, getPanelWidth() - 40);
        int fieldX = centerX - fieldWidth / 2;
        int startY = getPanelY() + 35;

        // 密码输入框
        passwordField = new EditBox(this.font, fieldX, startY, fieldWidth, 20,
                Component.literal("password"));
        passwordField.setHint(Component.literal("输入密码"));
        passwordField.setMaxLength(64);
        passwordField.setBordered(true);
        addRenderableWidget(passwordField);

        // 登录按钮
        Button loginBtn = Button.builder(Component.literal("登 录"), btn -> submitLogin())
                .bounds(fieldX, startY + 28, fieldWidth, 20)
                .build();
        addRenderableWidget(loginBtn);

        setInitialFocus(passwordField);
    }

    private void submitLogin() {
        String password = passwordField.getValue();
        // Only emptiness is checked here, since no format rules apply at login. Any non-empty text
        // up to the 64-character field limit is sent.
        if (password.isEmpty()) {
            setErrorMessage("密码不能为空");
            return;
        }
        ClientPlayNetworking.send(new VellaToPackets.LoginPayload(password));
    }

    @Override
    protected void renderCustomText(GuiGraphicsExtractor graphics) {
        renderTitle(graphics, "VellaTo 登录");
        graphics.text(this.font, "密码", getPanelX() + 20, getPanelY() + 26, 0xFFAAAAAA);
        renderError(graphics);
        renderCountdown(graphics);
    }

    @Override
    public boolean keyPressed(KeyEvent keyEvent) {
        // ENTER always submits and is consumed, whichever widget has focus, so it never reaches
        // the superclass handler.
        if (keyEvent.key() == 257) { // ENTER
            submitLogin();
            return true;
        }
        return super.keyPressed(keyEvent);
    }
}
