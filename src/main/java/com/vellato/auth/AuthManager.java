/*
 * Holds the active player store and builds registration, password login with lockout, IP-based
 * auto login and account maintenance on top of it. initialize picks MySQL, SQLite or JSON from
 * storageType and falls back to JSON when a driver class is missing or MySQL setup throws. It
 * copies existing JSON or SQLite records into the new store under the conditions checked there,
 * then starts a text summary export. Every other method reads and writes through the static
 * DATA_STORE chosen there. Lock state (locked flag, lockUntil, failed attempts) is shared by
 * login, isLocked and register, and is reset by a successful login or forceSetPassword.
 */
package com.vellato.auth;

import com.vellato.VellaToMod;
import com.vellato.config.VellaToConfig;
import com.vellato.data.IDataStore;
import com.vellato.data.JsonDataStore;
import com.vellato.data.MySQLDataStore;
import com.vellato.data.PlayerData;
import com.vellato.data.SqliteDataStore;
import com.vellato.util.PasswordUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

public class AuthManager {
    /**
     * Non-final so initialize can replace it. Until initialize runs, calls reach this
     * JsonDataStore, whose initialize() is not called here. It also serves as the migration source
     * when MySQL is first selected.
     */
    private static IDataStore DATA_STORE = new JsonDataStore();

    public static IDataStore getDataStore() {
        return DATA_STORE;
    }

    public static void initialize() {
        // Compared ignoring case, so "MySQL" or "SQLITE" select these branches. Any other value,
        // including null, leads to the JSON branch.
        String storageType = VellaToConfig.get().storageType;
        if ("mysql".equalsIgnoreCase(storageType)) {
            // This early return and the SQLite one below skip exportPlayerSummary at the end of
            // the method.
            if (!isDriverAvailable("com.mysql.cj.jdbc.Driver")) {
                VellaToMod.LOGGER.warn("MySQL 驱动未找到，请将 mysql-connector-j.jar 放入 mods 文件夹，回退到 JSON 存储");
                DATA_STORE = new JsonDataStore();
                DATA_STORE.initialize();
                return;
            }
            try {
                MySQLDataStore mysqlStore = new MySQLDataStore();
                mysqlStore.initialize();
                // The store in use before this call decides what gets migrated: on first start it
                // is the default JSON store, and after an earlier initialize it may be a SQLite
                // store.
                IDataStore previousStore = DATA_STORE;
                // JSON records are copied only when the old store has data and MySQL holds no
                // players yet, so running initialize again does not copy them a second time.
                if (previousStore instanceof JsonDataStore jsonStore && jsonStore.hasData() && mysqlStore.listPlayers().isEmpty()) {
                    VellaToMod.LOGGER.info("检测到 JSON 数据，开始迁移到 MySQL...");
                    jsonStore.migrateTo(mysqlStore);
                    VellaToMod.LOGGER.info("JSON → MySQL 迁移完成");
                } else if (previousStore instanceof SqliteDataStore sqliteStore) {
                    VellaToMod.LOGGER.info("检测到 SQLite 数据，开始迁移到 MySQL...");
                    sqliteStore.migrateTo(mysqlStore);
                    VellaToMod.LOGGER.info("SQLite → MySQL 迁移完成");
                }
                // Reached only if connecting and any migration succeeded. Otherwise the catch
                // installs a fresh, initialized JSON store.
                DATA_STORE = mysqlStore;
            } catch (Exception e) {
                VellaToMod.LOGGER.error("MySQL 连接失败，回退到 JSON 存储", e);
                DATA_STORE = new JsonDataStore();
                DATA_STORE.initialize();
            }
        } else if ("sqlite".equalsIgnoreCase(storageType)) {
            if (!isDriverAvailable("org.sqlite.JDBC")) {
                VellaToMod.LOGGER.warn("SQLite 驱动未找到，请将 sqlite-jdbc.jar 放入 mods 文件夹，回退到 JSON 存储");
                DATA_STORE = new JsonDataStore();
                DATA_STORE.initialize();
                return;
            }
            // This branch checks its own new JSON store for data, independent of the current
            // DATA_STORE. JSON records are copied only into a store that holds none yet, so the
            // migration runs once and the JSON files stay.
            JsonDataStore jsonStore = new JsonDataStore();
            SqliteDataStore sqliteStore = new SqliteDataStore();
            sqliteStore.initialize();
            if (jsonStore.hasData() && sqliteStore.listPlayers().isEmpty()) {
                VellaToMod.LOGGER.info("检测到 JSON 数据，开始迁移到 SQLite...");
                jsonStore.migrateToSqlite(sqliteStore);
                VellaToMod.LOGGER.info("JSON → SQLite 迁移完成");
            }
            // Nothing in this branch is caught, so an exception from SQLite setup or migration
            // leaves initialize with DATA_STORE unchanged and no summary written.
            DATA_STORE = sqliteStore;
        } else {
            DATA_STORE = new JsonDataStore();
            DATA_STORE.initialize();
        }
        // Runs after the MySQL path (including its catch fallback), the SQLite path and the JSON
        // path, but not after either missing-driver return.
        exportPlayerSummary();
    }

    private static boolean isDriverAvailable(String className) {
        try {
            // Loads and initializes the class by name. Only ClassNotFoundException counts as
            // absent; other linkage errors propagate to initialize.
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static boolean isPlayerRegistered(String uuid) {
        // Any stored record counts as registered, including one whose password is pending a reset.
        return DATA_STORE.getPlayer(uuid).isPresent();
    }

    public static boolean isPasswordPending(String uuid) {
        Optional<PlayerData> opt = DATA_STORE.getPlayer(uuid);
        return opt.isPresent() && opt.get().isPasswordPending();
    }

    /**
     * Returns null when every rule passes, otherwise the message of the first failing rule,
     * checked in order: length, byte size, letter plus digit, then three-character runs. A null
     * password throws NullPointerException.
     */
    public static String validatePassword(String password) {
        // Counts UTF-16 chars, while the next check counts UTF-8 bytes. For example, 24 three-byte
        // characters (72 bytes) pass, but 25 (75 bytes) fail.
        if (password.length() < 6) {
            return "密码长度至少为6位";
        }
        if (password.getBytes(StandardCharsets.UTF_8).length > 72) {
            return "密码长度不能超过72字节";
        }
        boolean hasLetter = false;
        boolean hasDigit = false;
        for (char c : password.toCharArray()) {
            // isLetter and isDigit accept non-ASCII letters and digits too, so a CJK character
            // counts as a letter.
            if (Character.isLetter(c)) hasLetter = true;
            if (Character.isDigit(c)) hasDigit = true;
        }
        if (!hasLetter || !hasDigit) {
            return "密码必须同时包含字母和数字";
        }
        // Slides a three-character window. A password of length n gives n-2 windows, so charAt(i +
        // 2) stays in bounds.
        for (int i = 0; i < password.length() - 2; i++) {
            char a = password.charAt(i);
            char b = password.charAt(i + 1);
            char c = password.charAt(i + 2);
            if (Character.isLetter(a) && Character.isLetter(b) && Character.isLetter(c)) {
                // && binds tighter than ||, so this matches exact code steps of +1,+1 or -1,-1.
                // "abc" and "cba" fail, "ace" passes, and "aBc" passes because 'a' and 'B' differ
                // by 31.
                if (b - a == 1 && c - b == 1 || a - b == 1 && b - c == 1) {
                    return "密码不能包含连续的字母（如abc或cba）";
                }
            }
            // The same step test for digits: "123" and "987" fail, "135" passes.
            if (Character.isDigit(a) && Character.isDigit(b) && Character.isDigit(c)) {
                if (b - a == 1 && c - b == 1 || a - b == 1 && b - c == 1) {
                    return "密码不能包含连续的数字（如123或321）";
                }
            }
        }
        return null;
    }

    /**
     * If the username belongs to a different UUID, the old record moves to this UUID, but only
     * when the password matches the old account. An account whose password is pending takes the
     * new password. Otherwise this creates a new record.
     */
    public static AuthResult register(String uuid, String username, String password) {
        // A pending account may register again to set its password. Any other existing record is
        // refused.
        if (isPlayerRegistered(uuid) && !isPasswordPending(uuid)) {
            return AuthResult.fail("你已经注册过了，请直接登录");
        }
        // A hit under a different UUID means this username is already stored for another UUID.
        Optional<String> existingUuid = DATA_STORE.getUuidByUsername(username);
        if (existingUuid.isPresent() && !existingUuid.get().equals(uuid)) {
            Optional<PlayerData> oldData = DATA_STORE.getPlayer(existingUuid.get());
            // If the username maps to a UUID with no record, this block is skipped and a normal
            // registration follows.
            if (oldData.isPresent()) {
                // A locked old account is refused here with its own message; login would also
                // refuse it, without counting an attempt.
                if (isLocked(existingUuid.get())) {
                    return AuthResult.fail("该用户名对应的账号已被锁定，请稍后重试");
                }
                // 迁移已有账号前需验证原密码
                // Checked through login, so wrong guesses count towards the account's lock.
                if (!login(existingUuid.get(), password).isSuccess()) {
                    return AuthResult.fail("该用户名已被注册，请输入原账号密码以迁移账号");
                }
                // Read again: the login has just cleared the failures and any expired lock.
                PlayerData data = DATA_STORE.getPlayer(existingUuid.get()).orElse(oldData.get());
                // 更新为新的 UUID
                data.setUuid(uuid);
                // The username is written as passed in, replacing the stored value.
                data.setUsername(username);
                // 设置新密码
                String hash = PasswordUtil.hash(password);
                // The password already matched the old hash, but it is hashed again. This path
                // skips validatePassword, so an old password that fails the current rules is kept.
                data.setPasswordHash(hash);
                // Registration time restarts at now. Fields not set here, such as the last IP and
                // position, carry over in the saved record.
                data.setRegisteredAt(System.currentTimeMillis());
                data.setPasswordPending(false);
                // The record is saved under the new UUID before the old key is deleted, so if the
                // delete fails both keys exist rather than neither.
                DATA_STORE.savePlayer(data);
                // 删除旧的 UUID 记录
                DATA_STORE.deletePlayer(existingUuid.get());
                VellaToMod.LOGGER.info("注册时 UUID 冲突已解决: {} -> {} (用户名: {})",
                        existingUuid.get(), uuid, username);
                return AuthResult.success();
            }
        }
        // Only new registrations and reset accounts reach the password rules; the migration path
        // has already returned.
        String validationError = validatePassword(password);
        // The message is the first rule validatePassword found broken.
        if (validationError != null) {
            return AuthResult.fail(validationError);
        }
        // An account whose password was reset takes the new password and keeps the rest of its
        // record.
        if (isPasswordPending(uuid)) {
            // forceSetPassword also clears the pending flag, the lock, failed attempts and the
            // stored IP.
            forceSetPassword(uuid, password);
            return AuthResult.success();
        }
        String hash = PasswordUtil.hash(password);
        // A new record with the hash and the current time; the remaining constructor arguments are
        // all zero, false or null.
        PlayerData data = new PlayerData(uuid, username, hash, System.currentTimeMillis(),
                false, 0, 0, null, 0, false, null, 0);
        DATA_STORE.savePlayer(data);
        return AuthResult.success();
    }

    /**
     * Unlike login, this never changes failed attempts or the lock. Unknown and pending accounts
     * always return false.
     */
    public static boolean verifyPassword(String uuid, String password) {
        Optional<PlayerData> opt = DATA_STORE.getPlayer(uuid);
        if (opt.isEmpty()) return false;
        PlayerData data = opt.get();
        if (data.isPasswordPending()) {
            return false;
        }
        return PasswordUtil.verify(password, data.getPasswordHash());
    }

    /**
     * Checks run in this order: missing record, pending password, active lock, then the password
     * itself. Only the final step writes failed attempts or the lock.
     */
    public static AuthResult login(String uuid, String password) {
        Optional<PlayerData> opt = DATA_STORE.getPlayer(uuid);
        if (opt.isEmpty()) {
            return AuthResult.fail("账号不存在，请先注册");
        }
        PlayerData data = opt.get();
        if (data.isPasswordPending()) {
            return AuthResult.fail("密码待设置，请先设置密码");
        }
        if (isLocked(uuid)) {
            // Whole minutes, truncated and floored at 1. With 90 s left, 90000/60000 = 1; with 150
            // s left, 150000/60000 = 2.
            long remaining = (data.getLockUntil() - System.currentTimeMillis()) / 60000;
            remaining = Math.max(1, remaining);
            return AuthResult.fail("账号已锁定 " + VellaToConfig.get().lockDurationMinutes + " 分钟，请 " + remaining + " 分钟后重试");
        }
        // isLocked may have just cleared an expired lock and its failures, so read the record again.
        data = DATA_STORE.getPlayer(uuid).orElse(data);
        // A null stored hash is passed as an empty string, so verify never receives null.
        if (PasswordUtil.verify(password, data.getPasswordHash() != null ? data.getPasswordHash() : "")) {
            // Success clears the locked flag, lockUntil and the failure count together.
            DATA_STORE.updateLockStatus(uuid, false, 0, 0);
            return AuthResult.success();
        }
        // Because an expired lock was reset to 0 above, counting starts again at 1 after the lock
        // ends.
        int attempts = data.getFailedAttempts() + 1;
        int maxAttempts = VellaToConfig.get().maxPasswordAttempts;
        int remaining = maxAttempts - attempts;
        // With maxPasswordAttempts 5, failures 1 to 4 report 4, 3, 2 and 1 remaining, and the
        // fifth reaches 0 and locks. A setting of 1 or less locks on the first failure.
        if (remaining <= 0) {
            // 60000L makes the product long, so large minute values do not overflow int.
            long lockUntil = System.currentTimeMillis() + VellaToConfig.get().lockDurationMinutes * 60000L;
            DATA_STORE.updateLockStatus(uuid, true, lockUntil, attempts);
            return AuthResult.fail("密码错误次数过多！账号已被锁定 " + VellaToConfig.get().lockDurationMinutes + " 分钟，期间无法登录服务器");
        } else {
            // Below the limit only the count changes; the locked flag and lockUntil are written
            // back as they were read.
            DATA_STORE.updateLockStatus(uuid, data.isLocked(), data.getLockUntil(), attempts);
            return AuthResult.fail("密码错误！还剩 " + remaining + " 次尝试机会，超过 " + maxAttempts + " 次后账号将被锁定 " + VellaToConfig.get().lockDurationMinutes + " 分钟");
        }
    }

    /**
     * Returns true only when the feature is enabled with a positive window, the record exists, is
     * not pending and is not flagged locked, and its last IP equals currentIp within the window. A
     * null currentIp never matches.
     */
    public static boolean checkIpAutoLogin(String uuid, String currentIp) {
        if (!VellaToConfig.get().ipAutoLoginEnabled) return false;
        if (VellaToConfig.get().ipAutoLoginDurationHours <= 0) return false;
        Optional<PlayerData> opt = DATA_STORE.getPlayer(uuid);
        if (opt.isEmpty()) return false;
        PlayerData data = opt.get();
        if (data.isPasswordPending()) return false;
        // Reads the raw flag, so a lock that has expired but not yet been cleared by isLocked or
        // login still blocks auto login.
        if (data.isLocked()) return false;
        String lastIp = data.getLastLoginIp();
        // setPasswordPending and forceSetPassword store an empty IP, so both turn off auto login
        // until updateLoginIp records a new one.
        if (lastIp == null || lastIp.isEmpty()) return false;
        if (!lastIp.equals(currentIp)) return false;
        // 24 hours gives 86,400,000 ms. Because the test below uses >, a login exactly at the
        // limit still passes.
        long durationMs = VellaToConfig.get().ipAutoLoginDurationHours * 3600000L;
        if (System.currentTimeMillis() - data.getLastLoginTime() > durationMs) return false;
        return true;
    }

    public static void updateLoginIp(String uuid, String ip) {
        // Stores the IP with the current time as last login time, which starts the auto-login
        // window checked above.
        DATA_STORE.updateLoginIp(uuid, ip, System.currentTimeMillis());
    }

    /**
     * Not a pure query: an expired lock is cleared in the store, which also resets failed attempts
     * to 0.
     */
    public static boolean isLocked(String uuid) {
        Optional<PlayerData> opt = DATA_STORE.getPlayer(uuid);
        if (opt.isEmpty()) return false;
        PlayerData data = opt.get();
        if (data.isLocked()) {
            // Strict >, so at exactly lockUntil the account still counts as locked.
            if (System.currentTimeMillis() > data.getLockUntil()) {
                DATA_STORE.updateLockStatus(uuid, false, 0, 0);
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Milliseconds until unlock, or 0 when unknown, unlocked or already expired. Unlike isLocked,
     * this never clears an expired lock.
     */
    public static long getLockRemainingTime(String uuid) {
        Optional<PlayerData> opt = DATA_STORE.getPlayer(uuid);
        if (opt.isEmpty()) return 0;
        PlayerData data = opt.get();
        if (!data.isLocked()) return 0;
        long remaining = data.getLockUntil() - System.currentTimeMillis();
        return remaining > 0 ? remaining : 0;
    }

    public static int getFailedAttempts(String uuid) {
        Optional<PlayerData> opt = DATA_STORE.getPlayer(uuid);
        // Unknown players report 0.
        return opt.map(PlayerData::getFailedAttempts).orElse(0);
    }

    /**
     * The IP is cleared with time 0 to end any auto login. The hash stays stored, but login and
     * verifyPassword refuse pending accounts until a new password is set.
     */
    public static void setPasswordPending(String uuid) {
        DATA_STORE.setPasswordPending(uuid, true);
        DATA_STORE.updateLoginIp(uuid, "", 0);
    }

    /**
     * No validatePassword call here, so any string is hashed and stored. register validates before
     * it reaches this method.
     */
    public static void forceSetPassword(String uuid, String newPassword) {
        String hash = PasswordUtil.hash(newPassword);
        DATA_STORE.updatePasswordHash(uuid, hash);
        DATA_STORE.setPasswordPending(uuid, false);
        DATA_STORE.updateLockStatus(uuid, false, 0, 0);
        DATA_STORE.updateLoginIp(uuid, "", 0);
    }

    public static void deletePlayer(String uuid) {
        DATA_STORE.deletePlayer(uuid);
    }

    /**
     * If the UUID has a record, only its username changes. Otherwise a record stored under the
     * same username and another UUID moves to this UUID, with no password check and with its
     * username unchanged. If neither exists, nothing is written.
     */
    public static void updateUsername(String uuid, String username) {
        // 先检查是否已有该 UUID 的数据
        if (!DATA_STORE.getPlayer(uuid).isPresent()) {
            // 可能是 UUID 冲突导致的问题，查找是否有使用同一用户名但不同 UUID 的数据
            Optional<String> existingUuid = DATA_STORE.getUuidByUsername(username);
            if (existingUuid.isPresent() && !existingUuid.get().equals(uuid)) {
                // 找到了冲突的旧数据，需要解决冲突
                Optional<PlayerData> oldData = DATA_STORE.getPlayer(existingUuid.get());
                if (oldData.isPresent()) {
                    PlayerData data = oldData.get();
                    // 更新为新的 UUID
                    data.setUuid(uuid);
                    DATA_STORE.savePlayer(data);
                    // 删除旧的 UUID 记录
                    DATA_STORE.deletePlayer(existingUuid.get());
                    VellaToMod.LOGGER.info("UUID 冲突已解决: {} -> {} (用户名: {})",
                            existingUuid.get(), uuid, username);
                    return;
                }
            }
        } else {
            DATA_STORE.updateUsername(uuid, username);
        }
    }

    public static void saveLogoutPosition(String uuid, double x, double y, double z, float yaw, float pitch, String dimension, boolean wasDead) {
        DATA_STORE.updateLogoutPosition(uuid, x, y, z, yaw, pitch, dimension, wasDead);
    }

    public static Optional<PlayerData> getPlayerData(String uuid) {
        return DATA_STORE.getPlayer(uuid);
    }

    public static Optional<String> getSecurityQuestion(String uuid) {
        return DATA_STORE.getSecurityQuestion(uuid);
    }

    public static boolean verifySecurityAnswer(String uuid, String answer) {
        return DATA_STORE.verifySecurityAnswer(uuid, answer);
    }

    public static void setSecurityQuestion(String uuid, String question, String answerHash) {
        // The answer hash is passed to the store unchanged; no hashing happens in this method.
        DATA_STORE.setSecurityQuestion(uuid, question, answerHash);
    }

    public static Optional<String> getEmail(String uuid) {
        return DATA_STORE.getEmail(uuid);
    }

    public static Optional<String> getUuidByUsername(String username) {
        return DATA_STORE.getUuidByUsername(username);
    }

    public static void setEmail(String uuid, String email) {
        // The email is stored as given; this method applies no format check.
        DATA_STORE.setEmail(uuid, email);
    }

    /**
     * Runs asynchronously on the common pool and overwrites data/vellato_players.txt relative to
     * the working directory. It reads whichever store is current when the task runs. A value of an
     * unexpected type throws ClassCastException, which is logged and skips the whole file.
     */
    public static void exportPlayerSummary() {
        CompletableFuture.runAsync(() -> {
            try {
                Path dir = Path.of("data");
                Files.createDirectories(dir);
                Path file = dir.resolve("vellato_players.txt");
                IDataStore store = getDataStore();
                List<Map<String, Object>> players = store.listPlayers();
                // A new formatter per task because SimpleDateFormat is not thread-safe. It formats
                // in the JVM default time zone.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                StringBuilder sb = new StringBuilder();
                for (Map<String, Object> p : players) {
                    // getOrDefault covers only missing keys. A present null string is handled by
                    // the checks below, but a null long or boolean fails on unboxing with
                    // NullPointerException, which skips the whole file.
                    String name = (String) p.getOrDefault("username", "unknown");
                    String uuid = (String) p.getOrDefault("uuid", "");
                    String email = (String) p.getOrDefault("email", "");
                    String ip = (String) p.getOrDefault("lastLoginIp", "");
                    long regTime = (long) p.getOrDefault("registeredAt", 0L);
                    long lastLogin = (long) p.getOrDefault("lastLoginTime", 0L);
                    boolean locked = (boolean) p.getOrDefault("locked", false);
                    boolean passwordPending = (boolean) p.getOrDefault("passwordPending", false);
                    boolean hasPassword = (boolean) p.getOrDefault("hasPassword", false);
                    sb.append("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\n");
                    sb.append("玩家名称: ").append(name).append("\n");
                    sb.append("UUID: ").append(uuid).append("\n");
                    // A null or empty email prints the unbound placeholder; the IP line below does
                    // the same with its own placeholder.
                    sb.append("邮箱: ").append(email != null && !email.isEmpty() ? email : "未绑定").append("\n");
                    sb.append("IP: ").append(ip != null && !ip.isEmpty() ? ip : "未知").append("\n");
                    // A timestamp of 0 or less prints a placeholder. Others print as yyyy-MM-dd
                    // HH:mm:ss.
                    sb.append("注册时间: ").append(regTime > 0 ? sdf.format(new Date(regTime)) : "未知").append("\n");
                    sb.append("上次登录: ").append(lastLogin > 0 ? sdf.format(new Date(lastLogin)) : "从未").append("\n");
                    String pwdStatus;
                    // The missing-password status is checked first, so a record without a password
                    // shows that status even if it is also pending.
                    if (!hasPassword) pwdStatus = "否";
                    else if (passwordPending) pwdStatus = "待重设";
                    else pwdStatus = "是";
                    sb.append("密码是否设置: ").append(pwdStatus).append("\n");
                    sb.append("账号状态: ").append(locked ? "锁定" : "正常").append("\n");
                }
                // Written in one call after every record is built, replacing any earlier file.
                // With no players the file is left empty.
                Files.writeString(file, sb.toString());
            } catch (Exception e) {
                // Any failure is only logged. initialize does not wait for this task and never
                // sees its errors.
                VellaToMod.LOGGER.error("VellaTo: 导出玩家摘要失败", e);
            }
        });
    }
}
