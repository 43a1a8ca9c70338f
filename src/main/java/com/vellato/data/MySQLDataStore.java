/*
 * Stores player account records in one MySQL table through a single JDBC connection: password and
 * security-answer hashes, login tokens, lock counters, last login details, logout position and
 * email. initialize must run before any other call, because it opens the connection and creates
 * the table. savePlayer writes a whole record by upsert, and getPlayer reads it back into
 * PlayerData through mapRow. Each narrower update method rewrites only a few columns of a row that
 * already exists. migrateFrom copies every record of another store into this one through those
 * same two methods.
 */
package com.vellato.data;

import com.vellato.VellaToMod;
import com.vellato.config.VellaToConfig;
import com.vellato.util.PasswordUtil;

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
 * IDataStore over one MySQL table keyed by uuid. Apart from initialize, savePlayer and
 * updatePasswordHash, which throw, every method catches SQLException, logs it and returns empty,
 * false or nothing, so callers cannot tell a database error from a missing row.
 */
public class MySQLDataStore implements IDataStore {

    /**
     * Set by initialize and shared by every query method, so those methods fail on a null
     * connection if they are called before initialize; close is the only method that checks for
     * null.
     */
    private Connection connection;

    /**
     * Opens the connection first and then creates the table, so a failure at either step ends up
     * as an unchecked exception and the store is left unusable.
     */
    @Override
    public void initialize() {
        try {
            VellaToConfig cfg = VellaToConfig.get();
            // Host, port and database come from config. The query options are passed to the MySQL
            // driver unchanged; its default TLS mode encrypts whenever the server offers TLS.
            String url = String.format("jdbc:mysql://%s:%d/%s?serverTimezone=UTC&autoReconnect=true",
                cfg.mysqlHost, cfg.mysqlPort, cfg.mysqlDatabase);
            connection = DriverManager.getConnection(url, cfg.mysqlUsername, cfg.mysqlPassword);
            createTables();
            VellaToMod.LOGGER.info("VellaTo MySQL 数据库已初始化");
        } catch (Exception e) {
            // Any failure is rethrown unchecked with the cause attached, including a connection
            // that opened but whose table could not be created.
            throw new RuntimeException("MySQL 连接失败", e);
        }
    }

    /**
     * CREATE TABLE IF NOT EXISTS leaves an existing players table exactly as it is, so columns
     * added here later would not appear in an older table.
     */
    private void createTables() throws SQLException {
        String sql = """
            CREATE TABLE IF NOT EXISTS players (
                uuid VARCHAR(36) PRIMARY KEY,
                username VARCHAR(16),
                password_hash VARCHAR(60),
                registered_at BIGINT,
                locked BOOLEAN,
                lock_until BIGINT,
                failed_attempts INT,
                token_hash TEXT,
                token_expire_at BIGINT,
                password_pending BOOLEAN,
                last_login_ip VARCHAR(45),
                last_login_time BIGINT,
                logout_x DOUBLE,
                logout_y DOUBLE,
                logout_z DOUBLE,
                logout_yaw FLOAT,
                logout_pitch FLOAT,
                logout_dimension VARCHAR(64),
                was_dead_on_logout BOOLEAN,
                has_logout_position BOOLEAN,
                security_question TEXT,
                security_answer_hash VARCHAR(60),
                email VARCHAR(128)
            )
        """;
        // Uses a plain Statement because the DDL takes no parameters; try-with-resources closes it
        // even when execute throws.
        try (Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    /**
     * Copies one result row into a new PlayerData by column name, so it needs a query that selects
     * every column, as getPlayer's SELECT * does. No column is declared NOT NULL, and the
     * primitive JDBC getters turn SQL NULL into 0, 0.0 or false, so a missing lock_until reads as
     * 0 and a missing flag reads as false.
     */
    private PlayerData mapRow(ResultSet rs) throws SQLException {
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

    /**
     * Because uuid is the primary key, at most one row can match, so a single rs.next() is enough.
     */
    @Override
    public Optional<PlayerData> getPlayer(String uuid) {
        try {
            try (PreparedStatement ps = connection.prepareStatement("SELECT * FROM players WHERE uuid = ?")) {
                ps.setString(1, uuid);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        return Optional.of(mapRow(rs));
                    }
                }
            }
        } catch (SQLException e) {
            // The error is logged and the method falls through to Optional.empty(), the same
            // result as an unknown uuid.
            VellaToMod.LOGGER.error("查询玩家数据失败: {}", uuid, e);
        }
        return Optional.empty();
    }

    /**
     * Inserts a new row, or, when the uuid already exists, overwrites every other column with the
     * values given. With an existing uuid, for example, the insert collides on the primary key and
     * all 22 non-key columns take the new values, including nulls, so a partly filled PlayerData
     * erases stored data.
     */
    @Override
    public void savePlayer(PlayerData data) {
        String sql = """
            INSERT INTO players (uuid, username, password_hash, registered_at, locked, lock_until, failed_attempts,
                token_hash, token_expire_at, password_pending, last_login_ip, last_login_time,
                logout_x, logout_y, logout_z, logout_yaw, logout_pitch, logout_dimension,
                was_dead_on_logout, has_logout_position, security_question, security_answer_hash, email)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            ON DUPLICATE KEY UPDATE
                username=VALUES(username), password_hash=VALUES(password_hash),
                registered_at=VALUES(registered_at), locked=VALUES(locked), lock_until=VALUES(lock_until),
                failed_attempts=VALUES(failed_attempts), token_hash=VALUES(token_hash),
                token_expire_at=VALUES(token_expire_at), password_pending=VALUES(password_pending),
                last_login_ip=VALUES(last_login_ip), last_login_time=VALUES(last_login_time),
                logout_x=VALUES(logout_x), logout_y=VALUES(logout_y), logout_z=VALUES(logout_z),
                logout_yaw=VALUES(logout_yaw), logout_pitch=VALUES(logout_pitch),
                logout_dimension=VALUES(logout_dimension), was_dead_on_logout=VALUES(was_dead_on_logout),
                has_logout_position=VALUES(has_logout_position),
                security_question=VALUES(security_question), security_answer_hash=VALUES(security_answer_hash),
                email=VALUES(email)
        """;
        // The parameter indexes 1 to 23 must follow the column order of the INSERT list; the
        // UPDATE part reuses those values through VALUES(column), so it needs no parameters of its
        // own.
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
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

    /**
     * Deleting a uuid that has no row affects zero rows and reports nothing; errors are only
     * logged.
     */
    @Override
    public void deletePlayer(String uuid) {
        try (PreparedStatement ps = connection.prepareStatement("DELETE FROM players WHERE uuid = ?")) {
            ps.setString(1, uuid);
            ps.executeUpdate();
        } catch (SQLException e) {
            VellaToMod.LOGGER.error("删除玩家数据失败: {}", uuid, e);
        }
    }

    /**
     * Builds one map per row with camelCase keys. The map leaves out hashes, tokens, positions and
     * security data and reports only whether a password exists.
     */
    @Override
    public List<Map<String, Object>> listPlayers() {
        List<Map<String, Object>> list = new ArrayList<>();
        // has_password is computed in SQL, so a NULL or empty password_hash both give 0, which
        // getBoolean reads as false.
        String sql = "SELECT uuid, username, registered_at, password_pending, CASE WHEN password_hash IS NOT NULL AND password_hash != '' THEN 1 ELSE 0 END as has_password, locked, lock_until, last_login_ip, last_login_time, email FROM players";
        try (PreparedStatement ps = connection.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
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
                // A NULL email becomes an empty string here, while getEmail returns an empty
                // Optional for the same row.
                map.put("email", email != null ? email : "");
                list.add(map);
            }
        } catch (SQLException e) {
            // Rows added before the exception stay in the list, so a failure part way through
            // returns a partial list rather than an empty one.
            VellaToMod.LOGGER.error("遍历玩家数据失败", e);
        }
        return list;
    }

    /**
     * Like the other single-purpose updates, this only changes an existing row: an unknown uuid
     * matches zero rows, nothing is inserted, and no error is raised.
     */
    @Override
    public void updateLockStatus(String uuid, boolean locked, long lockUntil, int failedAttempts) {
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

    /**
     * Sets token_hash to NULL and token_expire_at to 0, which mapRow reads back as a null hash and
     * an expiry of 0.
     */
    @Override
    public void clearToken(String uuid) {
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

    /**
     * Unlike the other column updates, this rethrows on failure, so a password change that did not
     * reach the database cannot look successful.
     */
    @Override
    public void updatePasswordHash(String uuid, String passwordHash) {
        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE players SET password_hash=? WHERE uuid=?")) {
            ps.setString(1, passwordHash);
            ps.setString(2, uuid);
            ps.executeUpdate();
        } catch (SQLException e) {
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

    /**
     * Writes all eight position columns in a single statement, so the coordinates, dimension and
     * death flag are never stored out of step with one another.
     */
    @Override
    public void updateLogoutPosition(String uuid, double x, double y, double z, float yaw, float pitch, String dimension, boolean wasDead) {
        try (PreparedStatement ps = connection.prepareStatement(
                "UPDATE players SET logout_x=?, logout_y=?, logout_z=?, logout_yaw=?, logout_pitch=?, logout_dimension=?, was_dead_on_logout=?, has_logout_position=? WHERE uuid=?")) {
            ps.setDouble(1, x);
            ps.setDouble(2, y);
            ps.setDouble(3, z);
            ps.setFloat(4, yaw);
            ps.setFloat(5, pitch);
            ps.setString(6, dimension);
            ps.setBoolean(7, wasDead);
            // has_logout_position is always set to true here; a row never written by this method
            // keeps whatever value savePlayer gave it.
            ps.setBoolean(8, true);
            ps.setString(9, uuid);
            ps.executeUpdate();
        } catch (SQLException e) {
            VellaToMod.LOGGER.error("更新登出位置失败: {}", uuid, e);
        }
    }

    @Override
    public Optional<String> getSecurityQuestion(String uuid) {
        try (PreparedStatement ps = connection.prepareStatement("SELECT security_question FROM players WHERE uuid = ?")) {
            ps.setString(1, uuid);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    String q = rs.getString("security_question");
                    // A NULL or empty question both count as no question set, so either returns
                    // Optional.empty().
                    if (q != null && !q.isEmpty()) return Optional.of(q);
                }
            }
        } catch (SQLException e) {
            VellaToMod.LOGGER.error("查询安全问题失败: {}", uuid, e);
        }
        return Optional.empty();
    }

    /**
     * Returns false for an unknown uuid, a NULL or empty stored hash, or a database error, as well
     * as for a wrong answer; only a stored hash is handed to PasswordUtil.verify.
     */
    @Override
    public boolean verifySecurityAnswer(String uuid, String answer) {
        try (PreparedStatement ps = connection.prepareStatement("SELECT security_answer_hash FROM players WHERE uuid = ?")) {
            ps.setString(1, uuid);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    String hash = rs.getString("security_answer_hash");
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

    /**
     * answerHash is stored as given, and verifySecurityAnswer later passes it to
     * PasswordUtil.verify, so it must be in the form that method accepts rather than the plain
     * answer.
     */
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
        try (PreparedStatement ps = connection.prepareStatement("SELECT email FROM players WHERE uuid = ?")) {
            ps.setString(1, uuid);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    String email = rs.getString("email");
                    // Only NULL counts as absent, so an empty stored email comes back as
                    // Optional.of("").
                    if (email != null) return Optional.of(email);
                }
            }
        } catch (SQLException e) {
            VellaToMod.LOGGER.error("查询邮箱失败: {}", uuid, e);
        }
        return Optional.empty();
    }

    @Override
    public void setEmail(String uuid, String email) {
        try (PreparedStatement ps = connection.prepareStatement("UPDATE players SET email=? WHERE uuid=?")) {
            ps.setString(1, email);
            ps.setString(2, uuid);
            ps.executeUpdate();
        } catch (SQLException e) {
            VellaToMod.LOGGER.error("设置邮箱失败: {}", uuid, e);
        }
    }

    /**
     * listPlayers only supplies uuids. The full row comes from getPlayer, because the listing
     * omits hashes, tokens, positions and security fields. Because savePlayer upserts, a rerun
     * overwrites rows instead of duplicating them, and a failed save stops the loop.
     */
    public void migrateFrom(IDataStore source) {
        // source.listPlayers may itself hide errors by returning an empty or partial list, in
        // which case fewer records are copied and no error is raised.
        List<Map<String, Object>> players = source.listPlayers();
        for (Map<String, Object> map : players) {
            String uuid = (String) map.get("uuid");
            // A uuid whose full record cannot be read from the source is skipped, because
            // getPlayer returns empty and ifPresent does nothing.
            source.getPlayer(uuid).ifPresent(this::savePlayer);
        }
    }

    /**
     * The null check covers a store whose initialize never ran or failed, and the isClosed check
     * lets close run more than once without an error.
     */
    public void close() {
        try {
            if (connection != null && !connection.isClosed()) {
                connection.close();
                VellaToMod.LOGGER.info("VellaTo MySQL 连接已关闭");
            }
        } catch (SQLException e) {
            VellaToMod.LOGGER.error("关闭 MySQL 连接失败", e);
        }
    }

    /**
     * username is neither a key nor unique in the table, so several rows may match; only the first
     * row the server returns is used, and its order is not fixed.
     */
    @Override
    public Optional<String> getUuidByUsername(String username) {
        try {
            try (PreparedStatement ps = connection.prepareStatement("SELECT uuid FROM players WHERE username = ?")) {
                ps.setString(1, username);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        return Optional.of(rs.getString("uuid"));
                    }
                }
            }
        } catch (SQLException e) {
            VellaToMod.LOGGER.error("查找用户名失败: {}", username, e);
        }
        return Optional.empty();
    }
}
