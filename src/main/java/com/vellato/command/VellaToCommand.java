/*
 * Builds the /vellato command tree with Brigadier and implements each subcommand as a static
 * handler. Player self-service handlers act on the calling ServerPlayer and mostly require an
 * authenticated AuthSession first. Admin handlers resolve a stored username to a UUID through
 * AuthManager, change the stored account, and write an AdminLogger entry. GUI subcommands send a
 * Fabric networking payload so the client opens a screen. This class keeps no state of its own:
 * account data lives behind AuthManager, login state in AuthSession and settings in VellaToConfig,
 * and every handler reads them when it runs.
 */
package com.vellato.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.vellato.VellaToMod;
import com.vellato.auth.AuthManager;
import com.vellato.auth.AuthResult;
import com.vellato.auth.AuthSession;
import com.vellato.config.VellaToConfig;
import com.vellato.data.IDataStore;
import com.vellato.data.PlayerData;
import com.vellato.network.ServerPacketHandler;
import com.vellato.network.VellaToPackets;
import com.vellato.util.AdminLogger;
import com.vellato.util.VellaToPermissions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.entity.Entity;

/**
 * VellaTo 指令处理器。
 * 注册 /vellato 主命令及其所有子命令。
 * 包含玩家自助命令和管理员命令。
 */
public class VellaToCommand {

    /**
     * 注册所有 VellaTo 指令。
     *
     * @param dispatcher 指令分发器
     * @param buildContext 构建上下文
     * @param selection 命令选择环境
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher,
                                CommandBuildContext buildContext,
                                Commands.CommandSelection selection) {
        // Root of every VellaTo subcommand. password and player take a single word each, so
        // neither can contain spaces.
        dispatcher.register(
            Commands.literal("vellato")
                .then(Commands.literal("help")
                    .executes(VellaToCommand::showHelp))
                .then(Commands.literal("login")
                    .then(Commands.argument("password",
                            StringArgumentType.word())
                        .executes(VellaToCommand::loginCommand)))
                .then(Commands.literal("register")
                    .then(Commands.argument("password",
                            StringArgumentType.word())
                        .executes(VellaToCommand::registerCommand)))
                .then(Commands.literal("unregister")
                    .executes(VellaToCommand::unregisterPrompt)
                    .then(Commands.argument("confirm", StringArgumentType.word())
                        .executes(VellaToCommand::unregisterConfirm)))
                .then(Commands.literal("info")
                    .executes(context -> {
                        // getPlayerOrException throws a CommandSyntaxException for a non-player
                        // source, which Brigadier reports to the sender. So info and
                        // changepassword fail from the console through that exception, not through
                        // the "只有玩家可以执行此命令" message the other handlers send.
                        ServerPlayer player = context.getSource().getPlayerOrException();
                        return showPlayerInfo(context, player);
                    }))
                .then(Commands.literal("changepassword")
                    .executes(context -> {
                        ServerPlayer player = context.getSource().getPlayerOrException();
                        // openChangePassword receives only the player, not the context, so its
                        // failure message goes to the player directly instead of through the
                        // command source.
                        return openChangePassword(player);
                    }))
                .then(Commands.literal("account")
                    .executes(VellaToCommand::openAccount))
                .then(Commands.literal("email")
                    .executes(VellaToCommand::openEmail))
                .then(Commands.literal("reset")
                    .requires(source -> {
                        // Only player sources are checked against the VellaTo permission node. The
                        // console, command blocks and non-player entities (for example via execute
                        // as) pass, so the node gates players alone. A false result hides the
                        // subcommand from that player's tree entirely.
                        Entity entity = source.getEntity();
                        if (entity instanceof ServerPlayer player) {
                            return VellaToPermissions.hasPermission(player, VellaToPermissions.ADMIN_RESET);
                        }
                        return true;
                    })
                    .then(Commands.argument("player", StringArgumentType.word())
                        .executes(VellaToCommand::resetPassword)))
                .then(Commands.literal("setpassword")
                    .requires(source -> {
                        // Same gate shape as reset, keyed on ADMIN_SET_PASSWORD; the new password
                        // follows the player name as a second single word.
                        Entity entity = source.getEntity();
                        if (entity instanceof ServerPlayer player) {
                            return VellaToPermissions.hasPermission(player, VellaToPermissions.ADMIN_SET_PASSWORD);
                        }
                        return true;
                    })
                    .then(Commands.argument("player", StringArgumentType.word())
                        .then(Commands.argument("password", StringArgumentType.word())
                            .executes(VellaToCommand::setPassword))))
                .then(Commands.literal("list")
                    .requires(source -> {
                        // Gate for list. The optional page argument below uses
                        // IntegerArgumentType.integer(1), so 0 or negative pages are rejected
                        // while parsing; only pages that are too large reach showPlayerList, which
                        // clamps them.
                        Entity entity = source.getEntity();
                        if (entity instanceof ServerPlayer player) {
                            return VellaToPermissions.hasPermission(player, VellaToPermissions.ADMIN_LIST);
                        }
                        return true;
                    })
                    .executes(VellaToCommand::listPlayers)
                    .then(Commands.argument("page", IntegerArgumentType.integer(1))
                        .executes(VellaToCommand::listPlayersPage)))
                .then(Commands.literal("delete")
                    .requires(source -> {
                        // Gate for delete, keyed on ADMIN_DELETE; the player argument is a stored
                        // username, so the target need not be online.
                        Entity entity = source.getEntity();
                        if (entity instanceof ServerPlayer player) {
                            return VellaToPermissions.hasPermission(player, VellaToPermissions.ADMIN_DELETE);
                        }
                        return true;
                    })
                    .then(Commands.argument("player", StringArgumentType.word())
                        .executes(VellaToCommand::deletePlayer)))
                .then(Commands.literal("reload")
                    .requires(source -> {
                        // Gate for reload, keyed on ADMIN_RELOAD; the handler takes no arguments.
                        Entity entity = source.getEntity();
                        if (entity instanceof ServerPlayer player) {
                            return VellaToPermissions.hasPermission(player, VellaToPermissions.ADMIN_RELOAD);
                        }
                        return true;
                    })
                    .executes(VellaToCommand::reloadConfig))
                .then(Commands.literal("config")
                    .requires(source -> {
                        // A console source passes this gate but still gets a failure from
                        // openConfig, because the config screen can only be sent to a player.
                        Entity entity = source.getEntity();
                        if (entity instanceof ServerPlayer player) {
                            return VellaToPermissions.hasPermission(player, VellaToPermissions.ADMIN_CONFIG);
                        }
                        return true;
                    })
                    .executes(VellaToCommand::openConfig))
                .then(Commands.literal("exportlog")
                    .requires(source -> {
                        // Gate for exportlog; unlike config, exportlog works from the console
                        // because it only copies a file and replies in text.
                        Entity entity = source.getEntity();
                        if (entity instanceof ServerPlayer player) {
                            return VellaToPermissions.hasPermission(player, VellaToPermissions.ADMIN_EXPORTLOG);
                        }
                        return true;
                    })
                    .executes(VellaToCommand::exportLog))
        );
    }

    /**
     * 显示帮助信息。根据用户权限显示不同的帮助内容。
     */
    private static int showHelp(CommandContext<CommandSourceStack> context) {
        // Every help line uses sendSuccess with broadcast false, so the text goes only to the
        // caller and is not echoed to other operators.
        CommandSourceStack source = context.getSource();
        // The admin section is shown on vanilla gamemaster level, not on the vellato.admin.*
        // nodes that gate the admin subcommands. What help lists and what a source may actually
        // run are decided separately.
        boolean isAdmin = source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);

        // 玩家自助命令
        source.sendSuccess(() -> Component.literal("§9══════ §fVellaTo 帮助 §9══════"), false);

        // SuggestCommand only fills the chat box, so it is used for entries that need an argument
        // such as a password. RunCommand, used for argument-free entries, executes the command on
        // click.
        source.sendSuccess(() -> Component.literal("§e/vellato login <密码> §7- 登录账号")
            .withStyle(style -> style
                .withClickEvent(new net.minecraft.network.chat.ClickEvent.SuggestCommand("/vellato login "))
                .withHoverEvent(new net.minecraft.network.chat.HoverEvent.ShowText(
                    Component.literal("§a点击填入指令，再输入密码")))
            ), false);

        source.sendSuccess(() -> Component.literal("§e/vellato register <密码> §7- 注册账号")
            .withStyle(style -> style
                .withClickEvent(new net.minecraft.network.chat.ClickEvent.SuggestCommand("/vellato register "))
                .withHoverEvent(new net.minecraft.network.chat.HoverEvent.ShowText(
                    Component.literal("§a点击填入指令，再输入密码")))
            ), false);

        // info takes no argument, so clicking runs it at once.
        source.sendSuccess(() -> Component.literal("§e/vellato info §7- 查看个人信息")
            .withStyle(style -> style
                .withClickEvent(new net.minecraft.network.chat.ClickEvent.RunCommand("/vellato info"))
                .withHoverEvent(new net.minecraft.network.chat.HoverEvent.ShowText(
                    Component.literal("§a点击查看个人信息")))
            ), false);

        source.sendSuccess(() -> Component.literal("§e/vellato changepassword §7- 修改密码")
            .withStyle(style -> style
                .withClickEvent(new net.minecraft.network.chat.ClickEvent.RunCommand("/vellato changepassword"))
                .withHoverEvent(new net.minecraft.network.chat.HoverEvent.ShowText(
                    Component.literal("§a点击打开修改密码界面")))
            ), false);

        source.sendSuccess(() -> Component.literal("§e/vellato email §7- 邮箱管理")
            .withStyle(style -> style
                .withClickEvent(new net.minecraft.network.chat.ClickEvent.RunCommand("/vellato email"))
                .withHoverEvent(new net.minecraft.network.chat.HoverEvent.ShowText(
                    Component.literal("§a点击打开邮箱管理界面")))
            ), false);

        // Suggested rather than run, though running it would only print the confirmation prompt;
        // deletion itself needs the separate confirm argument.
        source.sendSuccess(() -> Component.literal("§e/vellato unregister §7- 注销账号")
            .withStyle(style -> style
                .withClickEvent(new net.minecraft.network.chat.ClickEvent.SuggestCommand("/vellato unregister"))
                .withHoverEvent(new net.minecraft.network.chat.HoverEvent.ShowText(
                    Component.literal("§c⚠ 点击填入指令，需二次确认")))
            ), false);

        source.sendSuccess(() -> Component.literal("§e/vellato help §7- 显示此帮助")
            .withStyle(style -> style
                .withClickEvent(new net.minecraft.network.chat.ClickEvent.RunCommand("/vellato help"))
                .withHoverEvent(new net.minecraft.network.chat.HoverEvent.ShowText(
                    Component.literal("§a点击显示帮助")))
            ), false);

        // 管理员命令
        if (isAdmin) {
            // Everything in this block is printed only when isAdmin is true; each entry names a
            // subcommand gated by its own permission requirement.
            source.sendSuccess(() -> Component.literal("§9══════ §c管理员指令 §9══════"), false);

            source.sendSuccess(() -> Component.literal("§c/vellato reset <玩家> §7- 重置玩家密码")
                .withStyle(style -> style
                    .withClickEvent(new net.minecraft.network.chat.ClickEvent.SuggestCommand("/vellato reset "))
                    .withHoverEvent(new net.minecraft.network.chat.HoverEvent.ShowText(
                        Component.literal("§a点击填入指令，再输入玩家名")))
                ), false);

            source.sendSuccess(() -> Component.literal("§c/vellato setpassword <玩家> <密码> §7- 强制设置密码")
                .withStyle(style -> style
                    .withClickEvent(new net.minecraft.network.chat.ClickEvent.SuggestCommand("/vellato setpassword "))
                    .withHoverEvent(new net.minecraft.network.chat.HoverEvent.ShowText(
                        Component.literal("§a点击填入指令，再输入玩家名和密码")))
                ), false);

            // RunCommand fits here because the page argument is optional and the bare command
            // shows page 1.
            source.sendSuccess(() -> Component.literal("§c/vellato list [页码] §7- 查看注册玩家列表")
                .withStyle(style -> style
                    .withClickEvent(new net.minecraft.network.chat.ClickEvent.RunCommand("/vellato list"))
                    .withHoverEvent(new net.minecraft.network.chat.HoverEvent.ShowText(
                        Component.literal("§a点击查看玩家列表")))
                ), false);

            source.sendSuccess(() -> Component.literal("§c/vellato delete <玩家> §7- 删除玩家账号")
                .withStyle(style -> style
                    .withClickEvent(new net.minecraft.network.chat.ClickEvent.SuggestCommand("/vellato delete "))
                    .withHoverEvent(new net.minecraft.network.chat.HoverEvent.ShowText(
                        Component.literal("§a点击填入指令，再输入玩家名")))
                ), false);

            source.sendSuccess(() -> Component.literal("§c/vellato reload §7- 重载配置文件")
                .withStyle(style -> style
                    .withClickEvent(new net.minecraft.network.chat.ClickEvent.RunCommand("/vellato reload"))
                    .withHoverEvent(new net.minecraft.network.chat.HoverEvent.ShowText(
                        Component.literal("§a点击重载配置")))
                ), false);

            source.sendSuccess(() -> Component.literal("§c/vellato config §7- 打开配置GUI界面")
                .withStyle(style -> style
                    .withClickEvent(new net.minecraft.network.chat.ClickEvent.RunCommand("/vellato config"))
                    .withHoverEvent(new net.minecraft.network.chat.HoverEvent.ShowText(
                        Component.literal("§a点击打开配置界面")))
                ), false);

            source.sendSuccess(() -> Component.literal("§c/vellato exportlog §7- 导出管理员操作日志")
                .withStyle(style -> style
                    .withClickEvent(new net.minecraft.network.chat.ClickEvent.RunCommand("/vellato exportlog"))
                    .withHoverEvent(new net.minecraft.network.chat.HoverEvent.ShowText(
                        Component.literal("§a点击导出日志")))
                ), false);
        }

        // 显示当前配置信息
        source.sendSuccess(() -> Component.literal(
            "§7同IP自动登录: " + (VellaToConfig.get().ipAutoLoginEnabled ? "§a开启" : "§c关闭") +
            " §7| 有效期: §e" + VellaToConfig.get().ipAutoLoginDurationHours + "小时"), false);
        // VellaToConfig.get() is read each time help runs, so values changed by /vellato reload
        // appear the next time help is shown.
        source.sendSuccess(() -> Component.literal(
            "§7登录超时: §e" + VellaToConfig.get().loginTimeoutSeconds + "秒" +
            " §7| 最大尝试: §e" + VellaToConfig.get().maxPasswordAttempts + "次" +
            " §7| 锁定时长: §e" + VellaToConfig.get().lockDurationMinutes + "分钟"), false);

        // Returns 1 whether or not the admin section was shown.
        return 1;
    }

    /**
     * 处理登录指令。
     */
    private static int loginCommand(CommandContext<CommandSourceStack> context) {
        // Login only works for a player source; the account is looked up by the player's UUID,
        // never by name.
        CommandSourceStack source = context.getSource();
        if (source.getEntity() instanceof ServerPlayer player) {
            // Checked before the password argument is read, so an authenticated player never
            // reaches AuthManager.login and none of the success steps below run again.
            if (AuthSession.isAuthenticated(player.getUUID())) {
                source.sendFailure(Component.literal("你已经登录了"));
                return 0;
            }
            String password = StringArgumentType.getString(context, "password");
            // The AuthResult carries both the outcome and a message; on failure that message goes
            // to the player with a §c red prefix.
            AuthResult result = AuthManager.login(player.getStringUUID(), password);
            if (result.isSuccess()) {
                // On success the session is marked first, then the login IP is recorded against
                // the UUID. After that the auth effects are removed and the client is told.
                // Respawn handling runs last, once the player counts as logged in.
                AuthSession.markAuthenticated(player.getUUID());
                // 记录登录IP
                String ip = ServerPacketHandler.getPlayerIp(player);
                AuthManager.updateLoginIp(player.getStringUUID(), ip);
                VellaToMod.removeAuthEffects(player);
                // The false flag marks a login; registerCommand sends the same payload with true,
                // which is the only difference the client receives between the two.
                ServerPlayNetworking.send(player, new VellaToPackets.AuthSuccessPayload(false));
                VellaToMod.handleRespawnIfNeeded(player, player.level().getServer());
                source.sendSuccess(() -> Component.literal("§a✔ 登录成功！欢迎回来"), false);
                return 1;
            } else {
                source.sendFailure(Component.literal("§c" + result.getMessage()));
                return 0;
            }
        }
        // Reached for the console, command blocks and non-player entities, none of which have an
        // account to log into.
        source.sendFailure(Component.literal("只有玩家可以执行此命令"));
        return 0;
    }

    /**
     * 处理注册指令。
     */
    private static int registerCommand(CommandContext<CommandSourceStack> context) {
        // Unlike login, register does not check for an existing session first; any refusal comes
        // back from AuthManager.register as a failed AuthResult.
        CommandSourceStack source = context.getSource();
        if (source.getEntity() instanceof ServerPlayer player) {
            String password = StringArgumentType.getString(context, "password");
            // The player's current name is stored with the UUID; admin commands later locate
            // accounts by name through AuthManager.getUuidByUsername.
            AuthResult result = AuthManager.register(
                player.getStringUUID(), player.getName().getString(), password);
            if (result.isSuccess()) {
                // A successful registration goes through the same sequence as a login, so a newly
                // registered player is logged in at once without running login.
                AuthSession.markAuthenticated(player.getUUID());
                // 记录登录IP
                String ip = ServerPacketHandler.getPlayerIp(player);
                AuthManager.updateLoginIp(player.getStringUUID(), ip);
                VellaToMod.removeAuthEffects(player);
                // true tells the client this success came from registration rather than login.
                ServerPlayNetworking.send(player, new VellaToPackets.AuthSuccessPayload(true));
                VellaToMod.handleRespawnIfNeeded(player, player.level().getServer());
                source.sendSuccess(() -> Component.literal("§a✔ 注册成功！"), false);
                return 1;
            } else {
                source.sendFailure(Component.literal("§c" + result.getMessage()));
                return 0;
            }
        }
        source.sendFailure(Component.literal("只有玩家可以执行此命令"));
        return 0;
    }

    /**
     * 管理员重置玩家密码。
     */
    private static int resetPassword(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        // The target is named by stored username and resolved through AuthManager, so offline
        // players can be reset.
        String targetName = StringArgumentType.getString(context, "player");

        // 通过名字找到玩家
        var uuidOpt = AuthManager.getUuidByUsername(targetName);
        if (uuidOpt.isEmpty()) {
            source.sendFailure(Component.literal("§c找不到玩家: " + targetName));
            return 0;
        }

        String targetUuid = uuidOpt.get();
        // The operator id is the entity's UUID when an entity ran the command. Otherwise it is the
        // literal "CONSOLE", which also covers command blocks because their source has no entity.
        String operatorUuid = source.getEntity() != null ? source.getEntity().getUUID().toString() : "CONSOLE";

        // 标记密码待重设
        AuthManager.setPasswordPending(targetUuid);

        // 记录日志
        AdminLogger.log(operatorUuid, "重置密码", targetUuid);

        // Unlike setpassword and delete, reset leaves the target's session in place, so an online
        // target stays logged in; it only flags the password as pending, which list and info show
        // as 待重设 while a password exists. The true flag broadcasts the message to other operators.
        source.sendSuccess(() -> Component.literal("§a已重置玩家 " + targetName + " 的密码"), true);
        return 1;
    }

    /**
     * 管理员强制设置玩家密码。
     */
    private static int setPassword(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        String targetName = StringArgumentType.getString(context, "player");
        // The new password is a single word, parsed the same way as for login and register.
        String newPassword = StringArgumentType.getString(context, "password");

        var uuidOpt = AuthManager.getUuidByUsername(targetName);
        if (uuidOpt.isEmpty()) {
            source.sendFailure(Component.literal("§c找不到玩家: " + targetName));
            return 0;
        }

        String targetUuid = uuidOpt.get();
        String operatorUuid = source.getEntity() != null ? source.getEntity().getUUID().toString() : "CONSOLE";

        // 强制设置密码
        AuthManager.forceSetPassword(targetUuid, newPassword);

        // 移除会话，玩家需要重新登录
        try {
            // The stored UUID is a string; UUID.fromString throws IllegalArgumentException if it
            // is malformed. The catch skips only the session removal, so the password change and
            // the log entry still happen. Removing the session after the change forces an online
            // target to log in again with the new password.
            java.util.UUID uuid = java.util.UUID.fromString(targetUuid);
            AuthSession.removeSession(uuid);
        } catch (Exception ignored) {}

        // 记录日志
        AdminLogger.log(operatorUuid, "强制修改密码", targetUuid);

        // Broadcast to other operators because it changes another player's account.
        source.sendSuccess(() -> Component.literal("§a已强制修改玩家 " + targetName + " 的密码"), true);
        return 1;
    }

    /**
     * 管理员查看注册玩家列表（默认第一页）。
     */
    private static int listPlayers(CommandContext<CommandSourceStack> context) {
        // The bare list command shows page 1.
        return showPlayerList(context, 1);
    }

    /**
     * 管理员查看注册玩家列表（指定页码）。
     */
    private static int listPlayersPage(CommandContext<CommandSourceStack> context) {
        // The parser has already enforced page >= 1; pages past the end are clamped in
        // showPlayerList.
        int page = IntegerArgumentType.getInteger(context, "page");
        return showPlayerList(context, page);
    }

    /**
     * 获取密码状态文本。
     * @param passwordPending 是否待重设
     * @param hasPassword 是否已设置密码
     */
    private static String getPasswordStatusText(boolean passwordPending, boolean hasPassword) {
        // Order matters: a missing password wins over the pending flag, so (pending=true,
        // hasPassword=false) shows 否 and not 待重设.
        if (!hasPassword) {
            return "§c否";
        } else if (passwordPending) {
            return "§e待重设";
        } else {
            return "§a是";
        }
    }

    /**
     * 显示玩家列表（分页）。
     */
    private static int showPlayerList(CommandContext<CommandSourceStack> context, int page) {
        CommandSourceStack source = context.getSource();
        IDataStore dataStore = AuthManager.getDataStore();
        // Each row is an untyped map, and the casts below fix the expected value types: String for
        // username, uuid, lastLoginIp and email; Long for the times; Boolean for the flags.
        List<Map<String, Object>> rawPlayers = dataStore.listPlayers();

        // 重复账号检测：按用户名（忽略大小写）去重，保留最新登录时间的条目
        Map<String, Map<String, Object>> deduped = new java.util.LinkedHashMap<>();
        for (Map<String, Object> p : rawPlayers) {
            // Rows are grouped by lowercased username; a row without a username counts as "未知", so
            // all such rows collapse into one entry. For example, rows "Steve" (last login 100)
            // and "steve" (last login 200) collapse into one, and the row with 200 is kept.
            String name = ((String) p.getOrDefault("username", "未知")).toLowerCase();
            Map<String, Object> existing = deduped.get(name);
            if (existing == null) {
                deduped.put(name, p);
            } else {
                // A missing lastLoginTime counts as 0. Ties keep the row seen first, because only
                // a strictly newer time replaces it. Replacing a value in a LinkedHashMap keeps
                // the key's original position, so list order follows first appearance.
                long existingTime = (Long) existing.getOrDefault("lastLoginTime", 0L);
                long newTime = (Long) p.getOrDefault("lastLoginTime", 0L);
                if (newTime > existingTime) {
                    deduped.put(name, p);
                }
            }
        }

        // From here on, counts and page numbers refer to distinct usernames, not raw stored rows.
        List<Map<String, Object>> players = new ArrayList<>(deduped.values());

        int pageSize = 5;
        // With 12 players, ceil(12 / 5.0) = 3 pages. With none, max(1, 0) gives 1, so the header
        // reads 1/1 and the loop below prints nothing.
        int totalPages = Math.max(1, (int) Math.ceil((double) players.size() / pageSize));
        // Oversized pages are clamped rather than rejected: page 9 of 3 shows page 3.
        if (page > totalPages) page = totalPages;

        // The lambda needs an effectively final value, and page may have been reassigned just
        // above.
        final int finalPage = page;
        source.sendSuccess(() -> Component.literal("§9══════ §fVellaTo 玩家列表 §e" + finalPage + "/" + totalPages + " §9══════"), false);

        // Both formats use the server JVM's default time zone; list shows minutes, while info
        // shows seconds.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        SimpleDateFormat hoverSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        // Page 3 of 12 players gives start 10 and end min(15, 12) = 12, so entries 11 and 12 are
        // shown.
        int start = (page - 1) * pageSize;
        int end = Math.min(start + pageSize, players.size());

        for (int i = start; i < end; i++) {
            Map<String, Object> p = players.get(i);
            String name = (String) p.getOrDefault("username", "未知");
            String uuid = (String) p.getOrDefault("uuid", "");
            boolean locked = (boolean) p.getOrDefault("locked", false);
            String ip = (String) p.getOrDefault("lastLoginIp", "");
            String email = (String) p.getOrDefault("email", "");
            long regTime = (long) p.getOrDefault("registeredAt", 0L);
            long lastLogin = (long) p.getOrDefault("lastLoginTime", 0L);
            boolean passwordPending = (boolean) p.getOrDefault("passwordPending", false);
            boolean hasPassword = (boolean) p.getOrDefault("hasPassword", false);

            // A time of 0 means not recorded, shown as 从未 for last login and 未知 for registration.
            String lastLoginStr = lastLogin > 0 ? sdf.format(new java.util.Date(lastLogin)) : "从未";
            String regDate = regTime > 0 ? hoverSdf.format(new java.util.Date(regTime)) : "未知";
            String emailDisplay = (email != null && !email.isEmpty()) ? email : "未绑定";
            String ipDisplay = (ip != null && !ip.isEmpty()) ? ip : "未知";

            // 状态图标：锁定显示🔒，正常显示✔
            String statusIcon = locked ? "§c🔒" : "§a✔";
            // The number is the position in the whole deduplicated list, so page 2 starts at 6.
            int idx = i + 1;

            // 构建悬停浮动文本
            Component hoverText = Component.literal(
                "§7UUID: §b" + uuid + "\n" +
                "§7邮箱: §d" + emailDisplay + "\n" +
                "§7IP: §b" + ipDisplay + "\n" +
                "§7注册时间: §a" + regDate + "\n" +
                "§7密码是否设置: " + getPasswordStatusText(passwordPending, hasPassword) + "\n" +
                "§7账号状态: " + (locked ? "§c锁定" : "§a正常")
            );

            // The line shows only the index, lock icon, name and last login; everything else is in
            // the hover.
            source.sendSuccess(() -> Component.literal(" §f" + idx + ". " + statusIcon + " §e" + name +
                " §7| 上次登录时间: §a" + lastLoginStr)
                .withStyle(style -> style.withHoverEvent(new net.minecraft.network.chat.HoverEvent.ShowText(hoverText))),
                false);
        }

        source.sendSuccess(() -> Component.literal("§7共 " + players.size() + " 名注册玩家 | 使用 /vellato list <页码> 翻页"), false);
        // Returns the number of distinct players rather than 1, so a list with no players reports
        // 0 as its command result.
        return players.size();
    }

    /**
     * 管理员删除玩家账号。
     */
    private static int deletePlayer(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        String targetName = StringArgumentType.getString(context, "player");

        // Same name-to-UUID lookup as reset; an unknown name stops before anything is deleted or
        // logged.
        var uuidOpt = AuthManager.getUuidByUsername(targetName);
        if (uuidOpt.isEmpty()) {
            source.sendFailure(Component.literal("§c找不到玩家: " + targetName));
            return 0;
        }

        String targetUuid = uuidOpt.get();
        String operatorUuid = source.getEntity() != null ? source.getEntity().getUUID().toString() : "CONSOLE";

        // 删除玩家数据
        AuthManager.deletePlayer(targetUuid);

        // 移除会话
        try {
            // As in setPassword, a malformed stored UUID only skips the session removal. An online
            // target loses the session but is not disconnected, unlike unregister.
            java.util.UUID uuid = java.util.UUID.fromString(targetUuid);
            AuthSession.removeSession(uuid);
        } catch (Exception ignored) {}

        // 记录日志
        AdminLogger.log(operatorUuid, "删除账号", targetUuid);

        // Broadcast to other operators because account data was removed.
        source.sendSuccess(() -> Component.literal("§a已删除玩家 " + targetName + " 的所有认证数据"), true);
        return 1;
    }

    /**
     * 重载配置文件。
     */
    private static int reloadConfig(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        // Handlers in this class call VellaToConfig.get() each time they run instead of caching
        // it, so they see reloaded values at once.
        VellaToConfig.reload();
        source.sendSuccess(() -> Component.literal("§a✔ 配置文件已重新加载"), true);
        return 1;
    }

    /**
     * 导出管理员操作日志。
     */
    private static int exportLog(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        try {
            // 检查日志文件是否存在
            java.nio.file.Path logFile = java.nio.file.Path.of("logs", "vellato-admin.log");
            if (!java.nio.file.Files.exists(logFile)) {
                source.sendFailure(Component.literal("§c日志文件不存在"));
                return 0;
            }

            // 确保 export 目录存在
            java.nio.file.Path exportDir = java.nio.file.Path.of("export");
            // createDirectories does nothing if the directory already exists.
            java.nio.file.Files.createDirectories(exportDir);

            // 生成带时间戳的文件名
            String timestamp = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new java.util.Date());
            java.nio.file.Path exportFile = exportDir.resolve("vellato-admin-" + timestamp + ".log");

            // 复制日志文件
            java.nio.file.Files.copy(logFile, exportFile,
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);

            source.sendSuccess(() -> Component.literal("§a✔ 日志已导出到: " + exportFile.toString()), false);
            return 1;
        } catch (Exception e) {
            source.sendFailure(Component.literal("§c导出日志失败: " + e.getMessage()));
            return 0;
        }
    }

    /**
     * 打开管理员配置GUI界面。
     * 通过网络包发送同步数据到客户端，由客户端打开Screen。
     */
    private static int openConfig(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        if (source.getEntity() instanceof ServerPlayer player) {
            VellaToConfig cfg = VellaToConfig.get();
            // Sends the current config values to the client screen. A set MySQL password is sent
            // as "***" and an empty one as "", so the client can tell whether one is configured
            // without receiving the value.
            ServerPlayNetworking.send(player, new VellaToPackets.ConfigSyncPayload(
                cfg.loginTimeoutSeconds, cfg.maxPasswordAttempts, cfg.lockDurationMinutes,
                cfg.bcryptCostFactor, cfg.ipAutoLoginEnabled, cfg.ipAutoLoginDurationHours,
                cfg.storageType, cfg.flightCheckGracePeriodSeconds,
                cfg.mysqlHost, cfg.mysqlPort, cfg.mysqlDatabase,
                cfg.mysqlUsername, cfg.mysqlPassword.isEmpty() ? "" : "***",
                cfg.mysqlPoolSize));
            source.sendSuccess(() -> Component.literal("§a配置界面已发送，请查看屏幕"), false);
            return 1;
        }
        // Reached by console sources that passed the config permission gate.
        source.sendFailure(Component.literal("只有玩家可以执行此命令"));
        return 0;
    }

    /**
     * 打开账号信息GUI界面。
     * 通过网络包通知客户端打开界面。
     */
    private static int openAccount(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        if (source.getEntity() instanceof ServerPlayer player) {
            // The account screen is only opened for an authenticated session; the payload itself
            // carries no data.
            if (!AuthSession.isAuthenticated(player.getUUID())) {
                source.sendFailure(Component.literal("§c请先登录"));
                return 0;
            }
            ServerPlayNetworking.send(player, new VellaToPackets.OpenAccountScreenPayload());
            return 1;
        }
        source.sendFailure(Component.literal("只有玩家可以执行此命令"));
        return 0;
    }

    /**
     * 显示玩家自助查看的个人信息。
     */
    private static int showPlayerInfo(CommandContext<CommandSourceStack> context, ServerPlayer player) {
        // The caller has already resolved the player, so this method does not check the source
        // type.
        if (!AuthSession.isAuthenticated(player.getUUID())) {
            context.getSource().sendFailure(Component.literal("§c请先登录"));
            return 0;
        }
        String uuid = player.getStringUUID();
        String name = player.getName().getString();

        Optional<PlayerData> opt = AuthManager.getPlayerData(uuid);
        // An authenticated player with no stored record gets this message through sendSuccess
        // rather than sendFailure, but the command still returns 0.
        if (opt.isEmpty()) {
            context.getSource().sendSuccess(() -> Component.literal("§c未找到你的账号信息"), false);
            return 0;
        }

        PlayerData data = opt.get();
        // Times here include seconds; 0 is shown as 未知 for registration and 从未 for last login.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String regTime = data.getRegisteredAt() > 0 ? sdf.format(new java.util.Date(data.getRegisteredAt())) : "未知";
        String lastLogin = data.getLastLoginTime() > 0 ? sdf.format(new java.util.Date(data.getLastLoginTime())) : "从未";
        String email = data.getEmail();
        String ip = data.getLastLoginIp();
        boolean locked = data.isLocked();
        boolean passwordPending = data.isPasswordPending();
        boolean hasPassword = data.hasPassword();

        context.getSource().sendSuccess(() -> Component.literal("§6══════ VellaTo 个人信息 ══════"), false);
        context.getSource().sendSuccess(() -> Component.literal("§e玩家名称: §f" + name), false);
        context.getSource().sendSuccess(() -> Component.literal("§eUUID: §f" + uuid), false);
        context.getSource().sendSuccess(() -> Component.literal("§e邮箱: §f" + (email != null && !email.isEmpty() ? email : "未绑定")), false);
        context.getSource().sendSuccess(() -> Component.literal("§eIP: §f" + (ip != null && !ip.isEmpty() ? ip : "未知")), false);
        context.getSource().sendSuccess(() -> Component.literal("§e注册时间: §f" + regTime), false);
        context.getSource().sendSuccess(() -> Component.literal("§e上次登录: §f" + lastLogin), false);
        context.getSource().sendSuccess(() -> Component.literal("§e密码是否设置: §f" + getPasswordStatusText(passwordPending, hasPassword)), false);
        context.getSource().sendSuccess(() -> Component.literal("§e账号状态: §f" + (locked ? "§c锁定" : "§a正常")), false);
        context.getSource().sendSuccess(() -> Component.literal("§6═══════════════════════════"), false);
        return 1;
    }

    /**
     * 打开修改密码GUI界面。
     */
    private static int openChangePassword(ServerPlayer player) {
        // Without a command context, the refusal goes to the player through sendSystemMessage.
        if (!AuthSession.isAuthenticated(player.getUUID())) {
            player.sendSystemMessage(Component.literal("§c请先登录"));
            return 0;
        }
        ServerPlayNetworking.send(player, new VellaToPackets.OpenChangePasswordScreenPayload());
        return 1;
    }

    /**
     * 打开邮箱信息GUI界面。
     * 通过网络包发送同步数据到客户端。
     */
    private static int openEmail(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        if (source.getEntity() instanceof ServerPlayer player) {
            if (!AuthSession.isAuthenticated(player.getUUID())) {
                source.sendFailure(Component.literal("§c请先登录"));
                return 0;
            }
            String uuid = player.getStringUUID();
            // An unbound email becomes an empty string, so the payload always carries a non-null
            // value.
            String currentEmail = AuthManager.getEmail(uuid).orElse("");
            ServerPlayNetworking.send(player, new VellaToPackets.OpenEmailScreenPayload(currentEmail));
            return 1;
        }
        source.sendFailure(Component.literal("只有玩家可以执行此命令"));
        return 0;
    }

    /**
     * 发送注销二次确认消息。
     */
    private static int unregisterPrompt(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        if (source.getEntity() instanceof ServerPlayer player) {
            String uuid = player.getStringUUID();
            // The prompt checks only that an account exists, not that the player is logged in; the
            // login check happens in the confirm step.
            if (!AuthManager.isPlayerRegistered(uuid)) {
                source.sendFailure(Component.literal("§c你还没有注册账号"));
                return 0;
            }
            source.sendSuccess(() -> Component.literal("§c⚠ 警告：注销账号将删除你的所有认证数据，此操作不可撤销！"), false);
            // The clickable text runs the confirm command directly, so one click performs the
            // deletion.
            source.sendSuccess(() -> Component.literal("§c如果确定要注销，请点击下方或输入: ")
                .append(Component.literal("§e/vellato unregister confirm")
                    .withStyle(style -> style
                        .withClickEvent(new net.minecraft.network.chat.ClickEvent.RunCommand("/vellato unregister confirm"))
                        .withHoverEvent(new net.minecraft.network.chat.HoverEvent.ShowText(
                            Component.literal("§c点击确认注销账号")))
                    )), false);
            return 1;
        }
        source.sendFailure(Component.literal("只有玩家可以执行此命令"));
        return 0;
    }

    /**
     * 执行注销操作。
     */
    private static int unregisterConfirm(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        if (source.getEntity() instanceof ServerPlayer player) {
            String confirm = StringArgumentType.getString(context, "confirm");
            // Any single word is accepted by the parser; only the exact, case-sensitive "confirm"
            // proceeds, so "Confirm" is rejected with a hint.
            if (!confirm.equals("confirm")) {
                source.sendFailure(Component.literal("§c如果确定要注销，请输入: /vellato unregister confirm"));
                return 0;
            }

            String uuid = player.getStringUUID();
            // Registration is checked before login, so an unregistered player sees 你还没有注册账号 rather
            // than 请先登录.
            if (!AuthManager.isPlayerRegistered(uuid)) {
                source.sendFailure(Component.literal("§c你还没有注册账号"));
                return 0;
            }

            if (!AuthSession.isAuthenticated(player.getUUID())) {
                source.sendFailure(Component.literal("§c请先登录"));
                return 0;
            }

            // 清除状态效果
            player.removeEffect(net.minecraft.world.effect.MobEffects.DARKNESS);
            // Active effects, invulnerability and no-gravity are saved with the player on
            // disconnect, so clearing them before the kick keeps them from carrying over to the
            // next join.
            player.removeEffect(net.minecraft.world.effect.MobEffects.SLOWNESS);
            player.removeEffect(net.minecraft.world.effect.MobEffects.MINING_FATIGUE);
            player.setInvulnerable(false);
            // 关闭玩家的无重力设置
            player.setNoGravity(false);

            // 删除账号
            AuthManager.deletePlayer(uuid);
            // The session is dropped after the data is deleted. The log entry records the player
            // as both operator and target, since they removed their own account.
            AuthSession.removeSession(player.getUUID());

            // 记录日志
            AdminLogger.log(uuid, "注销账号", uuid);

            // 踢出玩家
            player.connection.disconnect(Component.literal("§e账号已注销，所有认证数据已清除。请重新加入服务器注册。"));
            // The player is disconnected, so they must rejoin and register again to play.
            return 1;
        }
        // Reached by non-player sources, which have no account to unregister.
        source.sendFailure(Component.literal("只有玩家可以执行此命令"));
        return 0;
    }
}
