/*
 * Drives the /vellato subcommands and the screens they open through one shared Host that is
 * started once for the class. Each test joins or registers a player with host.exec scripts, then
 * checks AuthManager and AuthSession state, the chat messages the ServerPlayer got, the client's
 * open screen, or lines added to Host.OUTPUT. Output checks record Host.OUTPUT.size() as a mark
 * before a command and look only at lines printed after it, so output from earlier tests cannot
 * satisfy them. The after-each hook leaves with the local player, and each test uses its own
 * player names, so accounts kept in storage by one test never clash with another's.
 */
package com.vellato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vellato.auth.AuthManager;
import com.vellato.auth.AuthSession;
import com.vellato.client.gui.AccountScreen;
import com.vellato.client.gui.ChangePasswordScreen;
import com.vellato.client.gui.EmailScreen;
import com.vellato.client.gui.LoginScreen;
import com.vellato.client.gui.RegisterScreen;
import com.vellato.data.PlayerData;
import com.vellato.network.VellaToPackets;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

/** Jobs 8 and 14 to 27: the /vellato commands and the screens they open. */
class CommandsTest {
    /**
     * The single client instance; its screen field is what the tests inspect to see which GUI the
     * server opened, and null means no screen is open.
     */
    static final Minecraft client = Minecraft.getInstance();
    /**
     * Shared by every test, so registered accounts and the admin log carry over from one test to
     * the next.
     */
    static Host host;

    @BeforeAll
    static void start() throws Exception {
        // Started once for the whole class; GateTest passes a JSON config string in the same
        // argument position.
        host = TestHost.start(false, TestHost.FAST_BCRYPT);
    }

    @AfterEach
    void leave() {
        // Runs after every test, so a local player left connected by one test does not leak into
        // the next one.
        TestHost.leaveLocal(host);
    }

    static boolean received(ServerPlayer player, String text) {
        // Removes § plus the one character after it, which strips Minecraft formatting codes. For
        // example, "§a登录" becomes "登录", so callers can match plain text whatever colour it had.
        return player.getMessages().stream().anyMatch(message -> message.getString().replaceAll("§.", "").contains(text));
    }

    static String adminLog() throws Exception {
        // Reads the admin log relative to the working directory; if the file is missing this
        // throws, and the test fails.
        return Files.readString(Path.of("logs", "vellato-admin.log"));
    }

    static void assertFreed(ServerPlayer player) {
        // Together these checks mean the player is fully released: an authenticated session, no
        // effects, gravity and vulnerability restored, the client flag set and no screen left
        // open.
        assertTrue(AuthSession.isAuthenticated(player.getUUID()));
        assertTrue(player.getActiveEffects().isEmpty() && !player.isNoGravity() && !player.isInvulnerable());
        assertTrue(VellaToClient.isLoggedIn);
        assertNull(client.screen);
    }

    @Test
    void registerAndLoginCommandsFreeThePlayerAndTellTheClient() {
        host.exec("join Ida");
        host.exec("tick");
        // Marks the output first, so the overlay check below only sees lines printed by this
        // register command.
        int mark = Host.OUTPUT.size();
        host.exec("say Ida /vellato register pass7x");
        assertFreed(host.player("Ida"));
        assertTrue(TestHost.printedSince(mark, "[overlay] ✔ 注册成功"));
        // Leaving and rejoining starts a new, unauthenticated session, so the client flag drops
        // back to false until the login command runs.
        host.exec("leave Ida");
        host.exec("join Ida");
        assertFalse(VellaToClient.isLoggedIn);
        mark = Host.OUTPUT.size();
        host.exec("say Ida /vellato login pass7x");
        assertFreed(host.player("Ida"));
        assertTrue(TestHost.printedSince(mark, "[overlay] ✔ 登录成功"));

        mark = Host.OUTPUT.size();
        // From the console there is no player source, so both commands must answer with the
        // players-only text. Counting exactly 2 proves that each answered once.
        host.exec("vellato login pass7x");
        host.exec("vellato register pass7x");
        assertEquals(2, Host.OUTPUT.subList(mark, Host.OUTPUT.size()).stream()
                .filter(line -> line.equals("[console] 只有玩家可以执行此命令")).count());
    }

    @Test
    void changePasswordScreenShowsTheServerAnswer() {
        TestHost.joinRegistered(host, "Jon");
        host.exec("say Jon /vellato changepassword");
        assertInstanceOf(ChangePasswordScreen.class, client.screen);
        // Field 0 holds the old password and fields 1 and 2 hold the new one twice. A wrong old
        // password must be refused even when the new one is valid.
        host.exec("type 0 wrong1x");
        host.exec("type 1 newpw8y");
        host.exec("type 2 newpw8y");
        host.exec("click 确认修改");
        assertTrue(TestHost.shows("原密码错误"));
        host.exec("type 0 pass7x");
        // abc123x has a run of consecutive letters, so the server refuses it even though the old
        // password is now correct.
        host.exec("type 1 abc123x");
        host.exec("type 2 abc123x");
        host.exec("click 确认修改");
        assertTrue(TestHost.shows("密码不能包含连续的字母"));
        // Field 0 still holds pass7x from the last attempt, so only the two new-password fields
        // are retyped.
        host.exec("type 1 newpw8y");
        host.exec("type 2 newpw8y");
        host.exec("click 确认修改");
        assertTrue(TestHost.shows("密码修改成功"));
        // Checks storage directly as well, so a screen message alone cannot pass the test.
        assertTrue(AuthManager.verifyPassword(TestHost.uuid("Jon"), "newpw8y"));
    }

    @Test
    void accountScreenOpensForALoggedInPlayerAndShowsTheServerAnswer() {
        host.exec("join Kim");
        host.exec("say Kim /vellato account");
        // An unregistered player is told to log in first and gets the register screen in place of
        // the account screen.
        assertTrue(received(host.player("Kim"), "请先登录"));
        assertInstanceOf(RegisterScreen.class, client.screen);

        host.exec("say Kim /vellato register pass7x");
        host.exec("say Kim /vellato account");
        assertInstanceOf(AccountScreen.class, client.screen);
        host.exec("type 0 wrong1x");
        host.exec("type 1 newpw8y");
        host.exec("type 2 newpw8y");
        host.exec("click 修改密码");
        assertTrue(TestHost.shows("原密码错误"));
        host.exec("type 0 pass7x");
        // Fields 1 and 2 keep newpw8y from the refused attempt, so only the old password needs
        // correcting.
        host.exec("click 修改密码");
        assertTrue(TestHost.shows("密码修改成功"));
        // After a successful change the screen clears its first three widgets, which are
        // EditBoxes, so all three must read empty.
        for (int i = 0; i < 3; i++) assertEquals("", ((EditBox) client.screen.getWidgets().get(i)).getValue());
        assertTrue(AuthManager.verifyPassword(TestHost.uuid("Kim"), "newpw8y"));
    }

    @Test
    void emailScreenBindsChangesAndUnbindsWithTheServersAnswers() {
        TestHost.joinRegistered(host, "Lea");
        host.exec("say Lea /vellato email");
        assertInstanceOf(EmailScreen.class, client.screen);
        assertTrue(TestHost.shows("未绑定邮箱"));
        host.exec("click 绑定邮箱");
        host.exec("type 0 wrong1x");
        host.exec("type 1 lea@example.com");
        host.exec("click 确认绑定");
        assertTrue(TestHost.shows("密码错误"));
        // Sends the bind packet straight from the client code with a malformed address, skipping
        // the screen, so this refusal must come from the server.
        ClientPlayNetworking.send(new VellaToPackets.EmailBindPayload("pass7x", "lea-example"));
        assertTrue(TestHost.shows("邮箱格式无效"));
        host.exec("type 0 pass7x");
        // The address typed earlier is still in field 1, so only the password was retyped.
        host.exec("click 确认绑定");
        assertTrue(TestHost.shows("绑定成功"));
        assertEquals("lea@example.com", AuthManager.getEmail(TestHost.uuid("Lea")).orElseThrow());
        // Binding again while an address is set is refused, and the reply points to the change
        // action.
        host.exec("click 确认绑定");
        assertTrue(TestHost.shows("已绑定邮箱，请使用修改功能"));

        host.exec("click 返回");
        host.exec("click 修改邮箱");
        host.exec("type 0 pass7x");
        host.exec("type 1 LEA@example.com");
        host.exec("click 确认修改");
        assertTrue(TestHost.shows("新邮箱不能与旧邮箱相同"));
        host.exec("type 1 new@example.com");
        host.exec("click 确认修改");
        assertTrue(TestHost.shows("修改成功"));
        assertEquals("new@example.com", AuthManager.getEmail(TestHost.uuid("Lea")).orElseThrow());

        host.exec("click 返回");
        host.exec("click 解绑邮箱");
        host.exec("type 0 pass7x");
        host.exec("click 确认解绑");
        assertTrue(TestHost.shows("解绑成功"));
        // After unbinding, getEmail is still present, so orElseThrow does not throw.
        assertEquals("", AuthManager.getEmail(TestHost.uuid("Lea")).orElseThrow());
        host.exec("click 确认解绑");
        assertTrue(TestHost.shows("未绑定邮箱"));
        // A change packet sent while no address is bound is refused with the bind-first reply.
        ClientPlayNetworking.send(new VellaToPackets.EmailChangePayload("pass7x", "x@example.com"));
        assertTrue(TestHost.shows("未绑定邮箱，请使用绑定功能"));
    }

    @Test
    void infoShowsTheAccount() {
        TestHost.joinRegistered(host, "Max");
        host.exec("leave Max");
        // Rejoining drops the earlier session, so info is refused and no account line such as the
        // player name is sent.
        host.exec("join Max");
        ServerPlayer max = host.player("Max");
        host.exec("say Max /vellato info");
        assertTrue(received(max, "请先登录"));
        assertFalse(received(max, "玩家名称"));
        host.exec("say Max /vellato login pass7x");
        host.exec("say Max /vellato info");
        for (String line : List.of("玩家名称: Max", "UUID: " + TestHost.uuid("Max"), "邮箱: 未绑定", "IP: 127.0.0.1",
                "密码是否设置: 是", "账号状态: 正常")) {
            assertTrue(received(max, line), line);
        }
        // No line may hold these placeholder words, which shows that every field had a real value
        // for this account.
        assertFalse(received(max, "未知") || received(max, "从未"));
        int mark = Host.OUTPUT.size();
        // From the console, info fails before it runs, with the generic player-required error
        // rather than the mod's own players-only text.
        host.exec("vellato info");
        assertTrue(TestHost.printedSince(mark, "A player is required"));
    }

    @Test
    void unregisterAsksForConfirmationThenDeletesTheAccount() throws Exception {
        ServerPlayer ned = TestHost.joinRegistered(host, "Ned");
        host.exec("say Ned /vellato unregister");
        // The prompt is the last message. Host.describe renders click events as text, which lets
        // the check find the confirm command attached to it.
        Component prompt = ned.getMessages().get(ned.getMessages().size() - 1);
        assertTrue(Host.describe(prompt).contains("[click runs: /vellato unregister confirm]"));
        // Asking alone deletes nothing; only the confirm form does.
        assertTrue(AuthManager.isPlayerRegistered(TestHost.uuid("Ned")));
        int mark = Host.OUTPUT.size();
        // Confirming deletes the account, writes the action with the player's UUID to the admin
        // log and disconnects the player.
        host.exec("say Ned /vellato unregister confirm");
        assertFalse(AuthManager.isPlayerRegistered(TestHost.uuid("Ned")));
        assertTrue(adminLog().contains("操作: 注销账号 | 目标: " + TestHost.uuid("Ned")));
        assertTrue(TestHost.printedSince(mark, "[disconnect] Ned: 账号已注销"));
    }

    @Test
    void helpListsPlayerCommandsAndTheAdminSectionForGamemasters() {
        ServerPlayer ola = TestHost.joinRegistered(host, "Ola");
        host.exec("say Ola /vellato help");
        // The login usage line must carry both a click that suggests the command and a hover text.
        assertTrue(ola.getMessages().stream().map(Host::describe).anyMatch(line -> line.contains("/vellato login <密码>")
                && line.contains("[click suggests: /vellato login ]") && line.contains("[hover: ")));
        assertTrue(received(ola, "登录超时: 60秒"));
        // The admin section is hidden for a plain player and appears in the help only after op.
        assertFalse(received(ola, "管理员指令"));
        host.exec("op Ola");
        host.exec("say Ola /vellato help");
        assertTrue(received(ola, "管理员指令") && received(ola, "/vellato exportlog"));
    }

    @Test
    void resetLetsThePlayerSetANewPasswordOnTheRegisterScreen() {
        TestHost.joinRegistered(host, "Pia");
        host.exec("leave Pia");
        // Run from the console while the player is offline; it leaves the account registered but
        // with its password pending.
        host.exec("vellato reset Pia");
        assertTrue(AuthManager.isPasswordPending(TestHost.uuid("Pia")));
        host.exec("join Pia");
        // A pending password makes the join open the register screen even though the account
        // exists.
        assertInstanceOf(RegisterScreen.class, client.screen);
        host.exec("type 0 newpw8y");
        host.exec("type 1 newpw8y");
        host.exec("click 注 册");
        assertFreed(host.player("Pia"));
        host.exec("leave Pia");
        host.exec("join Pia");
        assertInstanceOf(LoginScreen.class, client.screen);
        // After the new password is set, the old one no longer works.
        host.exec("type 0 pass7x");
        host.exec("click 登 录");
        assertTrue(TestHost.shows("密码错误"));
        host.exec("type 0 newpw8y");
        host.exec("click 登 录");
        assertFreed(host.player("Pia"));
    }

    @Test
    void setPasswordReplacesThePasswordClearsTheLockAndEndsTheSession() throws Exception {
        ServerPlayer quin = TestHost.joinRegistered(host, "Quin");
        // Calls AuthManager directly five times with a wrong password, which is enough to lock the
        // account under this class's config.
        for (int i = 0; i < 5; i++) AuthManager.login(TestHost.uuid("Quin"), "wrong1x");
        assertTrue(AuthManager.isLocked(TestHost.uuid("Quin")));
        host.exec("vellato setpassword Quin forced9z");
        assertTrue(AuthManager.verifyPassword(TestHost.uuid("Quin"), "forced9z"));
        assertFalse(AuthManager.isLocked(TestHost.uuid("Quin")));
        // setpassword also ends the player's session, not only the lock.
        assertFalse(AuthSession.hasSession(quin.getUUID()));
        int mark = Host.OUTPUT.size();
        host.exec("move Quin 0 100 0");
        // 81 ticks is one more than the 80 floating ticks that GateTest sets on the counter. The
        // kick shows that a player whose session was ended gets no grace period.
        host.exec("tick 81");
        assertTrue(TestHost.printedSince(mark, "[disconnect] Quin: Flying is not enabled on this server"));
        assertTrue(adminLog().contains("操作: 强制修改密码 | 目标: " + TestHost.uuid("Quin")));
    }

    @Test
    void listPagesFiveMergedAccountsWithDetailsOnHover() {
        long now = System.currentTimeMillis();
        for (String name : List.of("Zed", "zed", "Amy", "Bo", "Cy", "Di", "Ed")) {
            // Zed and zed differ only in case, and zed is given 2 in the last field while the rest
            // get 1.
            PlayerData data = new PlayerData(UUID.randomUUID().toString(), name, "", now, false, 0, 0, null, 0,
                    false, "", name.equals("zed") ? 2 : 1);
            AuthManager.getDataStore().savePlayer(data);
        }
        Set<String> names = new HashSet<>();
        // Names are lower-cased, so case variants count once; this is the number of rows the
        // merged list must show.
        for (Map<String, Object> p : AuthManager.getDataStore().listPlayers()) names.add(((String) p.get("username")).toLowerCase());
        // Ceiling division by five rows a page: for example, 12 distinct names give (12 + 4) / 5 =
        // 3 pages.
        int pages = (names.size() + 4) / 5;
        int mark = Host.OUTPUT.size();
        // Page 99 is past the end; the first line must read pages/pages, so an oversized page
        // number falls back to the last page.
        host.exec("vellato list 99");
        // Pages 1 to pages - 1 then follow, so with the request above every page is printed once.
        for (int page = 1; page < pages; page++) host.exec("vellato list " + page);
        List<String> out = Host.OUTPUT.subList(mark, Host.OUTPUT.size());
        assertTrue(out.get(0).contains(pages + "/" + pages));
        List<String> rows = out.stream().filter(line -> line.contains("上次登录时间")).toList();
        assertEquals(names.size(), rows.size());
        // Exactly one row has zed in any case, which proves the two case variants were merged into
        // one row.
        assertEquals(1, rows.stream().filter(row -> row.toLowerCase().contains(" zed |")).count());
        assertTrue(rows.stream().anyMatch(row -> row.contains(" zed |") && row.contains("[hover: UUID: ")));
        assertTrue(out.get(out.size() - 1).contains("共 " + names.size() + " 名注册玩家"));
        // Page 0 fails the argument's minimum of 1 before the command runs.
        host.exec("vellato list 0");
        assertTrue(TestHost.printedSince(mark, "Integer must not be less than 1"));
    }

    @Test
    void deleteRemovesTheAccountAndTheSession() throws Exception {
        ServerPlayer rex = TestHost.joinRegistered(host, "Rex");
        host.exec("vellato delete Rex");
        assertFalse(AuthManager.isPlayerRegistered(TestHost.uuid("Rex")));
        // Deleting also ends the online player's session.
        assertFalse(AuthSession.hasSession(rex.getUUID()));
        assertTrue(adminLog().contains("操作: 删除账号 | 目标: " + TestHost.uuid("Rex")));
        int mark = Host.OUTPUT.size();
        // An unknown name gets a not-found reply rather than an error.
        host.exec("vellato delete Nobody");
        assertTrue(TestHost.printedSince(mark, "找不到玩家: Nobody"));
    }

    @Test
    void exportLogCopiesTheAdminLog() throws Exception {
        // With the log deleted first, export must report that the file does not exist.
        Files.deleteIfExists(Path.of("logs", "vellato-admin.log"));
        int mark = Host.OUTPUT.size();
        host.exec("vellato exportlog");
        assertTrue(TestHost.printedSince(mark, "日志文件不存在"));
        TestHost.joinRegistered(host, "Sue");
        // The reset writes an admin log entry, so the export that follows has content to copy.
        host.exec("vellato reset Sue");
        host.exec("vellato exportlog");
        try (Stream<Path> files = Files.list(Path.of("export"))) {
            // The export is found by its file-name prefix, and its content must equal the live log
            // exactly.
            Path export = files.filter(f -> f.getFileName().toString().startsWith("vellato-admin-")).findFirst().orElseThrow();
            assertEquals(adminLog(), Files.readString(export));
        }
    }

    @Test
    void onlyGamemastersAndTheConsoleRunAdminCommands() {
        ServerPlayer tom = TestHost.joinRegistered(host, "Tom");
        // Without op, every admin subcommand is unknown to the player. The permission check hides
        // these commands from the player's command tree rather than answering with a refusal.
        for (String command : List.of("reset Tom", "setpassword Tom x1y2z3", "list", "delete Tom", "reload", "config", "exportlog")) {
            int before = tom.getMessages().size();
            host.exec("say Tom /vellato " + command);
            assertTrue(tom.getMessages().get(before).getString().startsWith("Unknown or incomplete command"), command);
        }
        // The delete attempted above did nothing.
        assertTrue(AuthManager.isPlayerRegistered(TestHost.uuid("Tom")));
        host.exec("op Tom");
        host.exec("say Tom /vellato list");
        assertTrue(received(tom, "VellaTo 玩家列表"));
        int mark = Host.OUTPUT.size();
        // The console may run admin commands without any op.
        host.exec("vellato list");
        assertTrue(TestHost.printedSince(mark, "[console] ══════ VellaTo 玩家列表"));
    }
}
