/*
 * Lets a player view, bind, change or unbind the email on their account, using one panel whose
 * widgets depend on the mode field. Mode 0 shows the current address and action buttons, and modes
 * 1 to 3 show password and address inputs for bind, change and unbind. Every button that switches
 * mode sets the field and then calls rebuildWidgets, which clears the panel and recreates the
 * widgets for that mode. The submit methods check input locally and send one packet through
 * ClientPlayNetworking. setSuccessMessage then updates the shown address, and extractRenderState
 * returns to mode 0 two seconds after a success message.
 */
package com.vellato.client.gui;

import com.vellato.network.VellaToPackets;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public class EmailScreen extends AuthScreen {

    private EditBox emailField;
    private EditBox newEmailField;
    private EditBox passwordField;
    private EditBox bindPasswordField;
    /**
     * Address shown in mode 0. An empty string means nothing is bound, and it makes mode 0 show a
     * single bind button instead of the change and unbind buttons.
     */
    private String currentEmail = "";
    private int mode = 0; // 0=浏览, 1=绑定输入, 2=修改输入, 3=解绑输入

    public EmailScreen(String currentEmail) {
        // Passes 0 where the login and register screens pass their timeout. renderCountdown is
        // overridden below to draw nothing.
        super(Component.literal("VellaTo 邮箱管理"), 0);
        this.currentEmail = currentEmail != null ? currentEmail : "";
    }

    @Override
    protected int getPanelHeight() {
        return 200;
    }

    @Override
    protected void init() {
        super.init();
        // Widget creation lives in rebuildWidgets so mode switches can reuse it. Calling it after
        // super.init builds the layout for whatever mode is current.
        rebuildWidgets();
    }

    @Override
    protected void rebuildWidgets() {
        // All old widgets are removed first, so text typed into the fields is lost on every mode
        // change and each EditBox field is replaced by a new instance.
        this.clearWidgets();

        int centerX = this.width / 2;
        // Fields are at most 200 wide and keep 20 pixels of margin on each side of the panel. For
        // example, a 180-wide panel gives min(200, 140) = 140, and fieldX then sits 70 left of
        // centre.
        int fieldWidth = Math.min(200, getPanelWidth() - 40);
        int fieldX = centerX - fieldWidth / 2;
        int startY = getPanelY() + 35;

        if (mode == 0) {
            // 浏览模式 - 显示当前邮箱和操作按钮
            if (currentEmail.isEmpty()) {
                Button bindBtn = Button.builder(Component.literal("绑定邮箱"), btn -> {
                    mode = 1;
                    rebuildWidgets();
                }).bounds(fieldX, startY, fieldWidth, 20).build();
                addRenderableWidget(bindBtn);
            } else {
                Button changeBtn = Button.builder(Component.literal("修改邮箱"), btn -> {
                    mode = 2;
                    rebuildWidgets();
                }).bounds(fieldX, startY, fieldWidth, 20).build();
                addRenderableWidget(changeBtn);

                Button unbindBtn = Button.builder(Component.literal("解绑邮箱"), btn -> {
                    mode = 3;
                    rebuildWidgets();
                }).bounds(fieldX, startY + 28, fieldWidth, 20).build();
                addRenderableWidget(unbindBtn);
            }

            // The close button stays at startY+84 whether one or two action buttons sit above it.
            Button closeBtn = Button.builder(Component.literal("关闭"), btn -> onClose())
                    .bounds(fieldX, startY + 84, fieldWidth, 20).build();
            addRenderableWidget(closeBtn);
        } else if (mode == 1) {
            // 绑定模式
            bindPasswordField = new EditBox(font, fieldX, startY, fieldWidth, 20,
                    Component.literal("password"));
            bindPasswordField.setHint(Component.literal("输入密码确认"));
            bindPasswordField.setMaxLength(64);
            addRenderableWidget(bindPasswordField);

            emailField = new EditBox(font, fieldX, startY + 28, fieldWidth, 20,
                    Component.literal("email"));
            emailField.setHint(Component.literal("输入邮箱地址"));
            emailField.setMaxLength(128);
            addRenderableWidget(emailField);

            Button confirmBtn = Button.builder(Component.literal("确认绑定"), btn -> submitBind())
                    .bounds(fieldX, startY + 56, fieldWidth, 20).build();
            addRenderableWidget(confirmBtn);

            Button backBtn = Button.builder(Component.literal("返回"), btn -> {
                mode = 0;
                rebuildWidgets();
            }).bounds(fieldX, startY + 84, fieldWidth, 20).build();
            addRenderableWidget(backBtn);

            // Focus starts on the password box, so typing goes there without a click.
            setInitialFocus(bindPasswordField);
        } else if (mode == 2) {
            // 修改模式
            passwordField = new EditBox(font, fieldX, startY, fieldWidth, 20,
                    Component.literal("password"));
            passwordField.setHint(Component.literal("输入密码确认"));
            passwordField.setMaxLength(64);
            addRenderableWidget(passwordField);

            newEmailField = new EditBox(font, fieldX, startY + 28, fieldWidth, 20,
                    Component.literal("new_email"));
            newEmailField.setHint(Component.literal("输入新邮箱地址"));
            newEmailField.setMaxLength(128);
            addRenderableWidget(newEmailField);

            Button confirmBtn = Button.builder(Component.literal("确认修改"), btn -> submitChange())
                    .bounds(fieldX, startY + 56, fieldWidth, 20).build();
            addRenderableWidget(confirmBtn);

            Button backBtn = Button.builder(Component.literal("返回"), btn -> {
                mode = 0;
                rebuildWidgets();
            }).bounds(fieldX, startY + 84, fieldWidth, 20).build();
            addRenderableWidget(backBtn);

            setInitialFocus(passwordField);
        } else if (mode == 3) {
            // 解绑模式
            passwordField = new EditBox(font, fieldX, startY, fieldWidth, 20,
                    Component.literal("password"));
            passwordField.setHint(Component.literal("输入密码确认解绑"));
            passwordField.setMaxLength(64);
            addRenderableWidget(passwordField);

            Button confirmBtn = Button.builder(Component.literal("确认解绑"), btn -> submitUnbind())
                    .bounds(fieldX, startY + 28, fieldWidth, 20).build();
            addRenderableWidget(confirmBtn);

            Button backBtn = Button.builder(Component.literal("返回"), btn -> {
                mode = 0;
                rebuildWidgets();
            }).bounds(fieldX, startY + 56, fieldWidth, 20).build();
            addRenderableWidget(backBtn);

            setInitialFocus(passwordField);
        }
    }

    private boolean validateEmail(String email) {
        if (email.isEmpty() || email.length() > 128) return false;
        return email.contains("@") && email.contains(".");
    }

    private void submitBind() {
        // Checks run in the order password, empty email, email format. The first failure sets the
        // error and returns without sending anything.
        String password = bindPasswordField.getValue();
        if (password.isEmpty()) {
            setErrorMessage("请输入密码");
            return;
        }
        String email = emailField.getValue();
        if (email.isEmpty()) {
            setErrorMessage("请输入邮箱地址");
            return;
        }
        if (!validateEmail(email)) {
            setErrorMessage("邮箱格式无效");
            return;
        }
        // The shown address is not changed here. It changes only in setSuccessMessage, once a
        // matching success text arrives.
        ClientPlayNetworking.send(new VellaToPackets.EmailBindPayload(password, email));
    }

    private void submitChange() {
        String password = passwordField.getValue();
        if (password.isEmpty()) {
            setErrorMessage("请输入密码");
            return;
        }
        String newEmail = newEmailField.getValue();
        if (newEmail.isEmpty()) {
            setErrorMessage("请输入新邮箱地址");
            return;
        }
        if (!validateEmail(newEmail)) {
            setErrorMessage("邮箱格式无效");
            return;
        }
        ClientPlayNetworking.send(new VellaToPackets.EmailChangePayload(password, newEmail));
    }

    private void submitUnbind() {
        String password = passwordField.getValue();
        if (password.isEmpty()) {
            setErrorMessage("请输入密码");
            return;
        }
        // Unbinding needs only the password, so no address is sent.
        ClientPlayNetworking.send(new VellaToPackets.EmailUnbindPayload(password));
    }

    @Override
    public void setSuccessMessage(String message) {
        // Matches on the message text. The fields are rebuilt only after the two-second timeout,
        // so emailField or newEmailField still holds the address that was submitted. A message
        // containing none of the three phrases leaves currentEmail unchanged.
        super.setSuccessMessage(message);
        // 根据操作类型更新本地状态
        if (message.contains("绑定成功")) {
            currentEmail = emailField != null ? emailField.getValue() : currentEmail;
        } else if (message.contains("修改成功")) {
            currentEmail = newEmailField != null ? newEmailField.getValue() : currentEmail;
        } else if (message.contains("解绑成功")) {
            currentEmail = "";
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        // 成功后2秒返回浏览模式
        if (!successMessage.isEmpty() && System.currentTimeMillis() - successMessageTime > 2000) {
            successMessage = "";
            mode = 0;
            rebuildWidgets();
        }
    }

    @Override
    protected void renderCountdown(GuiGraphicsExtractor graphics) {
        // 邮箱管理界面不需要倒计时
    }

    @Override
    protected void renderCustomText(GuiGraphicsExtractor graphics) {
        renderTitle(graphics, "VellaTo 邮箱管理");

        if (mode == 0) {
            // §7, §a and §f are Minecraft formatting codes for gray, green and white text.
            String emailText = currentEmail.isEmpty() ? "§7未绑定邮箱" : "§a当前邮箱: §f" + currentEmail;
            graphics.text(font, emailText, getPanelX() + 20, getPanelY() + 20, 0xFFCCCCCC);
        } else if (mode == 1) {
            graphics.text(font, "输入密码和邮箱地址", getPanelX() + 20, getPanelY() + 26, 0xFFAAAAAA);
        } else if (mode == 2) {
            graphics.text(font, "输入密码和新邮箱地址", getPanelX() + 20, getPanelY() + 26, 0xFFAAAAAA);
        } else if (mode == 3) {
            graphics.text(font, "输入密码确认解绑", getPanelX() + 20, getPanelY() + 26, 0xFFAAAAAA);
        }

        renderError(graphics);
    }

    @Override
    public boolean keyPressed(KeyEvent keyEvent) {
        // ENTER is consumed in every mode. In mode 0 it submits nothing but still does not reach
        // the superclass handler.
        if (keyEvent.key() == 257) { // ENTER
            if (mode == 1) submitBind();
            else if (mode == 2) submitChange();
            else if (mode == 3) submitUnbind();
            return true;
        }
        return super.keyPressed(keyEvent);
    }
}
