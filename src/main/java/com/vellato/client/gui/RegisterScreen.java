/*
 * Collects a new password, its confirmation and an optional email, checks them on the client and
 * sends a RegisterPayload. A toggle button flips bindEmail, shows or hides the email box, and
 * moves the register button through updateRegisterBtnPosition. submitRegister applies
 * validatePassword, the match check and a loose email check in that order, and stops at the first
 * failure with an error message.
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
 * 注册界面 - 密码框 + 确认密码框 + 邮箱绑定选项
 */
public class RegisterScreen extends AuthScreen {

    private EditBox passwordField;
    private EditBox confirmPasswordField;
    private EditBox emailField;
    private Button emailToggleBtn;
    private Button registerBtn;
    /**
     * Not reset in init, so rebuilding the screen keeps the choice. init reads it for the toggle
     * label, the email box visibility and the register button row.
     */
    private boolean bindEmail = false;

    public RegisterScreen(int loginTimeoutSeconds) {
        super(Component.literal("VellaTo Register"), loginTimeoutSeconds);
    }

    @Override
    protected int getPanelHeight() {
        return 200;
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
        passwordField.setHint(Component.literal("设置密码（至少6位，含字母和数字）"));
        passwordField.setMaxLength(64);
        passwordField.setBordered(true);
        addRenderableWidget(passwordField);

        // 确认密码输入框
        confirmPasswordField = new EditBox(this.font, fieldX, startY + 30, fieldWidth, 20,
                Component.literal("confirm"));
        confirmPasswordField.setHint(Component.literal("确认密码"));
        confirmPasswordField.setMaxLength(64);
        confirmPasswordField.setBordered(true);
        addRenderableWidget(confirmPasswordField);

        // 邮箱绑定切换按钮
        emailToggleBtn = Button.builder(
                Component.literal(bindEmail ? "绑定邮箱: 是" : "绑定邮箱: 否"),
                btn -> {
                    bindEmail = !bindEmail;
                    btn.setMessage(Component.literal(bindEmail ? "绑定邮箱: 是" : "绑定邮箱: 否"));
                    // Hiding the box does not clear its text, but submitRegister ignores that text
                    // while bindEmail is false.
                    emailField.visible = bindEmail;
                    updateRegisterBtnPosition();
                    if (!bindEmail) {
                        // Removing focus stops keystrokes from going into a box that is no longer
                        // visible.
                        emailField.setFocused(false);
                    }
                })
                .bounds(fieldX, startY + 58, fieldWidth, 20)
                .build();
        addRenderableWidget(emailToggleBtn);

        // 邮箱输入框 (初始隐藏)
        emailField = new EditBox(this.font, fieldX, startY + 84, fieldWidth, 20,
                Component.literal("email"));
        emailField.setHint(Component.literal("输入邮箱地址"));
        emailField.setMaxLength(128);
        emailField.setBordered(true);
        emailField.visible = bindEmail;
        addRenderableWidget(emailField);

        // 注册按钮
        int registerBtnY = bindEmail ? startY + 110 : startY + 84;
        registerBtn = Button.builder(Component.literal("注 册"), btn -> submitRegister())
                .bounds(fieldX, registerBtnY, fieldWidth, 20)
                .build();
        addRenderableWidget(registerBtn);

        setInitialFocus(passwordField);
    }

    private void updateRegisterBtnPosition() {
        // Recomputes startY the same way init does. Both must change together, or the button ends
        // up in the wrong row.
        int startY = getPanelY() + 35;
        registerBtn.setY(bindEmail ? startY + 110 : startY + 84);
    }

    private void submitRegister() {
        String password = passwordField.getValue();
        String confirmPassword = confirmPasswordField.getValue();

        // 基础验证
        if (password.isEmpty()) {
            setErrorMessage("密码不能为空");
            return;
        }

        // 密码格式验证
        String validationError = validatePassword(password);
        if (validationError != null) {
            setErrorMessage(validationError);
            return;
        }

        if (!password.equals(confirmPassword)) {
            setErrorMessage("两次输入的密码不一致");
            return;
        }

        // 邮箱验证
        String email = "";
        if (bindEmail) {
            email = emailField.getValue();
            // An empty address is accepted even with binding on, and it is sent as "", the same as
            // when binding is off. A non-empty address needs '@' and '.' and at most 128
            // characters.
            if (!email.isEmpty() && (!email.contains("@") || !email.contains(".") || email.length() > 128)) {
                setErrorMessage("邮箱格式不正确");
                return;
            }
        }

        ClientPlayNetworking.send(new VellaToPackets.RegisterPayload(password, email));
    }

    /**
     * 密码格式验证
     * @return 错误消息，如果格式正确返回null
     */
    public static String validatePassword(String password) {
        // Rules apply in order: length, then letter plus digit, then no runs. For example, "abc12"
        // fails on length, "abcdef" on missing digits, "xyz123a" on the run xyz, and "pass12"
        // passes.
        if (password.length() < 6) {
            return "密码长度至少为6位";
        }

        boolean hasLetter = false;
        boolean hasDigit = false;
        for (char c : password.toCharArray()) {
            // Character.isLetter counts any Unicode letter, so non-Latin letters also satisfy the
            // letter rule.
            if (Character.isLetter(c)) hasLetter = true;
            if (Character.isDigit(c)) hasDigit = true;
        }

        if (!hasLetter || !hasDigit) {
            return "密码必须同时包含字母和数字";
        }

        // 检查连续的字母或数字
        for (int i = 0; i < password.length() - 2; i++) {
            char a = password.charAt(i);
            char b = password.charAt(i + 1);
            char c = password.charAt(i + 2);

            // 连续字母检查
            if (Character.isLetter(a) && Character.isLetter(b) && Character.isLetter(c)) {
                // A run means char codes stepping by exactly one in the same direction, so both
                // abc and cba match.
                if ((b - a == 1 && c - b == 1) || (a - b == 1 && b - c == 1)) {
                    return "密码不能包含连续的字母（如abc或cba）";
                }
            }

            // 连续数字检查
            if (Character.isDigit(a) && Character.isDigit(b) && Character.isDigit(c)) {
                if ((b - a == 1 && c - b == 1) || (a - b == 1 && b - c == 1)) {
                    return "密码不能包含连续的数字（如123或321）";
                }
            }
        }

        return null;
    }

    @Override
    protected void renderCustomText(GuiGraphicsExtractor graphics) {
        renderTitle(graphics, "VellaTo 注册");
        graphics.text(this.font, "设置密码", getPanelX() + 20, getPanelY() + 26, 0xFFAAAAAA);
        graphics.text(this.font, "确认密码", getPanelX() + 20, getPanelY() + 56, 0xFFAAAAAA);
        renderError(graphics);
        renderCountdown(graphics);
    }

    @Override
    public boolean keyPressed(KeyEvent keyEvent) {
        // ENTER is consumed and submits from any field, including the confirmation and email
        // boxes.
        if (keyEvent.key() == 257) { // ENTER
            submitRegister();
            return true;
        }
        return super.keyPressed(keyEvent);
    }
}
