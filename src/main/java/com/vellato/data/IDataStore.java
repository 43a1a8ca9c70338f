/*
 * Declares the operations a player-data backend supplies, with each record keyed by a uuid string:
 * fetching, saving, deleting and listing whole records; narrow updates for lock state, token,
 * password, username, login IP and logout position; and security-question, email and
 * username-to-uuid lookups. Single-value reads are typed as Optional.
 */
package com.vellato.data;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public interface IDataStore {
    void initialize();

    Optional<PlayerData> getPlayer(String uuid);
    void savePlayer(PlayerData data);
    void deletePlayer(String uuid);
    List<Map<String, Object>> listPlayers();

    void updateLockStatus(String uuid, boolean locked, long lockUntil, int failedAttempts);
    void updateToken(String uuid, String tokenHash, long expireAt);
    void clearToken(String uuid);

    void setPasswordPending(String uuid, boolean pending);
    void updatePasswordHash(String uuid, String passwordHash);
    void updateUsername(String uuid, String username);

    void updateLoginIp(String uuid, String ip, long time);
    void updateLogoutPosition(String uuid, double x, double y, double z, float yaw, float pitch, String dimension, boolean wasDead);

    // 安全问题相关
    Optional<String> getSecurityQuestion(String uuid);
    boolean verifySecurityAnswer(String uuid, String answer);
    void setSecurityQuestion(String uuid, String question, String answerHash);

    // 邮箱相关
    Optional<String> getEmail(String uuid);
    void setEmail(String uuid, String email);

    // 按用户名查找UUID
    Optional<String> getUuidByUsername(String username);
}
