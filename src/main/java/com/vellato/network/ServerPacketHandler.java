/*
 * Installs server-side receivers for login, registration, admin config saving, password change and
 * email bind/change/unbind requests. Each receiver takes the sending player from its context,
 * checks the request and answers that player with a result payload. Login and registration mark
 * the player's AuthSession as authenticated. The password and email receivers refuse any player
 * without that mark, so a player must log in or register during the session before using them.
 * Account data goes through AuthManager, the config-save receiver edits the shared VellaToConfig
 * instance in place, and getPlayerIp supplies the address that successful logins and registrations
 * record.
 */
package com.vellato.network;

import com.vellato.VellaToMod;
import com.vellato.auth.AuthManager;
import com.vellato.auth.AuthResult;
import com.vellato.auth.AuthSession;
import com.vellato.config.VellaToConfig;
import com.vellato.network.VellaToPackets.AuthFailPayload;
import com.vellato.network.VellaToPackets.AuthSuccessPayload;
import com.vellato.network.VellaToPackets.ChangePasswordPayload;
import com.vellato.network.VellaToPackets.ChangePasswordResultPayload;
import com.vellato.network.VellaToPackets.ConfigSavePayload;
import com.vellato.network.VellaToPackets.ConfigSyncPayload;
import com.vellato.network.VellaToPackets.EmailBindPayload;
import com.vellato.network.VellaToPackets.EmailChangePayload;
import com.vellato.network.VellaToPackets.EmailResultPayload;
import com.vellato.network.VellaToPackets.EmailUnbindPayload;
import com.vellato.network.VellaToPackets.LoginPayload;
import com.vellato.network.VellaToPackets.RegisterPayload;
import com.vellato.util.VellaToPermissions;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * 服务端 Payload 处理器 — 接收客户端登录/注册/配置请求
 */
public class ServerPacketHandler {

    /**
     * Registers seven global receivers, one per payload type, and the server ignores these
     * payloads until it has run. Every early return in the receivers sends a reply first, so the
     * client always gets an answer.
     */
    public static void register() {
        // 处理登录请求
        ServerPlayNetworking.registerGlobalReceiver(LoginPayload.TYPE,
                (payload, context) -> {
                    ServerPlayer player = context.player();
                    String uuid = player.getStringUUID();

                    // The outcome depends on the account stored under this UUID string and the
                    // submitted password. The username is not read on this path.
                    AuthResult result = AuthManager.login(uuid, payload.password());

                    if (result.isSuccess()) {
                        // The session mark is set before anything else on success, because the
                        // password and email receivers below check it before doing any work.
                        AuthSession.markAuthenticated(player.getUUID());
                        // getPlayerIp returns "unknown" instead of throwing when no address can be
                        // read, so recording the IP cannot abort a successful login.
                        String ip = getPlayerIp(player);
                        AuthManager.updateLoginIp(uuid, ip);
                        // Auth effects are lifted before the success reply. False in
                        // AuthSuccessPayload marks a login, and the register receiver passes true.
                        VellaToMod.removeAuthEffects(player);

                        // 发送登录成功响应
                        ServerPlayNetworking.send(player,
                                new AuthSuccessPayload(false));

                        // 按需处理重生
                        VellaToMod.handleRespawnIfNeeded(player, player.level().getServer());
                    } else {
                        // The failure message from AuthManager is sent before any disconnect, so
                        // the client receives the reason before the connection closes.
                        ServerPlayNetworking.send(player,
                                new AuthFailPayload(result.getMessage()));

                        // isLocked is queried after the login call, so a lock recorded during this
                        // attempt disconnects the player on this same attempt. The kick text shows
                        // the configured lock duration.
                        if (AuthManager.isLocked(uuid)) {
                            player.connection.disconnect(Component.literal(
                                    "密码错误次数过多！账号已锁定 "
                                            + VellaToConfig.get().lockDurationMinutes
                                            + " 分钟，期间无法登录服务器"));
                        }
                    }
                });

        // 处理注册请求
        ServerPlayNetworking.registerGlobalReceiver(RegisterPayload.TYPE,
                (payload, context) -> {
                    ServerPlayer player = context.player();
                    String uuid = player.getStringUUID();
                    // The username comes from the server-side player profile, not from the
                    // payload.
                    String username = player.getName().getString();

                    // 验证 email 格式（如果提供了的话）
                    String email = payload.email();
                    // Email is optional at registration: null or "" skips both this check and the
                    // later setEmail call.
                    if (email != null && !email.isEmpty()) {
                        // This is only a shape check: the address needs an '@' and a '.' anywhere
                        // and at most 128 characters. So "a@b" is refused for lack of a dot, while
                        // "a.b@c" passes.
                        if (!email.contains("@") || !email.contains(".") || email.length() > 128) {
                            ServerPlayNetworking.send(player,
                                    new AuthFailPayload("邮箱格式不正确"));
                            // Returning before AuthManager.register means a malformed email
                            // creates no account.
                            return;
                        }
                    }

                    AuthResult result = AuthManager.register(uuid, username, payload.password());

                    if (result.isSuccess()) {
                        AuthSession.markAuthenticated(player.getUUID());
                        String ip = getPlayerIp(player);
                        AuthManager.updateLoginIp(uuid, ip);
                        // 保存 email（如果提供了的话）
                        if (email != null && !email.isEmpty()) {
                            // The email is stored only after registration succeeds, so a failed
                            // registration leaves no email behind.
                            AuthManager.setEmail(uuid, email);
                        }
                        VellaToMod.removeAuthEffects(player);
                        ServerPlayNetworking.send(player,
                                new AuthSuccessPayload(true));

                        // 按需处理重生
                        VellaToMod.handleRespawnIfNeeded(player, player.level().getServer());
                    } else {
                        // Unlike a failed login, a failed registration sends only the message and
                        // never disconnects the player.
                        ServerPlayNetworking.send(player,
                                new AuthFailPayload(result.getMessage()));
                    }
                });

        // 处理配置保存请求（管理员权限）
        ServerPlayNetworking.registerGlobalReceiver(ConfigSavePayload.TYPE,
                (payload, context) -> {
                    // Only players holding ADMIN_CONFIG may save. Anyone else gets an
                    // AuthFailPayload, and no config field is touched.
                    ServerPlayer player = context.player();

                    // 权限检查
                    if (!VellaToPermissions.hasPermission(player, VellaToPermissions.ADMIN_CONFIG)) {
                        ServerPlayNetworking.send(player,
                                new AuthFailPayload("你没有权限修改配置"));
                        return;
                    }

                    // cfg is the shared config instance and is edited in place. The same reference
                    // is read again after reload to build the sync reply.
                    VellaToConfig cfg = VellaToConfig.get();

                    int costFactor = payload.bcryptCostFactor();
                    // The cost factor must be 10 to 14 inclusive, so 9 or 15 is refused. On
                    // refusal the handler returns before any field is written.
                    if (costFactor < 10 || costFactor > 14) {
                        // The range error goes back as a ChangePasswordResultPayload, not the
                        // AuthFailPayload used for the permission refusal.
                        ServerPlayNetworking.send(player,
                                new ChangePasswordResultPayload(false,
                                        "bcryptCostFactor 必须在 10-14 之间"));
                        return;
                    }
                    // 基本参数
                    cfg.loginTimeoutSeconds = payload.loginTimeoutSeconds();
                    // Apart from the cost factor, every numeric, boolean and text field is copied
                    // from the payload as received.
                    cfg.maxPasswordAttempts = payload.maxPasswordAttempts();
                    cfg.lockDurationMinutes = payload.lockDurationMinutes();
                    cfg.bcryptCostFactor = costFactor;

                    // IP自动登录
                    cfg.ipAutoLoginEnabled = payload.ipAutoLoginEnabled();
                    cfg.ipAutoLoginDurationHours = payload.ipAutoLoginDurationHours();

                    // 存储
                    cfg.storageType = payload.storageType();
                    cfg.flightCheckGracePeriodSeconds = payload.flightCheckGracePeriodSeconds();

                    // MySQL
                    cfg.mysqlHost = payload.mysqlHost();
                    cfg.mysqlPort = payload.mysqlPort();
                    cfg.mysqlDatabase = payload.mysqlDatabase();
                    cfg.mysqlUsername = payload.mysqlUsername();
                    // "***" 为掩码，表示保留原密码
                    String receivedPassword = payload.mysqlPassword();
                    // "***" is the mask that the sync reply sends. Null, "" or "***" keeps the
                    // stored MySQL password, and any other string replaces it. So sending "***"
                    // back unchanged keeps the old password, while "secret" overwrites it.
                    if (receivedPassword != null && !receivedPassword.isEmpty() && !receivedPassword.equals(
                            "***")) {
                        cfg.mysqlPassword = receivedPassword;
                    }
                    cfg.mysqlPoolSize = payload.mysqlPoolSize();

                    // 持久化配置
                    VellaToConfig.save();

                    // 重载配置
                    VellaToConfig.reload();

                    // 导出玩家摘要
                    AuthManager.exportPlayerSummary();

                    // The log line records which player changed the config, by display name.
                    VellaToMod.LOGGER.info("VellaTo 配置已由 {} 通过GUI修改并重载",
                            player.getName().getString());

                    // The chat confirmation is separate from the ConfigSyncPayload that follows.
                    // That payload echoes every field from cfg but sends the MySQL password as ""
                    // when it is empty and "***" otherwise, so the GUI never receives the real
                    // value.
                    player.sendSystemMessage(Component.literal(
                            "§a✔ VellaTo 配置已保存并自动重载"));

                    // 回发确认（包含当前全部配置，供GUI同步）
                    ServerPlayNetworking.send(player,
                            new ConfigSyncPayload(
                                    cfg.loginTimeoutSeconds,
                                    cfg.maxPasswordAttempts,
                                    cfg.lockDurationMinutes,
                                    cfg.bcryptCostFactor,
                                    cfg.ipAutoLoginEnabled,
                                    cfg.ipAutoLoginDurationHours,
                                    cfg.storageType,
                                    cfg.flightCheckGracePeriodSeconds,
                                    cfg.mysqlHost,
                                    cfg.mysqlPort,
                                    cfg.mysqlDatabase,
                                    cfg.mysqlUsername,
                                    cfg.mysqlPassword.isEmpty() ? ""
                                            : "***",
                                    cfg.mysqlPoolSize));
                });

        // 处理修改密码请求
        ServerPlayNetworking.registerGlobalReceiver(ChangePasswordPayload.TYPE,
                (payload, context) -> {
                    ServerPlayer player = context.player();
                    // Password changes require an authenticated session. A player who has not
                    // logged in or registered this session is refused before any password is
                    // looked at.
                    String uuid = player.getStringUUID();

                    // 未登录不能改密
                    if (!AuthSession.isAuthenticated(player.getUUID())) {
                        ServerPlayNetworking.send(player,
                                new ChangePasswordResultPayload(false, "请先登录"));
                        return;
                    }

                    String oldPassword = payload.oldPassword();
                    String newPassword = payload.newPassword();

                    // Either password being "" ends the request with a "cannot be empty" reply
                    // before any stored hash is consulted.
                    if (oldPassword.isEmpty() || newPassword.isEmpty()) {
                        ServerPlayNetworking.send(player,
                                new ChangePasswordResultPayload(false, "密码不能为空"));
                        return;
                    }

                    // 验证旧密码
                    if (!AuthManager.verifyPassword(uuid, oldPassword)) {
                        // The old password is verified before the new one is validated. A wrong
                        // old password is therefore reported even when the new one would also be
                        // rejected.
                        ServerPlayNetworking.send(player,
                                new ChangePasswordResultPayload(false, "原密码错误"));
                        return;
                    }

                    // 校验新密码
                    String validationError = AuthManager.validatePassword(newPassword);
                    // validatePassword returns null for an acceptable password, or an error
                    // message that is forwarded to the client unchanged.
                    if (validationError != null) {
                        ServerPlayNetworking.send(player,
                                new ChangePasswordResultPayload(false, validationError));
                        return;
                    }

                    // 修改密码
                    AuthManager.forceSetPassword(uuid, newPassword);
                    // forceSetPassword is reached only after both checks pass. The player's
                    // authenticated session is left as it is.
                    ServerPlayNetworking.send(player,
                            new ChangePasswordResultPayload(true, "密码修改成功"));
                });

        // 处理邮箱绑定请求
        ServerPlayNetworking.registerGlobalReceiver(EmailBindPayload.TYPE,
                (payload, context) -> {
                    ServerPlayer player = context.player();
                    // Each failure reply in the three email receivers carries the currently stored
                    // email, or "" when there is none, so the client can keep showing the existing
                    // value.
                    String uuid = player.getStringUUID();

                    // 必须已登录
                    if (!AuthSession.isAuthenticated(player.getUUID())) {
                        String email = AuthManager.getEmail(uuid).orElse("");
                        ServerPlayNetworking.send(player,
                                new EmailResultPayload(false, "请先登录", email));
                        return;
                    }

                    String password = payload.password();
                    // Binding needs the account password as well as a logged-in session. An empty
                    // password is refused before it is compared.
                    if (password.isEmpty()) {
                        String currentEmail = AuthManager.getEmail(uuid).orElse("");
                        ServerPlayNetworking.send(player,
                                new EmailResultPayload(false, "请输入密码", currentEmail));
                        return;
                    }

                    // 验证密码
                    if (!AuthManager.verifyPassword(uuid, password)) {
                        String currentEmail = AuthManager.getEmail(uuid).orElse("");
                        ServerPlayNetworking.send(player,
                                new EmailResultPayload(false, "密码错误", currentEmail));
                        return;
                    }

                    // 验证邮箱格式
                    String email = payload.email();
                    // Same shape rule as at registration, but the email is required here. It runs
                    // after the password check, so format errors are shown only to someone who
                    // gave the right password.
                    if (email.isEmpty() || email.length() > 128 ||
                            !email.contains("@") || !email.contains(".")) {
                        String currentEmail = AuthManager.getEmail(uuid).orElse("");
                        ServerPlayNetworking.send(player,
                                new EmailResultPayload(false, "邮箱格式无效", currentEmail));
                        return;
                    }

                    // 检查是否已绑定邮箱
                    if (AuthManager.getEmail(uuid).isPresent() && !AuthManager.getEmail(uuid).get().isEmpty()) {
                        // An email counts as bound only when it is present and non-empty. An
                        // account unbound by storing "" can therefore bind again, but one holding
                        // any address must use the change request.
                        String currentEmail = AuthManager.getEmail(uuid).orElse("");
                        ServerPlayNetworking.send(player,
                                new EmailResultPayload(false, "已绑定邮箱，请使用修改功能", currentEmail));
                        return;
                    }

                    // 绑定邮箱
                    AuthManager.setEmail(uuid, email);
                    // The success reply echoes the new address so the client can show it without
                    // another request.
                    ServerPlayNetworking.send(player,
                            new EmailResultPayload(true, "绑定成功", email));
                });

        // 处理邮箱修改请求
        ServerPlayNetworking.registerGlobalReceiver(EmailChangePayload.TYPE,
                (payload, context) -> {
                    ServerPlayer player = context.player();
                    // Changing follows the same session, password and format checks as binding,
                    // then adds the same-address and must-be-bound checks.
                    String uuid = player.getStringUUID();

                    // 必须已登录
                    if (!AuthSession.isAuthenticated(player.getUUID())) {
                        String email = AuthManager.getEmail(uuid).orElse("");
                        ServerPlayNetworking.send(player,
                                new EmailResultPayload(false, "请先登录", email));
                        return;
                    }

                    String password = payload.password();
                    if (password.isEmpty()) {
                        String currentEmail = AuthManager.getEmail(uuid).orElse("");
                        ServerPlayNetworking.send(player,
                                new EmailResultPayload(false, "请输入密码", currentEmail));
                        return;
                    }

                    // 验证密码
                    if (!AuthManager.verifyPassword(uuid, password)) {
                        String currentEmail = AuthManager.getEmail(uuid).orElse("");
                        ServerPlayNetworking.send(player,
                                new EmailResultPayload(false, "密码错误", currentEmail));
                        return;
                    }

                    // 验证新邮箱格式
                    String newEmail = payload.newEmail();
                    if (newEmail.isEmpty() || newEmail.length() > 128 ||
                            !newEmail.contains("@") || !newEmail.contains(".")) {
                        String currentEmail = AuthManager.getEmail(uuid).orElse("");
                        ServerPlayNetworking.send(player,
                                new EmailResultPayload(false, "邮箱格式无效", currentEmail));
                        return;
                    }

                    // 检查新邮箱是否与旧邮箱相同
                    String currentEmail = AuthManager.getEmail(uuid).orElse("");
                    if (!currentEmail.isEmpty() && newEmail.equalsIgnoreCase(currentEmail)) {
                        ServerPlayNetworking.send(player,
                                new EmailResultPayload(false, "新邮箱不能与旧邮箱相同", currentEmail));
                        return;
                    }

                    // 检查是否已绑定（必须已有邮箱才能修改）
                    if (AuthManager.getEmail(uuid).isEmpty() || AuthManager.getEmail(uuid).get().isEmpty()) {
                        // The reply carries "" because no email is stored. Since the same-address
                        // check above only fires for a stored email, every unbound player who
                        // passes the format check ends here.
                        ServerPlayNetworking.send(player,
                                new EmailResultPayload(false, "未绑定邮箱，请使用绑定功能", ""));
                        return;
                    }

                    // 修改邮箱
                    AuthManager.setEmail(uuid, newEmail);
                    ServerPlayNetworking.send(player,
                            new EmailResultPayload(true, "修改成功", newEmail));
                });

        // 处理邮箱解绑请求
        ServerPlayNetworking.registerGlobalReceiver(EmailUnbindPayload.TYPE,
                (payload, context) -> {
                    ServerPlayer player = context.player();
                    // Unbinding checks the session and password but not any email format, because
                    // the payload carries no address.
                    String uuid = player.getStringUUID();

                    // 必须已登录
                    if (!AuthSession.isAuthenticated(player.getUUID())) {
                        String email = AuthManager.getEmail(uuid).orElse("");
                        ServerPlayNetworking.send(player,
                                new EmailResultPayload(false, "请先登录", email));
                        return;
                    }

                    String password = payload.password();
                    if (password.isEmpty()) {
                        String currentEmail = AuthManager.getEmail(uuid).orElse("");
                        ServerPlayNetworking.send(player,
                                new EmailResultPayload(false, "请输入密码", currentEmail));
                        return;
                    }

                    // 验证密码
                    if (!AuthManager.verifyPassword(uuid, password)) {
                        String currentEmail = AuthManager.getEmail(uuid).orElse("");
                        ServerPlayNetworking.send(player,
                                new EmailResultPayload(false, "密码错误", currentEmail));
                        return;
                    }

                    // 检查是否已绑定邮箱
                    if (AuthManager.getEmail(uuid).isEmpty() || AuthManager.getEmail(uuid).get().isEmpty()) {
                        // With no stored address there is nothing to clear, so the reply carries
                        // "" and nothing is written.
                        ServerPlayNetworking.send(player,
                                new EmailResultPayload(false, "未绑定邮箱", ""));
                        return;
                    }

                    // 解绑邮箱（设为空字符串）
                    AuthManager.setEmail(uuid, "");
                    // Unbinding stores "" rather than removing the entry. The bound checks in all
                    // three email receivers treat "" the same as no email.
                    ServerPlayNetworking.send(player,
                            new EmailResultPayload(true, "解绑成功", ""));
                });
    }

    /** 提取玩家IP地址 */
    public static String getPlayerIp(ServerPlayer player) {
        try {
            // A player without a connection yields "unknown" instead of failing.
            if (player.connection == null) {
                return "unknown";
            }
            SocketAddress addr = player.connection.getRemoteAddress();
            if (addr instanceof InetSocketAddress inetAddr) {
                // getHostAddress drops the port and leading slash, so repeated logins from one
                // machine record the same string.
                return inetAddr.getAddress().getHostAddress();
            }
            // Address types other than InetSocketAddress fall back to their toString form.
            return addr.toString();
        } catch (Exception e) {
            // Any exception maps to "unknown". This includes the null address that
            // InetSocketAddress.getAddress returns for an unresolved address, which would
            // otherwise throw when dereferenced.
            return "unknown";
        }
    }
}
