/*
 * Stores PlayerData rows in one SQLite table through a single JDBC connection that initialize
 * opens. initialize must run before any other method, because every query uses that connection.
 * Whole records go in through savePlayer, which inserts or replaces, and come back out through
 * mapRow. The narrower update methods change a few columns of an existing row and do nothing when
 * the uuid has no row. Most failures are logged and turned into empty results or no-ops, but
 * savePlayer and updatePasswordHash throw instead. migrateTo copies every row into a MySQL store
 * using the same row mapping.
 */
package com.vellato.data;

import com.vellato.VellaToMod;
import com.vellato.util.PasswordUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * SQLite 数据存储实现，基于 JDBC 与本地 SQLite 数据库文件通信。
 * 数据库文件路径：config/vellato/data.db
 */
public class SqliteDataStore implements IDataStore {
    /**
     * The path is relative to the process working directory. initialize creates config/vellato
     * before opening the file.
     */
    private static final String DB_PATH = "config/vellato/data.db";
    /**
     * Shared by every method. It stays null until initialize opens it.
     */
    private Connection connection;

    @Override
    public void initialize() {
        try {
            // 确保目录存在
            Path dbDir = Path.of("config/vellato");
            // createDirectories does not fail when the folder already exists, so this step can
            // repeat on each startup.
            Files.createDirectories(dbDir);

            String url = "jdbc:sqlite:" + DB_PATH;
            // Connecting to a missing file makes SQLite create an empty database, which
            // createTables then fills.
            this.connection = DriverManager.getConnection(url);
            // 启用 WAL 模式
            try (Statement pragma = connection.createStatement()) {
                // WAL journaling lets reads continue while a write is in progress, and the setting
                // stays with the database file.
                pragma.execute("PRAGMA journal_mode=WAL");
            }
            createTables();
            VellaToMod.LOGGER.info("VellaTo SQLite 数据库已初始化");
        } catch (Exception e) {
            // Any exception is logged and swallowed, so startup continues even when the database
            // could not be opened or the table could not be created.
            VellaToMod.LOGGER.error("初始化 SQLite 数据库失败", e);
        }
    }

    private void createTables() throws SQLException {
        // This table definition has no email column. The ALTER below adds it, so new and older
        // database files end up with the same columns.
        String sql = """
            CREATE TABLE IF NOT EXISTS players (
                uuid TEXT PRIMARY KEY,
                username TEXT,
                password_hash TEXT,
                registered_at BIGINT,
                locked BOOLEAN,
                lock_until BIGINT,
                failed_attempts INT,
                token_hash TEXT,
                token_expire_at BIGINT,
                password_pending BOOLEAN,
                last_login_ip TEXT,
                last_login_time BIGINT,
                logout_x DOUBLE,
                logout_y DOUBLE,
                logout_z DOUBLE,
                logout_yaw REAL,
                logout_pitch REAL,
                logout_dimension TEXT,
                was_dead_on_logout BOOLEAN,
                has_logout_position BOOLEAN,
                security_question TEXT,
                security_answer_hash TEXT
            )
            """;
        try (Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }

        // 向现有表添加 email 列
        try (Statement statement = connection.createStatement()) {
            // On a fresh table this adds email. When the column already exists, SQLite rejects the
            // statement and the catch ignores it. Any other SQLException here is ignored in the
            // same way.
            statement.execute("ALTER TABLE players ADD COLUMN email TEXT");
        } catch (SQLException ignored) {
            // 列已存在
        }
    }

    /**
     * 将 ResultSet 当前行映射为 PlayerData 对象。
     *
     * @param rs 查询结果集
     * @return 玩家数据
     * @throws SQLException 读取失败
     */
    private PlayerData mapRow(ResultSet rs) throws SQLException {
        // Reads columns by name, so the result set must contain every one of them, as SELECT *
        // does. For NULL values, JDBC returns 0 or false for number and boolean columns and null
        // for text. PlayerData's getters then turn some of those nulls into defaults.
        PlayerData data = new PlayerData();
        data.setUuid(rs.getString("uuid"));
        data.setUsername(rs.getString("username"));
        data.setPasswordHash(rs.getString("password_hash"));
        data.setRegisteredAt(rs.getLong("registered_at"));
        data.setLocked(rs.getBoolean("locked"));
        data.setLockUntil(rs.getLong("lock_until"));
        data.setFailedAttempts(rs.getInt("failed_attempts"));
        data.setTokenHash(rs.getString("token_hash"));
        data.setTokenExpireAt(rs.getLong("token_expire_at"));
        data.setPasswordPending(rs.getBoolean("password_pending"));
        data.setLastLoginIp(rs.getString("last_login_ip"));
        data.setLastLoginTime(rs.getLong("last_login_time"));
        data.setLogoutX(rs.getDouble("logout_x"));
        data.setLogoutY(rs.getDouble("logout_y"));
        data.setLogoutZ(rs.getDouble("logout_z"));
        data.setLogoutYaw(rs.getFloat("logout_yaw"));
        data.setLogoutPitch(rs.getFloat("logout_pitch"));
        data.setLogoutDimension(rs.getString("logout_dimension"));
        data.setWasDeadOnLogout(rs.getBoolean("was_dead_on_logout"));
        data.setHasLogoutPosition(rs.getBoolean("has_logout_position"));
        data.setSecurityQuestion(rs.getString("security_question"));
        data.setSecurityAnswerHash(rs.getString("security_answer_hash"));
        data.setEmail(rs.getString("email"));
        return data;
    }

    @Override
    public Optional<PlayerData> getPlayer(String uuid) {
        // uuid is the primary key, so at most one row matches and only that first row is read.
        try (PreparedStatement ps = connection.prepareStatement("SELECT * FROM players WHERE uuid = ?")) {
            ps.setString(1, uuid);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return Optional.of(mapRow(rs));
                }
            }
        } catch (SQLException e) {
            // A query error and a missing player both return Optional.empty(), so callers cannot
            // tell them apart.
            VellaToMod.LOGGER.error("查询玩家数据失败: {}", uuid, e);
        }
        return Optional.empty();
    }

    @Override
    public void savePlayer(PlayerData data) {
        // INSERT OR REPLACE deletes any existing row with the same uuid and inserts a new one.
        // Every column is therefore overwritten from data, including fields the caller never set,
        // which go in as 0, false or null.
        String sql = """
            INSERT OR REPLACE INTO players (uuid, username, password_hash, registered_at, locked, lock_until,
                                            failed_attempts, token_hash, token_expire_at, password_pending,
                                            last_login_ip, last_login_time, logout_x, logout_y, logout_z,
                                            logout_yaw, logout_pitch, logout_dimension, was_dead_on_logout,
                                            has_logout_position, security_question, security_answer_hash, email)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """;
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            // Parameter indexes 1 to 23 follow the column list above. Adding a column needs a
            // matching placeholder and index here and a setter call in mapRow.
            ps.setString(1, data.getUuid());
            ps.setString(2, data.getUsername());
            ps.setString(3, data.getPasswordHash());
            ps.setLong(4, data.getRegisteredAt());
            ps.setBoolean(5, data.isLocked());
            ps.setLong(6, data.getLockUntil());
            ps.setInt(7, data.getFailedAttempts());
            ps.setString(8, data.getTokenHash());
            ps.setLong(9, data.getTokenExpireAt());
            ps.setBoolean(10, data.isPasswordPending());
            // These getters supply defaults, so a null IP, dimension or email is stored as an
            // empty string or the overworld identifier rather than as NULL.
            ps.setString(11, data.getLastLoginIp());
            ps.setLong(12, data.getLastLoginTime());
            ps.setDouble(13, data.getLogoutX());
            ps.setDouble(14, data.getLogoutY());
            ps.setDouble(15, data.getLogoutZ());
            ps.setFloat(16, data.getLogoutYaw());
            ps.setFloat(17, data.getLogoutPitch());
            ps.setString(18, data.getLogoutDimension());
            ps.setBoolean(19, data.wasDeadOnLogout());
            ps.setBoolean(20, data.hasLogoutPosition());
            ps.setString(21, data.getSecurityQuestion());
            ps.setString(22, data.getSecurityAnswerHash());
            ps.setString(23, data.getEmail());
            ps.executeUpdate();
        } catch (SQLException e) {
            // Thrown, so an unsaved registration or account move is not reported as done.
            throw new RuntimeException("保存玩家数据失败: " + data.getUuid(), e);
        }
    }

    @Override
    public void deletePlayer(String uuid) {
        // Deleting a uuid that is not stored changes no rows and raises no error.
        try (PreparedStatement ps = connection.prepareStatement("DELETE FROM players WHERE uuid = ?")) {
            ps.setString(1, uuid);
            ps.executeUpdate();
        } catch (SQLException e) {
            VellaToMod.LOGGER.error("删除玩家数据失败: {}", uuid, e);
        }
    }

    @Override
    public List<Map<String, Object>> listPlayers() {
        List<Map<String, Object>> list = new ArrayList<>();
        // has_password repeats PlayerData.hasPassword in SQL, and only the listed columns are
        // read, so hashes, tokens and positions are never loaded here. Unlike toSafeMap,
        // lastLoginIp can be null in these maps because it is read directly. email gets its
        // empty-string default by hand below.
        String sql = "SELECT uuid, username, registered_at, password_pending, CASE WHEN password_hash IS NOT NULL AND password_hash != '' THEN 1 ELSE 0 END as has_password, locked, lock_until, last_login_ip, last_login_time, email FROM players";
        try (PreparedStatement ps = connection.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            // Each row is added as soon as it is read. If reading fails partway, the catch logs it
            // and the rows collected so far are still returned.
            while (rs.next()) {
                Map<String, Object> map = new LinkedHashMap<>();
                map.put("uuid", rs.getString("uuid"));
                map.put("username", rs.getString("username"));
                map.put("registeredAt", rs.getLong("registered_at"));
                map.put("passwordPending", rs.getBoolean("password_pending"));
                map.put("hasPassword", rs.getBoolean("has_password"));
                map.put("locked", rs.getBoolean("locked"));
                map.put("lockUntil", rs.getLong("lock_until"));
                map.put("lastLoginIp", rs.getString("last_login_ip"));
                map.put("lastLoginTime", rs.getLong("last_login_time"));
                String email = rs.getString("email");
                map.put("email", email != null ? email : "");
                list.add(map);
            }
        } catch (SQLException e) {
            VellaToMod.LOGGER.error("遍历玩家数据失败", e);
        }
        return list;
    }

    @Override
    public void updateLockStatus(String uuid, boolean locked, long lockUntil, int failedAttempts) {
        // Changes only the three lock columns. Like the other UPDATE methods here, it affects zero
        // rows when the uuid is not stored and does not insert one.
        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE players SET locked=?, lock_until=?, failed_attempts=? WHERE uuid=?")) {
            ps.setBoolean(1, locked);
            ps.setLong(2, lockUntil);
            ps.setInt(3, failedAttempts);
            ps.setString(4, uuid);
            ps.executeUpdate();
        } catch (SQLException e) {
            VellaToMod.LOGGER.error("更新锁定状态失败: {}", uuid, e);
        }
    }

    @Override
    public void updateToken(String uuid, String tokenHash, long expireAt) {
        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE players SET token_hash=?, token_expire_at=? WHERE uuid=?")) {
            ps.setString(1, tokenHash);
            ps.setLong(2, expireAt);
            ps.setString(3, uuid);
            ps.executeUpdate();
        } catch (SQLException e) {
            VellaToMod.LOGGER.error("更新令牌失败: {}", uuid, e);
        }
    }

    @Override
    public void clearToken(String uuid) {
        // Resets both token fields together to a NULL hash and an expiry of 0. These are the same
        // values a new PlayerData has.
        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE players SET token_hash=NULL, token_expire_at=0 WHERE uuid=?")) {
            ps.setString(1, uuid);
            ps.executeUpdate();
        } catch (SQLException e) {
            VellaToMod.LOGGER.error("清除令牌失败: {}", uuid, e);
        }
    }

    @Override
    public void setPasswordPending(String uuid, boolean pending) {
        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE players SET password_pending=? WHERE uuid=?")) {
            ps.setBoolean(1, pending);
            ps.setString(2, uuid);
            ps.executeUpdate();
        } catch (SQLException e) {
            VellaToMod.LOGGER.error("更新密码待设置状态失败: {}", uuid, e);
        }
    }

    @Override
    public void updatePasswordHash(String uuid, String passwordHash) {
        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE players SET password_hash=? WHERE uuid=?")) {
            ps.setString(1, passwordHash);
            ps.setString(2, uuid);
            ps.executeUpdate();
        } catch (SQLException e) {
            // Unlike the nearby update methods, which only log, this failure is passed on to the
            // caller.
            throw new RuntimeException("更新密码哈希失败: " + uuid, e);
        }
    }

    @Override
    public void updateUsername(String uuid, String username) {
        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE players SET username=? WHERE uuid=?")) {
            ps.setString(1, username);
            ps.setString(2, uuid);
            ps.executeUpdate();
        } catch (SQLException e) {
            VellaToMod.LOGGER.error("更新用户名失败: {}", uuid, e);
        }
    }

    @Override
    public void updateLoginIp(String uuid, String ip, long time) {
        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE players SET last_login_ip=?, last_login_time=? WHERE uuid=?")) {
            ps.setString(1, ip);
            ps.setLong(2, time);
            ps.setString(3, uuid);
            ps.executeUpdate();
        } catch (SQLException e) {
            VellaToMod.LOGGER.error("更新登录IP失败: {}", uuid, e);
        }
    }

    @Override
    public void updateLogoutPosition(String uuid, double x, double y, double z,
                                     float yaw, float pitch, String dimension, boolean wasDead) {
        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE players SET logout_x=?, logout_y=?, logout_z=?, logout_yaw=?, " +
                "logout_pitch=?, logout_dimension=?, was_dead_on_logout=?, has_logout_position=? " +
                "WHERE uuid=?")) {
            ps.setDouble(1, x);
            ps.setDouble(2, y);
            ps.setDouble(3, z);
            ps.setFloat(4, yaw);
            ps.setFloat(5, pitch);
            ps.setString(6, dimension);
            ps.setBoolean(7, wasDead);
            // Every call sets has_logout_position to true. Within this class, only savePlayer can
            // write it back as false.
            ps.setBoolean(8, true);
            ps.setString(9, uuid);
            ps.executeUpdate();
        } catch (SQLException e) {
            VellaToMod.LOGGER.error("更新登出位置失败: {}", uuid, e);
        }
    }

    @Override
    public Optional<String> getSecurityQuestion(String uuid) {
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT security_question FROM players WHERE uuid = ?")) {
            ps.setString(1, uuid);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    String question = rs.getString("security_question");
                    // An empty question counts as unset, the same as NULL.
                    if (question != null && !question.isEmpty()) {
                        return Optional.of(question);
                    }
                }
            }
        } catch (SQLException e) {
            VellaToMod.LOGGER.error("查询安全问题失败: {}", uuid, e);
        }
        return Optional.empty();
    }

    @Override
    public boolean verifySecurityAnswer(String uuid, String answer) {
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT security_answer_hash FROM players WHERE uuid = ?")) {
            ps.setString(1, uuid);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    String hash = rs.getString("security_answer_hash");
                    // Returns false without checking a hash when there is no row, no answer hash,
                    // or a query error. Otherwise the result comes from PasswordUtil.verify.
                    if (hash != null && !hash.isEmpty()) {
                        return PasswordUtil.verify(answer, hash);
                    }
                }
            }
        } catch (SQLException e) {
            VellaToMod.LOGGER.error("验证安全问题答案失败: {}", uuid, e);
        }
        return false;
    }

    @Override
    public void setSecurityQuestion(String uuid, String question, String answerHash) {
        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE players SET security_question=?, security_answer_hash=? WHERE uuid=?")) {
            ps.setString(1, question);
            ps.setString(2, answerHash);
            ps.setString(3, uuid);
            ps.executeUpdate();
        } catch (SQLException e) {
            VellaToMod.LOGGER.error("设置安全问题失败: {}", uuid, e);
        }
    }

    @Override
    public Optional<String> getEmail(String uuid) {
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT email FROM players WHERE uuid = ?")) {
            ps.setString(1, uuid);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    String email = rs.getString("email");
                    // Unlike the security question, an empty email is returned as present. Records
                    // saved through savePlayer hold an empty string rather than NULL, so for them
                    // this returns Optional.of("").
                    if (email != null) {
                        return Optional.of(email);
                    }
                }
            }
        } catch (SQLException e) {
            VellaToMod.LOGGER.error("查询邮箱失败: {}", uuid, e);
        }
        return Optional.empty();
    }

    @Override
    public void setEmail(String uuid, String email) {
        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE players SET email=? WHERE uuid=?")) {
            ps.setString(1, email);
            ps.setString(2, uuid);
            ps.executeUpdate();
        } catch (SQLException e) {
            VellaToMod.LOGGER.error("设置邮箱失败: {}", uuid, e);
        }
    }

    /**
     * 将所有玩家数据迁移到 MySQL 数据存储。
     *
     * @param mysqlStore 目标 MySQL 数据存储
     */
    public void migrateTo(MySQLDataStore mysqlStore) {
        // Passes rows one at a time to mysqlStore.savePlayer while the SQLite result set is still
        // open. A SQLite read error is logged and stops the loop, and rows copied before it stay
        // in MySQL.
        try (PreparedStatement ps = connection.prepareStatement("SELECT * FROM players");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                PlayerData data = mapRow(rs);
                mysqlStore.savePlayer(data);
            }
        } catch (SQLException e) {
            VellaToMod.LOGGER.error("SQLite → MySQL 迁移失败", e);
        }
    }

    @Override
    public Optional<String> getUuidByUsername(String username) {
        // The schema does not make username unique, so when several rows share a name, the first
        // one SQLite returns is used. The match is exact text equality under SQLite's default
        // collation, which is case-sensitive.
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT uuid FROM players WHERE username = ?")) {
            ps.setString(1, username);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return Optional.of(rs.getString("uuid"));
                }
            }
        } catch (SQLException e) {
            VellaToMod.LOGGER.error("查找用户名失败: {}", username, e);
        }
        return Optional.empty();
    }
}
