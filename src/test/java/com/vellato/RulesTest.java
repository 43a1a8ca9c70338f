/*
 * Calls AuthManager directly, without a host, on the store that initialize picks after clean has
 * removed any config. Cost is set to 4 so that hashing stays fast. Each test creates its own
 * accounts under random UUIDs through account, so the tests share one store but never a record.
 * The tests cover password validation on the server and the client, failed-login counting and lock
 * expiry, the conditions for IP auto-login, migration on register, renaming, edge cases of the
 * JSON store, and payload codec round trips.
 */
package com.vellato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vellato.auth.AuthManager;
import com.vellato.client.gui.RegisterScreen;
import com.vellato.config.VellaToConfig;
import com.vellato.data.IDataStore;
import com.vellato.data.PlayerData;
import com.vellato.network.VellaToPackets;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules the jobs rest on, on the JSON store: passwords, locks, auto-login, accounts, codecs. */
class RulesTest {
    /**
     * The tests write lock and IP fields through this store with chosen timestamps, such as a lock
     * that ended a second ago or a login from 5 hours back.
     */
    static IDataStore store;

    @BeforeAll
    static void start() throws Exception {
        TestHost.clean();
        // Cost 4 is the smallest work factor jBCrypt accepts, which keeps every hash in register
        // and login quick.
        VellaToConfig.get().bcryptCostFactor = 4;
        AuthManager.initialize();
        store = AuthManager.getDataStore();
    }

    /**
     * Registers pass7x under a random UUID and returns that UUID. The password is one the
     * validation test accepts.
     */
    static String account(String name) {
        String uuid = UUID.randomUUID().toString();
        assertTrue(AuthManager.register(uuid, name, "pass7x").isSuccess());
        return uuid;
    }

    @Test
    void passwordRulesOnTheServerAndTheClient() {
        // Each pair holds a password and the error that both validators must return, with null
        // meaning accepted. For example, a1b2 fails the six-character minimum, abcdefgh has no
        // digit, and abc/cba or 123/321 trip the run rules. aBc135 passing shows that a mixed-case
        // sequence such as aBc is not counted as a run.
        String[][] cases = {
                {"a1b2", "密码长度至少为6位"},
                {"abcdefgh", "密码必须同时包含字母和数字"},
                {"xabc19", "密码不能包含连续的字母（如abc或cba）"},
                {"xcba19", "密码不能包含连续的字母（如abc或cba）"},
                {"x123ab", "密码不能包含连续的数字（如123或321）"},
                {"x321ab", "密码不能包含连续的数字（如123或321）"},
                {"aBc135", null},
                {"pass7x", null}};
        for (String[] c : cases) {
            assertEquals(c[1], AuthManager.validatePassword(c[0]), c[0]);
            assertEquals(c[1], RegisterScreen.validatePassword(c[0]), c[0]);
        }
        // Each of 密 and 码 takes 3 bytes in UTF-8, so 26 such characters plus a1 make 80 bytes.
        // That is over the server's 72-byte limit, while the client check accepts the same string.
        String longCjk = "密码".repeat(13) + "a1";
        assertEquals("密码长度不能超过72字节", AuthManager.validatePassword(longCjk));
        assertNull(RegisterScreen.validatePassword(longCjk));
    }

    @Test
    void failedLoginsCountThenLockAndAnExpiredLockClears() {
        String uuid = account("Una");
        // The first wrong password leaves 4 tries, so the limit is 5. Three more failures in the
        // loop and this fifth one lock the account.
        assertTrue(AuthManager.login(uuid, "wrong1x").getMessage().contains("还剩 4 次尝试机会"));
        assertEquals(1, AuthManager.getFailedAttempts(uuid));
        for (int i = 0; i < 3; i++) AuthManager.login(uuid, "wrong1x");
        assertTrue(AuthManager.login(uuid, "wrong1x").getMessage().startsWith("密码错误次数过多"));
        assertTrue(AuthManager.isLocked(uuid));
        assertTrue(AuthManager.getLockRemainingTime(uuid) > 14 * 60000);
        // Even the right password is refused while the lock holds. With just under 15 minutes
        // left, the message shows the wait rounded down to 14 minutes.
        assertTrue(AuthManager.login(uuid, "pass7x").getMessage().startsWith("账号已锁定 15 分钟，请 14 分钟后重试"));

        // The lock end is placed a second in the past. The next login treats the lock as expired,
        // starts the count over, and counts this wrong password as the first failure again.
        store.updateLockStatus(uuid, true, System.currentTimeMillis() - 1000, 5);
        assertTrue(AuthManager.login(uuid, "wrong1x").getMessage().contains("还剩 4 次尝试机会"));
        // With the expired lock set once more, the getters already report it as cleared: 0 ms
        // remaining, not locked and 0 attempts, even though the store was given 5.
        store.updateLockStatus(uuid, true, System.currentTimeMillis() - 1000, 5);
        assertEquals(0, AuthManager.getLockRemainingTime(uuid));
        assertFalse(AuthManager.isLocked(uuid));
        assertEquals(0, AuthManager.getFailedAttempts(uuid));
        assertTrue(AuthManager.login(uuid, "pass7x").isSuccess());

        assertEquals("账号不存在，请先注册", AuthManager.login(UUID.randomUUID().toString(), "pass7x").getMessage());
        // Once a password is pending, login answers that the password must be set first, and
        // verifyPassword rejects even the old password.
        AuthManager.setPasswordPending(uuid);
        assertEquals("密码待设置，请先设置密码", AuthManager.login(uuid, "pass7x").getMessage());
        assertFalse(AuthManager.verifyPassword(uuid, "pass7x"));
    }

    @Test
    void ipAutoLoginNeedsTheSettingAFreshLoginFromTheSameAddressAndAnOpenAccount() {
        String uuid = account("Vic");
        AuthManager.updateLoginIp(uuid, "127.0.0.5");
        VellaToConfig config = VellaToConfig.get();
        try {
            // The matching address is refused while ipAutoLoginEnabled has not been set yet.
            assertFalse(AuthManager.checkIpAutoLogin(uuid, "127.0.0.5"));
            config.ipAutoLoginEnabled = true;
            assertTrue(AuthManager.checkIpAutoLogin(uuid, "127.0.0.5"));
            assertFalse(AuthManager.checkIpAutoLogin(uuid, "127.0.0.6"));
            // A window of 0 hours refuses even a login recorded a moment ago.
            config.ipAutoLoginDurationHours = 0;
            assertFalse(AuthManager.checkIpAutoLogin(uuid, "127.0.0.5"));
            config.ipAutoLoginDurationHours = 4;
            // A login recorded 5 hours ago falls outside the 4-hour window.
            store.updateLoginIp(uuid, "127.0.0.5", System.currentTimeMillis() - 5 * 3600000L);
            assertFalse(AuthManager.checkIpAutoLogin(uuid, "127.0.0.5"));
            AuthManager.updateLoginIp(uuid, "127.0.0.5");
            // After a fresh login from the same address, a lock ending a minute ahead still blocks
            // auto-login, and so does a pending password once the lock is lifted.
            store.updateLockStatus(uuid, true, System.currentTimeMillis() + 60000, 5);
            assertFalse(AuthManager.checkIpAutoLogin(uuid, "127.0.0.5"));
            store.updateLockStatus(uuid, false, 0, 0);
            AuthManager.setPasswordPending(uuid);
            assertFalse(AuthManager.checkIpAutoLogin(uuid, "127.0.0.5"));
        } finally {
            // Only the switch is restored here, so ipAutoLoginDurationHours stays at 4 for
            // whatever runs later.
            config.ipAutoLoginEnabled = false;
        }
    }

    @Test
    void registerMovesAnAccountToANewUuidOnlyWithItsPassword() {
        String old = account("Wes");
        AuthManager.setEmail(old, "wes@example.com");
        String now = UUID.randomUUID().toString();
        // A second register under the same UUID is refused with a message telling the player to
        // log in.
        assertEquals("你已经注册过了，请直接登录", AuthManager.register(old, "Wes", "pass7x").getMessage());
        // Under a new UUID, a name that matches Wes regardless of case counts as a migration. The
        // wrong password is refused. The right one moves the record to the new UUID, removes the
        // old key, keeps the email and leaves zero failures.
        assertEquals("该用户名已被注册，请输入原账号密码以迁移账号", AuthManager.register(now, "wes", "other9z").getMessage());
        assertTrue(AuthManager.register(now, "wes", "pass7x").isSuccess());
        assertFalse(AuthManager.isPlayerRegistered(old));
        assertEquals(0, AuthManager.getFailedAttempts(now));
        assertEquals("wes@example.com", AuthManager.getEmail(now).orElseThrow());

        String guessed = account("Yan");
        // Five migration attempts with a wrong password count against the existing account and
        // lock it, just as five wrong logins would.
        for (int i = 0; i < 5; i++) AuthManager.register(UUID.randomUUID().toString(), "Yan", "guess9z");
        assertTrue(AuthManager.isLocked(guessed));

        String locked = account("Xan");
        // A locked account refuses migration even when the correct password is given.
        store.updateLockStatus(locked, true, System.currentTimeMillis() + 60000, 5);
        assertEquals("该用户名对应的账号已被锁定，请稍后重试",
                AuthManager.register(UUID.randomUUID().toString(), "Xan", "pass7x").getMessage());
    }

    @Test
    void updateUsernameRenamesOrReKeysTheRecord() {
        // Under the same UUID the name simply changes. A new UUID with a name that matches
        // regardless of case takes over the record and keeps the stored spelling Yuli. A name that
        // matches no account creates nothing.
        String first = account("Yul");
        AuthManager.updateUsername(first, "Yuli");
        assertEquals("Yuli", AuthManager.getPlayerData(first).orElseThrow().getUsername());
        String second = UUID.randomUUID().toString();
        AuthManager.updateUsername(second, "YULI");
        assertFalse(AuthManager.isPlayerRegistered(first));
        assertEquals("Yuli", AuthManager.getPlayerData(second).orElseThrow().getUsername());
        String stranger = UUID.randomUUID().toString();
        AuthManager.updateUsername(stranger, "Nobody");
        assertFalse(AuthManager.isPlayerRegistered(stranger));
    }

    @Test
    void jsonStoreUpdatesOnlyExistingRecordsAndSkipsBrokenFiles() throws Exception {
        String missing = UUID.randomUUID().toString();
        // Updates aimed at a UUID that has no record are dropped instead of creating one.
        store.updateLoginIp(missing, "127.0.0.1", 1);
        store.setEmail(missing, "a@b.c");
        assertFalse(store.getPlayer(missing).isPresent());

        String uuid = account("Zoe");
        store.updateLogoutPosition(uuid, 1, 2, 3, 4, 5, "minecraft:the_nether", false);
        PlayerData data = store.getPlayer(uuid).orElseThrow();
        assertTrue(data.hasLogoutPosition() && !data.wasDeadOnLogout());
        assertEquals("minecraft:the_nether", data.getLogoutDimension());
        // The username lookup ignores case.
        assertEquals(uuid, store.getUuidByUsername("zOE").orElseThrow());

        // A file holding only "{" sits among the records. Reading it by key gives empty, and
        // listPlayers leaves it out rather than returning an entry without a uuid.
        Files.writeString(Path.of("vellato_data", "broken.json"), "{");
        assertFalse(store.getPlayer("broken").isPresent());
        assertTrue(store.listPlayers().stream().anyMatch(p -> "Zoe".equals(p.get("username"))));
        assertFalse(store.listPlayers().stream().anyMatch(p -> p.get("uuid") == null));
        Files.delete(Path.of("vellato_data", "broken.json"));
    }

    /**
     * Encodes into a fresh buffer and decodes from the same buffer. The zero-readable-bytes check
     * fails whenever the decoder leaves written bytes unread.
     */
    static <T> T roundTrip(StreamCodec<FriendlyByteBuf, T> codec, T value) {
        FriendlyByteBuf buf = new FriendlyByteBuf();
        codec.encode(buf, value);
        T read = codec.decode(buf);
        assertEquals(0, buf.readableBytes());
        return read;
    }

    @Test
    void payloadCodecsCarryEveryFieldInOrder() {
        var sync = new VellaToPackets.ConfigSyncPayload(60, -1, 15, 12, true, 300, "mysql", 5, "db.local", 3306,
                "vellato", "root", "***", 5);
        assertEquals(sync, roundTrip(VellaToPackets.ConfigSyncPayload.CODEC, sync));
        var save = new VellaToPackets.ConfigSavePayload(10, 1, 1, 14, false, 0, "sqlite", 0, "", 0, "", "", "", 0);
        assertEquals(save, roundTrip(VellaToPackets.ConfigSavePayload.CODEC, save));
        var register = new VellaToPackets.RegisterPayload("pass7x", "a@b.c");
        assertEquals(register, roundTrip(VellaToPackets.RegisterPayload.CODEC, register));
        var change = new VellaToPackets.ChangePasswordPayload("old1xy", "new2xy");
        assertEquals(change, roundTrip(VellaToPackets.ChangePasswordPayload.CODEC, change));
        var email = new VellaToPackets.EmailResultPayload(false, "邮箱格式无效", "");
        assertEquals(email, roundTrip(VellaToPackets.EmailResultPayload.CODEC, email));
        // A small fraction, a negative quarter and 1e7 check that doubles keep their sign and
        // magnitude.
        var lock = new VellaToPackets.LockPositionPayload(0.1, -64.25, 1e7);
        assertEquals(lock, roundTrip(VellaToPackets.LockPositionPayload.CODEC, lock));
        var result = new VellaToPackets.ChangePasswordResultPayload(true, "密码修改成功");
        assertEquals(result, roundTrip(VellaToPackets.ChangePasswordResultPayload.CODEC, result));
    }
}
