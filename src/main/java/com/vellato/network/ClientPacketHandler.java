/*
 * Registers a client-side receiver for each VellaToPackets payload that the server sends. Each
 * receiver reads payload values on the receiving thread and uses `client.execute` to hand screen
 * and player work to the client's main thread. The open-register and open-login handlers set the
 * shared flag `VellaToClient.isLoggedIn` to false, and auth success and IP auto-login set it to
 * true. Result and error payloads go only to the matching screen if it is still open; otherwise
 * they are dropped. `register()` must run before these payloads arrive for them to be handled.
 */
package com.vellato.network;

import com.vellato.VellaToClient;
import com.vellato.client.gui.AccountScreen;
import com.vellato.client.gui.AuthScreen;
import com.vellato.client.gui.ChangePasswordScreen;
import com.vellato.client.gui.ConfigScreen;
import com.vellato.client.gui.EmailScreen;
import com.vellato.client.gui.LoginScreen;
import com.vellato.client.gui.RegisterScreen;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * 客户端接收服务端数据包
 */
public class ClientPacketHandler {

    /**
     * Each call to `registerGlobalReceiver` binds one payload type to its handler for the whole
     * client, not for one connection.
     */
    public static void register() {
        // 打开注册界面
        ClientPlayNetworking.registerGlobalReceiver(
                VellaToPackets.OpenRegisterScreenPayload.TYPE,
                (payload, context) -> {
                    var client = context.client();
                    // The timeout is read outside the task and captured by value for the screen
                    // constructor.
                    int timeout = payload.loginTimeoutSeconds();
                    client.execute(() -> {
                        // The flag is cleared before the screen opens, so client code reading it
                        // sees the player as logged out as soon as the prompt appears.
                        VellaToClient.isLoggedIn = false;
                        client.setScreen(new RegisterScreen(timeout));
                    });
                }
        );

        // 打开登录界面
        ClientPlayNetworking.registerGlobalReceiver(
                VellaToPackets.OpenLoginScreenPayload.TYPE,
                (payload, context) -> {
                    var client = context.client();
                    int timeout = payload.loginTimeoutSeconds();
                    client.execute(() -> {
                        VellaToClient.isLoggedIn = false;
                        client.setScreen(new LoginScreen(timeout));
                    });
                }
        );

        // 认证成功
        ClientPlayNetworking.registerGlobalReceiver(
                VellaToPackets.AuthSuccessPayload.TYPE,
                (payload, context) -> {
                    var client = context.client();
                    client.execute(() -> {
                        VellaToClient.isLoggedIn = true;
                        if (client.player != null) {
                            // `isRegister()` picks between the registration text and the login
                            // text. The leading §a is a Minecraft formatting code for green.
                            String msg = payload.isRegister()
                                    ? "§a✔ 注册成功！欢迎回来"
                                    : "§a✔ 登录成功！欢迎回来";
                            client.player.sendOverlayMessage(Component.literal(msg));
                        }
                        // Passing null closes whatever screen is open, not only the register or
                        // login screen.
                        client.setScreen(null); // 关闭 GUI
                    });
                }
        );

        // 认证失败
        ClientPlayNetworking.registerGlobalReceiver(
                VellaToPackets.AuthFailPayload.TYPE,
                (payload, context) -> {
                    var client = context.client();
                    client.execute(() -> {
                        // An error message is shown only if a register, login or account screen is
                        // open; with any other screen, or none, it is silently dropped.
                        Screen currentScreen = client.screen;
                        if (currentScreen instanceof RegisterScreen registerScreen) {
                            registerScreen.setErrorMessage(payload.message());
                        } else if (currentScreen instanceof LoginScreen loginScreen) {
                            loginScreen.setErrorMessage(payload.message());
                        } else if (currentScreen instanceof AccountScreen accountScreen) {
                            accountScreen.setErrorMessage(payload.message());
                        }
                    });
                }
        );

        // IP 自动登录成功
        ClientPlayNetworking.registerGlobalReceiver(
                VellaToPackets.IpAutoLoginSuccessPayload.TYPE,
                (payload, context) -> {
                    var client = context.client();
                    client.execute(() -> {
                        // Unlike AuthSuccess, this handler leaves the current screen open.
                        VellaToClient.isLoggedIn = true;
                        if (client.player != null) {
                            client.player.sendOverlayMessage(Component.literal("§b✔ 同IP自动登录成功"));
                        }
                    });
                }
        );

        // 踢出
        ClientPlayNetworking.registerGlobalReceiver(
                VellaToPackets.KickPayload.TYPE,
                (payload, context) -> {
                    var client = context.client();
                    client.execute(() -> {
                        // If there is no player or connection, the kick is ignored on the client.
                        if (client.player != null && client.player.connection != null) {
                            // The client closes its own connection and uses the reason from the
                            // server as the disconnect message.
                            client.player.connection.getConnection().disconnect(
                                    Component.literal(payload.reason()));
                        }
                    });
                }
        );

        // 配置同步
        ClientPlayNetworking.registerGlobalReceiver(
                VellaToPackets.ConfigSyncPayload.TYPE,
                (payload, context) -> {
                    var client = context.client();
                    client.execute(() -> {
                        // Each ConfigSync replaces the current screen with a new ConfigScreen. The
                        // 14 values are passed in the constructor's parameter order, so adding a
                        // payload field means changing both places together.
                        client.setScreen(new ConfigScreen(
                                payload.loginTimeoutSeconds(),
                                payload.maxPasswordAttempts(),
                                payload.lockDurationMinutes(),
                                payload.bcryptCostFactor(),
                                payload.ipAutoLoginEnabled(),
                                payload.ipAutoLoginDurationHours(),
                                payload.storageType(),
                                payload.flightCheckGracePeriodSeconds(),
                                payload.mysqlHost(),
                                payload.mysqlPort(),
                                payload.mysqlDatabase(),
                                payload.mysqlUsername(),
                                payload.mysqlPassword(),
                                payload.mysqlPoolSize()
                        ));
                    });
                }
        );

        // 打开账户管理界面
        ClientPlayNetworking.registerGlobalReceiver(
                VellaToPackets.OpenAccountScreenPayload.TYPE,
                (payload, context) -> {
                    var client = context.client();
                    // The account screen is opened with no server data.
                    client.execute(() -> client.setScreen(new AccountScreen()));
                }
        );

        // 打开安全邮箱界面
        ClientPlayNetworking.registerGlobalReceiver(
                VellaToPackets.OpenEmailScreenPayload.TYPE,
                (payload, context) -> {
                    var client = context.client();
                    // The email the server sends fills in the new screen's current address.
                    client.execute(() -> client.setScreen(new EmailScreen(payload.currentEmail())));
                }
        );

        // 邮箱操作结果
        ClientPlayNetworking.registerGlobalReceiver(
                VellaToPackets.EmailResultPayload.TYPE,
                (payload, context) -> {
                    var client = context.client();
                    client.execute(() -> {
                        // Results that arrive after the email screen has been closed or replaced
                        // are dropped.
                        if (client.screen instanceof EmailScreen emailScreen) {
                            if (payload.success()) {
                                emailScreen.setSuccessMessage(payload.message());
                            } else {
                                emailScreen.setErrorMessage(payload.message());
                            }
                        }
                    });
                }
        );

        // 打开修改密码界面
        ClientPlayNetworking.registerGlobalReceiver(
                VellaToPackets.OpenChangePasswordScreenPayload.TYPE,
                (payload, context) -> {
                    var client = context.client();
                    client.execute(() -> client.setScreen(new ChangePasswordScreen()));
                }
        );

        // 修改密码操作结果
        ClientPlayNetworking.registerGlobalReceiver(
                VellaToPackets.ChangePasswordResultPayload.TYPE,
                (payload, context) -> {
                    var client = context.client();
                    client.execute(() -> {
                        // As with email results, this is ignored unless the change-password or
                        // account screen is still open.
                        if (client.screen instanceof ChangePasswordScreen
                                || client.screen instanceof AccountScreen) {
                            // This cast works only because both accepted screen types are
                            // AuthScreen subtypes. The success and error setters are called
                            // through that shared type.
                            AuthScreen screen = (AuthScreen) client.screen;
                            if (payload.success()) {
                                screen.setSuccessMessage(payload.message());
                            } else {
                                screen.setErrorMessage(payload.message());
                            }
                        }
                    });
                }
        );

        // 接收服务端锁定位置
        ClientPlayNetworking.registerGlobalReceiver(
                VellaToPackets.LockPositionPayload.TYPE,
                (payload, context) -> {
                    // The client is captured here, and the three coordinates are read inside the
                    // task on the main thread.
                    var client = context.client();
                    // This only stores the server's lock position; how it is applied is up to
                    // VellaToClient.
                    client.execute(() ->
                            VellaToClient.setServerLockPosition(payload.x(), payload.y(), payload.z())
                    );
                }
        );
    }
}
