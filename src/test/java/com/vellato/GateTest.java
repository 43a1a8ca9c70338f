/*
 * Runs the login gate on a host started once with a JSON config of bcrypt cost 4 and three
 * password attempts. Tests that need another setting call reloadWith, and the after-each hook
 * writes the base config back and reloads it, so a change does not leak into later tests. The
 * tests cover what a joining player gets, what is refused before login, the register and login
 * screens' checks and the server's refusals, lockout, timeout, same-IP login, the saved logout
 * position, and the API callbacks.
 */
package com.vellato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vellato.api.AuthCallbackAdapter;
import com.vellato.api.VellaToAPI;
import com.vellato.auth.AuthManager;
import com.vellato.auth.AuthSession;
import com.vellato.client.gui.LoginScreen;
import com.vellato.client.gui.RegisterScreen;
import com.vellato.config.VellaToConfig;
import com.vellato.data.PlayerData;
import com.vellato.mixin.ServerPlayHandlerAccessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

/** Jobs 5, 6, 7, 9, 10, 11, 12 and 28 on a dedicated server. */
class GateTest {
    /**
     * %s is replaced either with nothing or with ", " plus one key; for example,
     * "\"loginTimeoutSeconds\": 1" gives {... "maxPasswordAttempts": 3, "loginTimeoutSeconds": 1}.
     */
    static final String CONFIG = "{\"configVersion\": 3, \"bcryptCostFactor\": 4, \"maxPasswordAttempts\": 3%s}";
    static final Minecraft client = Minecraft.getInstance();
    static Host host;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(false, CONFIG.formatted(""));
    }

    @AfterEach
    void leave() throws Exception {
        TestHost.leaveLocal(host);
        TestHost.writeConfig(CONFIG.formatted(""));
        host.exec("vellato reload");
    }

    static boolean online(ServerPlayer player) {
        // Compares by identity, so a new player object for the same UUID after a rejoin does not
        // count as this player being online.
        return host.server().getPlayerList().getPlayer(player.getUUID()) == player;
    }

    static void reloadWith(String extra) throws Exception {
        TestHost.writeConfig(CONFIG.formatted(", " + extra));
        host.exec("vellato reload");
    }

    @Test
    void joinFreezesThePlayerAndOpensTheScreenForItsAccount() {
        // Position x 37.2, z -5 is in chunk 2,-1 (37.2/16 rounds down to 2, -5/16 rounds down to
        // -1). The loaded chunks must cover the 5 by 5 square x 0 to 4, z -3 to 1, while 5,-1 and
        // 2,-4, just outside it, stay unloaded.
        host.exec("join Ann at 37.2 100 -5");
        ServerPlayer ann = host.player("Ann");
        assertTrue(AuthSession.hasSession(ann.getUUID()));
        assertFalse(AuthSession.isAuthenticated(ann.getUUID()));
        Set<String> chunks = ((ServerLevel) ann.level()).getLoadedChunks();
        for (int x = 0; x <= 4; x++) {
            for (int z = -3; z <= 1; z++) assertTrue(chunks.contains(x + "," + z), x + "," + z);
        }
        assertFalse(chunks.contains("5,-1") || chunks.contains("2,-4"));
        assertTrue(ann.isInvulnerable() && ann.isNoGravity());
        Map<String, Integer> effects = new HashMap<>();
        for (MobEffectInstance effect : ann.getActiveEffects()) effects.put(effect.effect().name(), effect.amplifier());
        // The effects must be exactly darkness at amplifier 0 plus slowness and mining fatigue at
        // 255, with nothing else.
        assertEquals(Map.of("darkness", 0, "slowness", 255, "mining_fatigue", 255), effects);
        // The client receives the server's lock position unchanged, fraction included.
        assertEquals(37.2, VellaToClient.serverLockPosition.x);
        assertEquals(-5, VellaToClient.serverLockPosition.z);
        assertInstanceOf(RegisterScreen.class, client.screen);
        assertTrue(TestHost.screenTexts().contains("剩余时间: 60 秒"));

        host.exec("say Ann /vellato register pass7x");
        host.exec("leave Ann");
        host.exec("join Ann");
        assertInstanceOf(LoginScreen.class, client.screen);

        int mark = Host.OUTPUT.size();
        // A client joining without the mod is disconnected with the mod-required message.
        host.exec("join Nia nomod");
        assertTrue(TestHost.printedSince(mark, "[disconnect] Nia: 此服务器要求安装 VellaTo 模组才能加入"));
    }

    @Test
    void unauthenticatedPlayerIsHeldRefusedAndHiddenUntilRegistered() throws Exception {
        host.exec("join Ben");
        host.exec("tick");
        ServerPlayer ben = host.player("Ben");
        // The mark stays fixed through the loop, so each check searches all output since before
        // the first action.
        int mark = Host.OUTPUT.size();
        for (String action : List.of("attack", "mine", "use", "useitem")) {
            host.exec(action + " Ben");
            assertTrue(TestHost.printedSince(mark, "[" + action + "] Ben: refused"));
        }
        host.exec("say Ben hello");
        assertTrue(TestHost.printedSince(mark, "message from Ben dropped"));

        host.exec("move Ben 30 100 30");
        assertEquals(0, ben.getX());
        // A position set on the server side is pulled back to the lock point within 10 ticks.
        ben.setPos(5, 100, 0);
        host.exec("tick 10");
        assertEquals(0, ben.getX());
        assertEquals(100, ben.getY());
        assertEquals(0, client.player.getX());
        // Gamma is 0 while the player is gated, and the F3 overlay draws nothing.
        assertEquals(0.0, client.options.gamma().get());
        host.exec("f3");
        assertTrue(Host.OUTPUT.get(Host.OUTPUT.size() - 1).contains("(nothing drawn)"));

        ServerPlayHandlerAccessor flying = (ServerPlayHandlerAccessor) ben.connection;
        flying.vellato$setClientFloating(true);
        // Fakes a client that has floated for 80 ticks; one tick of the gate resets the counter,
        // so a gated player is never kicked for flying.
        flying.vellato$setAboveGroundTickCount(80);
        host.exec("tick");
        assertEquals(0, flying.vellato$getAboveGroundTickCount());
        assertTrue(online(ben));

        host.exec("type 0 pass7x");
        host.exec("type 1 pass7x");
        host.exec("click 注 册");
        host.exec("move Ben 0 100 0");
        // After registering, 100 floating ticks stay within the grace period, so there is no kick;
        // F3 and gamma 0.5 come back.
        host.exec("tick 100");
        assertTrue(online(ben), "no flying kick in the grace period");
        host.exec("f3");
        assertTrue(Host.OUTPUT.get(Host.OUTPUT.size() - 1).contains("XYZ"));
        assertEquals(0.5, client.options.gamma().get());

        // With no grace period, 81 ticks in the air get the normal flying kick.
        VellaToConfig.get().flightCheckGracePeriodSeconds = 0;
        host.exec("move Ben 0 100 0");
        host.exec("tick 81");
        assertFalse(online(ben));
        assertTrue(TestHost.printedSince(mark, "[disconnect] Ben: Flying is not enabled on this server"));
    }

    @Test
    void registerScreenChecksItsFieldsAndRegisters() {
        host.exec("join Cid");
        host.exec("tick");
        // The screen checks its fields in order: empty, too short, mismatched, then email format.
        // None of these registers the account.
        host.exec("click 注 册");
        assertTrue(TestHost.screenTexts().contains("密码不能为空"));
        host.exec("type 0 abc");
        host.exec("click 注 册");
        assertTrue(TestHost.screenTexts().contains("密码长度至少为6位"));
        host.exec("type 0 pass7x");
        host.exec("type 1 pass7y");
        host.exec("click 注 册");
        assertTrue(TestHost.screenTexts().contains("两次输入的密码不一致"));
        host.exec("type 1 pass7x");
        // Turning on email binding adds the email field at index 3.
        host.exec("click 绑定邮箱: 否");
        host.exec("type 3 cid-at-example");
        host.exec("click 注 册");
        assertTrue(TestHost.screenTexts().contains("邮箱格式不正确"));
        assertFalse(AuthManager.isPlayerRegistered(TestHost.uuid("Cid")));

        host.exec("type 3 cid@example.com");
        int mark = Host.OUTPUT.size();
        host.exec("click 注 册");
        PlayerData data = AuthManager.getPlayerData(TestHost.uuid("Cid")).orElseThrow();
        // The $04$ cost in the hash matches the bcrypt cost of 4 in this class's config.
        assertTrue(data.getPasswordHash().startsWith("$2a$04$"));
        assertEquals("cid@example.com", data.getEmail());
        assertEquals("127.0.0.1", data.getLastLoginIp());
        ServerPlayer cid = host.player("Cid");
        assertTrue(AuthSession.isAuthenticated(cid.getUUID()));
        assertTrue(cid.getActiveEffects().isEmpty() && !cid.isInvulnerable() && !cid.isNoGravity());
        assertNull(client.screen);
        assertTrue(TestHost.printedSince(mark, "[overlay] ✔ 注册成功"));
        host.exec("tick");
        assertEquals(0.5, client.options.gamma().get());
        assertFalse(client.player.isNoGravity());
    }

    @Test
    void serverRefusalShowsOnTheRegisterScreen() {
        host.exec("join Dot");
        // Each "密码" is 6 UTF-8 bytes, so 13 repeats plus "a1" make 80 bytes in 28 characters. The
        // screen lets it through, but the server refuses it for exceeding 72 bytes.
        String tooLong = "密码".repeat(13) + "a1";
        host.exec("type 0 " + tooLong);
        host.exec("type 1 " + tooLong);
        host.exec("click 注 册");
        assertTrue(TestHost.screenTexts().contains("密码长度不能超过72字节"));
        assertFalse(AuthManager.isPlayerRegistered(TestHost.uuid("Dot")));
    }

    @Test
    void loginScreenCountsTriesLocksAndRefusesTheLockedAccount() {
        host.exec("join Dee");
        host.exec("say Dee /vellato register pass7x");
        host.exec("leave Dee");
        host.exec("join Dee");
        host.exec("type 0 wrong1x");
        host.exec("key enter");
        // With three attempts allowed, one failure leaves 2.
        assertTrue(TestHost.shows("还剩 2 次尝试机会"));
        host.exec("type 0 pass7x");
        int mark = Host.OUTPUT.size();
        host.exec("click 登 录");
        assertTrue(AuthSession.isAuthenticated(UUID.fromString(TestHost.uuid("Dee"))));
        assertNull(client.screen);
        assertTrue(TestHost.printedSince(mark, "[overlay] ✔ 登录成功"));

        host.exec("leave Dee");
        host.exec("join Dee");
        mark = Host.OUTPUT.size();
        // Three failures use up all three attempts; the player is disconnected and the account is
        // locked for 15 minutes.
        for (int i = 0; i < 3; i++) {
            host.exec("type 0 wrong1x");
            host.exec("key enter");
        }
        assertTrue(TestHost.printedSince(mark, "[disconnect] Dee: 密码错误次数过多！账号已锁定 15 分钟"));
        assertTrue(AuthManager.isLocked(TestHost.uuid("Dee")));
        // Rejoining at once is refused while the lock lasts, and the reply gives the remaining
        // minutes.
        host.exec("join Dee");
        assertTrue(TestHost.printedSince(mark, "[disconnect] Dee: 账号已锁定，请 14 分钟后再试"));
    }

    @Test
    void idlePlayerIsDisconnectedAfterTheTimeout() throws Exception {
        // A 1-second timeout, then a 2.5-second wait, so the idle player must be disconnected
        // within that time.
        reloadWith("\"loginTimeoutSeconds\": 1");
        host.exec("join Eva");
        int mark = Host.OUTPUT.size();
        host.exec("wait 2.5");
        assertTrue(TestHost.printedSince(mark, "[disconnect] Eva: 登录超时，请重新加入服务器"));
    }

    @Test
    void rejoinFromTheLastLoginAddressLogsInWithoutAScreen() throws Exception {
        reloadWith("\"ipAutoLoginEnabled\": true");
        host.exec("join Fin from 127.0.0.2");
        host.exec("say Fin /vellato register pass7x");
        host.exec("leave Fin");
        int mark = Host.OUTPUT.size();
        // With auto-login on, rejoining from the address the player last logged in from
        // authenticates without any screen.
        host.exec("join Fin from 127.0.0.2");
        assertTrue(AuthSession.isAuthenticated(UUID.fromString(TestHost.uuid("Fin"))));
        assertNull(client.screen);
        assertTrue(TestHost.printedSince(mark, "[overlay] ✔ 同IP自动登录成功"));
        host.exec("leave Fin");
        // A different address still requires the login screen.
        host.exec("join Fin from 127.0.0.3");
        assertInstanceOf(LoginScreen.class, client.screen);
    }

    @Test
    void leavingSavesThePositionAndADeadPlayerIsRespawnedAfterLogin() {
        host.exec("join Gil at 3 100 4");
        host.exec("say Gil /vellato register pass7x");
        // The position and dimension at leave time are stored with a died flag, so the death state
        // comes back on the next join.
        host.exec("move Gil 10 64 12");
        host.exec("die Gil");
        host.exec("leave Gil");
        PlayerData data = AuthManager.getPlayerData(TestHost.uuid("Gil")).orElseThrow();
        assertTrue(data.hasLogoutPosition() && data.wasDeadOnLogout());
        assertEquals(10, data.getLogoutX());
        assertEquals(12, data.getLogoutZ());
        assertEquals("minecraft:overworld", data.getLogoutDimension());

        host.exec("join Gil");
        // The player rejoins dead and is respawned only once login succeeds.
        assertTrue(host.player("Gil").isDeadOrDying());
        host.exec("say Gil /vellato login pass7x");
        assertFalse(host.player("Gil").isDeadOrDying());
    }

    @Test
    void apiReportsAccountsAndCallbacksFireOnAuthenticationAndSessionEnd() {
        List<String> events = new ArrayList<>();
        // Records events in order; the finally block unregisters the callback, so later tests do
        // not add to the list.
        AuthCallbackAdapter callback = new AuthCallbackAdapter() {
            @Override
            public void onAuthenticated(UUID uuid) {
                events.add("auth " + uuid);
            }

            @Override
            public void onDisconnected(UUID uuid) {
                events.add("end " + uuid);
            }
        };
        VellaToAPI.registerAuthCallback(callback);
        try {
            // The offline UUID derived from the name matches the joined player's UUID, so the API
            // is queried for the same account.
            UUID hal = Player.offlineUuid("Hal");
            host.exec("join Hal");
            assertFalse(VellaToAPI.isPlayerRegistered(hal) || VellaToAPI.isPlayerAuthenticated(hal));
            host.exec("say Hal /vellato register pass7x");
            assertTrue(VellaToAPI.isPlayerRegistered(hal) && VellaToAPI.isPlayerAuthenticated(hal));
            assertTrue(VellaToAPI.getAuthenticatedPlayers().contains(hal));
            host.exec("leave Hal");
            // Exactly one authenticated event and then one disconnected event, in that order,
            // across register and leave.
            assertEquals(List.of("auth " + hal, "end " + hal), events);
        } finally {
            VellaToAPI.unregisterAuthCallback(callback);
        }
    }
}
