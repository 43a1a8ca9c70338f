/*
 * Stores each player record as a pretty-printed JSON file named after its uuid inside
 * vellato_data, relative to the working directory. Each field-update method except
 * setSecurityQuestion runs the same read-modify-write cycle: getPlayer parses the file, setters
 * change the PlayerData, and savePlayer rewrites the whole file; nothing happens when no file
 * exists for the uuid. Listing, username lookup and the two migration helpers scan every .json
 * file in the directory. Read and write failures are caught and turned into empty results, false,
 * or skipped files instead of being thrown.
 */
package com.vellato.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.vellato.VellaToMod;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * 基于JSON文件的数据存储 - 每个玩家一个JSON文件
 */
public class JsonDataStore implements IDataStore {
    /**
     * Pretty printing only affects formatting; fromJson reads compact and indented files alike.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path DATA_DIR = Path.of("vellato_data");

    /**
     * Must run before the first savePlayer, because writeString does not create DATA_DIR; writes
     * into a missing directory fail and are only logged.
     */
    @Override
    public void initialize() {
        try {
            if (!Files.exists(DATA_DIR)) {
                Files.createDirectories(DATA_DIR);
                VellaToMod.LOGGER.info("VellaTo 数据目录已创建");
            }
        } catch (IOException e) {
            VellaToMod.LOGGER.error("创建 VellaTo 数据目录失败", e);
        }
    }

    @Override
    public Optional<PlayerData> getPlayer(String uuid) {
        // The uuid is used verbatim as the file name, so lookups are exact matches and are
        // case-sensitive on case-sensitive file systems.
        Path file = DATA_DIR.resolve(uuid + ".json");
        if (!Files.exists(file)) {
            return Optional.empty();
        }
        try {
            String json = Files.readString(file, StandardCharsets.UTF_8);
            // A blank file makes fromJson return null; Optional.of then throws, and the catch
            // below logs it as an unreadable record and returns empty.
            PlayerData data = GSON.fromJson(json, PlayerData.class);
            return Optional.of(data);
        } catch (Exception e) {
            VellaToMod.LOGGER.error("读取玩家数据失败: {}", uuid, e);
            return Optional.empty();
        }
    }

    @Override
    public void savePlayer(PlayerData data) {
        // Overwrites the whole file with the full record, so callers must pass a complete
        // PlayerData; every update method here reads the record first.
        Path file = DATA_DIR.resolve(data.getUuid() + ".json");
        try {
            String json = GSON.toJson(data);
            Files.writeString(file, json, StandardCharsets.UTF_8);
        } catch (IOException e) {
            VellaToMod.LOGGER.error("保存玩家数据失败: {}", data.getUuid(), e);
        }
    }

    @Override
    public void deletePlayer(String uuid) {
        Path file = DATA_DIR.resolve(uuid + ".json");
        try {
            Files.deleteIfExists(file);
        } catch (IOException e) {
            VellaToMod.LOGGER.error("删除玩家数据失败: {}", uuid, e);
        }
    }

    @Override
    public List<Map<String, Object>> listPlayers() {
        List<Map<String, Object>> list = new ArrayList<>();
        // The glob limits the scan to .json files, and entries arrive in directory order, not
        // sorted.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(DATA_DIR, "*.json")) {
            for (Path file : stream) {
                // A file that fails to parse is logged and skipped, so the list can hold fewer
                // entries than there are files; a missing directory gives an empty list.
                try {
                    String json = Files.readString(file, StandardCharsets.UTF_8);
                    PlayerData data = GSON.fromJson(json, PlayerData.class);
                    list.add(data.toSafeMap());
                } catch (Exception e) {
                    VellaToMod.LOGGER.error("读取玩家数据失败: {}", file.getFileName(), e);
                }
            }
        } catch (IOException e) {
            VellaToMod.LOGGER.error("遍历玩家数据目录失败", e);
        }
        return list;
    }

    @Override
    public void updateLockStatus(String uuid, boolean locked, long lockUntil, int failedAttempts) {
        // If there is no file for the uuid, nothing changes and no error is raised; otherwise all
        // three lock fields are written in a single save.
        Optional<PlayerData> opt = getPlayer(uuid);
        if (opt.isPresent()) {
            PlayerData data = opt.get();
            data.setLocked(locked);
            data.setLockUntil(lockUntil);
            data.setFailedAttempts(failedAttempts);
            savePlayer(data);
        }
    }

    @Override
    public void updateToken(String uuid, String tokenHash, long expireAt) {
        Optional<PlayerData> opt = getPlayer(uuid);
        if (opt.isPresent()) {
            PlayerData data = opt.get();
            data.setTokenHash(tokenHash);
            data.setTokenExpireAt(expireAt);
            savePlayer(data);
        }
    }

    @Override
    public void clearToken(String uuid) {
        Optional<PlayerData> opt = getPlayer(uuid);
        if (opt.isPresent()) {
            PlayerData data = opt.get();
            // A null hash with expiry 0 is the cleared state; Gson omits null fields by default,
            // so tokenHash disappears from the file.
            data.setTokenHash(null);
            data.setTokenExpireAt(0L);
            savePlayer(data);
        }
    }

    @Override
    public void setPasswordPending(String uuid, boolean pending) {
        Optional<PlayerData> opt = getPlayer(uuid);
        if (opt.isPresent()) {
            PlayerData data = opt.get();
            data.setPasswordPending(pending);
            savePlayer(data);
        }
    }

    @Override
    public void updatePasswordHash(String uuid, String passwordHash) {
        Optional<PlayerData> opt = getPlayer(uuid);
        if (opt.isPresent()) {
            PlayerData data = opt.get();
            data.setPasswordHash(passwordHash);
            savePlayer(data);
        }
    }

    @Override
    public void updateUsername(String uuid, String username) {
        Optional<PlayerData> opt = getPlayer(uuid);
        if (opt.isPresent()) {
            PlayerData data = opt.get();
            data.setUsername(username);
            savePlayer(data);
        }
    }

    @Override
    public void updateLoginIp(String uuid, String ip, long time) {
        Optional<PlayerData> opt = getPlayer(uuid);
        if (opt.isPresent()) {
            PlayerData data = opt.get();
            data.setLastLoginIp(ip);
            data.setLastLoginTime(time);
            savePlayer(data);
        }
    }

    @Override
    public void updateLogoutPosition(String uuid, double x, double y, double z, float yaw, float pitch, String dimension, boolean wasDead) {
        Optional<PlayerData> opt = getPlayer(uuid);
        if (opt.isPresent()) {
            PlayerData data = opt.get();
            data.setLogoutX(x);
            data.setLogoutY(y);
            data.setLogoutZ(z);
            data.setLogoutYaw(yaw);
            data.setLogoutPitch(pitch);
            data.setLogoutDimension(dimension);
            data.setWasDeadOnLogout(wasDead);
            // Set in the same save as the coordinates, marking the record as carrying a stored
            // logout position.
            data.setHasLogoutPosition(true);
            savePlayer(data);
        }
    }

    // ===== 安全问题（JSON暂未实现） =====

    @Override
    public Optional<String> getSecurityQuestion(String uuid) {
        // JSON存储暂不支持安全问题
        return Optional.empty();
    }

    @Override
    public boolean verifySecurityAnswer(String uuid, String answer) {
        // JSON存储暂不支持安全问题
        return false;
    }

    /**
     * The question and hash are discarded, so getSecurityQuestion stays empty and
     * verifySecurityAnswer stays false for every uuid.
     */
    @Override
    public void setSecurityQuestion(String uuid, String question, String answerHash) {
        // JSON存储暂不支持安全问题
    }

    @Override
    public Optional<String> getEmail(String uuid) {
        Optional<PlayerData> opt = getPlayer(uuid);
        if (opt.isPresent()) {
            String email = opt.get().getEmail();
            // A record without an email and a missing record both give empty.
            if (email != null) {
                return Optional.of(email);
            }
        }
        return Optional.empty();
    }

    @Override
    public void setEmail(String uuid, String email) {
        Optional<PlayerData> opt = getPlayer(uuid);
        if (opt.isPresent()) {
            PlayerData data = opt.get();
            data.setEmail(email);
            savePlayer(data);
        }
    }

    @Override
    public Optional<String> getUuidByUsername(String username) {
        // JSON存储需要遍历所有文件
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(DATA_DIR, "*.json")) {
            for (Path file : stream) {
                try {
                    String json = Files.readString(file, StandardCharsets.UTF_8);
                    PlayerData data = GSON.fromJson(json, PlayerData.class);
                    // Case-insensitive match, returning the first hit in directory order; if two
                    // records share a name that differs only in case, which uuid comes back
                    // depends on that order. Every lookup reads files until a match is found, and
                    // unreadable files are skipped without a log entry.
                    if (data.getUsername() != null && data.getUsername().equalsIgnoreCase(username)) {
                        return Optional.of(data.getUuid());
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
        } catch (Exception e) {
            VellaToMod.LOGGER.error("查找用户名失败", e);
        }
        return Optional.empty();
    }

    /**
     * 检查数据目录是否有JSON数据（用于迁移检测）
     */
    public boolean hasData() {
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(DATA_DIR, "*.json")) {
            // True as soon as one .json entry exists; a missing or unreadable directory counts as
            // no data.
            return stream.iterator().hasNext();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 迁移JSON数据到SQLite
     */
    public void migrateToSqlite(SqliteDataStore sqliteStore) {
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(DATA_DIR, "*.json")) {
            for (Path file : stream) {
                try {
                    String json = Files.readString(file, StandardCharsets.UTF_8);
                    PlayerData data = GSON.fromJson(json, PlayerData.class);
                    // Each record is passed unchanged to the target's savePlayer. The JSON files
                    // stay in place, and one bad file is logged without stopping the rest.
                    sqliteStore.savePlayer(data);
                } catch (Exception e) {
                    VellaToMod.LOGGER.error("迁移玩家数据失败: {}", file.getFileName(), e);
                }
            }
        } catch (Exception e) {
            VellaToMod.LOGGER.error("遍历数据目录失败", e);
        }
    }

    /**
     * 迁移JSON数据到MySQL
     */
    public void migrateTo(MySQLDataStore mysqlStore) {
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(DATA_DIR, "*.json")) {
            for (Path file : stream) {
                try {
                    String json = Files.readString(file, StandardCharsets.UTF_8);
                    PlayerData data = GSON.fromJson(json, PlayerData.class);
                    // Same copy loop as migrateToSqlite, aimed at the MySQL store; the source
                    // files are kept.
                    mysqlStore.savePlayer(data);
                } catch (Exception e) {
                    VellaToMod.LOGGER.error("迁移玩家数据失败: {}", file.getFileName(), e);
                }
            }
        } catch (Exception e) {
            VellaToMod.LOGGER.error("遍历数据目录失败", e);
        }
    }
}
