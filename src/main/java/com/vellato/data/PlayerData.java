/*
 * Holds one player's authentication state, the place where they logged out, and their security
 * question, answer hash and email. The fields are password hash, lock flag and time,
 * failed-attempt count, token hash and expiry, pending-password flag, and last login IP and time.
 * SqliteDataStore fills instances through the no-arg constructor and setters, and reads them back
 * through the getters when saving. Three getters replace null with a default, so stored and
 * exported values can differ from the raw fields. toSafeMap builds an ordered map for listing that
 * leaves out the hashes and the logout position.
 */
package com.vellato.data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 玩家登录数据实体类。
 * 包含所有与单个玩家相关的认证和位置信息。
 */
public class PlayerData {
    /**
     * Acts as the record key. The store uses it as the primary key, so saving another record with
     * the same uuid replaces the whole row.
     */
    private String uuid;
    private String username;
    private String passwordHash;
    private long registeredAt;
    /**
     * The lock flag and lockUntil are separate fields. Nothing in this class compares lockUntil
     * with the clock, so callers decide whether a lock has run out.
     */
    private boolean locked;
    private long lockUntil;
    private int failedAttempts;
    /**
     * Only a hash of the token is kept here. tokenExpireAt goes with it, and the store's
     * clearToken resets the two together to null and 0.
     */
    private String tokenHash;
    private long tokenExpireAt;
    /**
     * Stored and exported separately from hasPassword(), so a record can carry both a pending flag
     * and an existing hash.
     */
    private boolean passwordPending;
    private String lastLoginIp;
    private long lastLoginTime;
    /**
     * The logout coordinates and angles only mean something when hasLogoutPosition is true. On a
     * new object they are 0 and the flag is false.
     */
    private double logoutX;
    private double logoutY;
    private double logoutZ;
    private float logoutYaw;
    private float logoutPitch;
    /**
     * When this is null, getLogoutDimension returns the overworld identifier instead.
     */
    private String logoutDimension;
    private boolean wasDeadOnLogout;
    private boolean hasLogoutPosition;
    private String securityQuestion;
    /**
     * Holds a hash of the security answer. The store checks a given answer against it with
     * PasswordUtil.verify.
     */
    private String securityAnswerHash;
    private String email;

    /**
     * Used by the store's row mapper, which then calls every setter. Until then, all fields keep
     * Java defaults: null, 0 or false.
     */
    public PlayerData() {
    }

    /**
     * Sets only the authentication and last-login fields. Logout position, security question and
     * email keep their defaults, so for example hasLogoutPosition() is false and getEmail()
     * returns an empty string.
     */
    public PlayerData(String uuid, String username, String passwordHash, long registeredAt,
                      boolean locked, long lockUntil, int failedAttempts, String tokenHash,
                      long tokenExpireAt, boolean passwordPending, String lastLoginIp, 
                      long lastLoginTime) {
        this.uuid = uuid;
        this.username = username;
        this.passwordHash = passwordHash;
        this.registeredAt = registeredAt;
        this.locked = locked;
        this.lockUntil = lockUntil;
        this.failedAttempts = failedAttempts;
        this.tokenHash = tokenHash;
        this.tokenExpireAt = tokenExpireAt;
        this.passwordPending = passwordPending;
        this.lastLoginIp = lastLoginIp;
        this.lastLoginTime = lastLoginTime;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPasswordHash() {
        return passwordHash;
    }

    public void setPasswordHash(String passwordHash) {
        this.passwordHash = passwordHash;
    }

    public long getRegisteredAt() {
        return registeredAt;
    }

    public void setRegisteredAt(long registeredAt) {
        this.registeredAt = registeredAt;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public long getLockUntil() {
        return lockUntil;
    }

    public void setLockUntil(long lockUntil) {
        this.lockUntil = lockUntil;
    }

    public int getFailedAttempts() {
        return failedAttempts;
    }

    public void setFailedAttempts(int failedAttempts) {
        this.failedAttempts = failedAttempts;
    }

    public String getTokenHash() {
        return tokenHash;
    }

    public void setTokenHash(String tokenHash) {
        this.tokenHash = tokenHash;
    }

    public long getTokenExpireAt() {
        return tokenExpireAt;
    }

    public void setTokenExpireAt(long tokenExpireAt) {
        this.tokenExpireAt = tokenExpireAt;
    }

    public boolean isPasswordPending() {
        return passwordPending;
    }

    public void setPasswordPending(boolean passwordPending) {
        this.passwordPending = passwordPending;
    }

    public String getLastLoginIp() {
        // Returns an empty string for null, so neither callers nor toSafeMap see null. Because the
        // store saves this result, a record with no IP is written back as an empty string.
        return lastLoginIp != null ? lastLoginIp : "";
    }

    public void setLastLoginIp(String lastLoginIp) {
        this.lastLoginIp = lastLoginIp;
    }

    public long getLastLoginTime() {
        return lastLoginTime;
    }

    public void setLastLoginTime(long lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }

    /** 登出位置字段 */
    public double getLogoutX() {
        return logoutX;
    }

    public void setLogoutX(double logoutX) {
        this.logoutX = logoutX;
    }

    public double getLogoutY() {
        return logoutY;
    }

    public void setLogoutY(double logoutY) {
        this.logoutY = logoutY;
    }

    public double getLogoutZ() {
        return logoutZ;
    }

    public void setLogoutZ(double logoutZ) {
        this.logoutZ = logoutZ;
    }

    public float getLogoutYaw() {
        return logoutYaw;
    }

    public void setLogoutYaw(float logoutYaw) {
        this.logoutYaw = logoutYaw;
    }

    public float getLogoutPitch() {
        return logoutPitch;
    }

    public void setLogoutPitch(float logoutPitch) {
        this.logoutPitch = logoutPitch;
    }

    public String getLogoutDimension() {
        // Falls back to the overworld identifier when unset. savePlayer therefore stores that
        // identifier even for players with no recorded position.
        return logoutDimension != null ? logoutDimension : "minecraft:overworld";
    }

    public void setLogoutDimension(String logoutDimension) {
        this.logoutDimension = logoutDimension;
    }

    public boolean wasDeadOnLogout() {
        return wasDeadOnLogout;
    }

    public void setWasDeadOnLogout(boolean wasDeadOnLogout) {
        this.wasDeadOnLogout = wasDeadOnLogout;
    }

    public boolean hasLogoutPosition() {
        return hasLogoutPosition;
    }

    public void setHasLogoutPosition(boolean hasLogoutPosition) {
        this.hasLogoutPosition = hasLogoutPosition;
    }

    public String getSecurityQuestion() {
        return securityQuestion;
    }

    public void setSecurityQuestion(String securityQuestion) {
        this.securityQuestion = securityQuestion;
    }

    public String getSecurityAnswerHash() {
        return securityAnswerHash;
    }

    public void setSecurityAnswerHash(String securityAnswerHash) {
        this.securityAnswerHash = securityAnswerHash;
    }

    public String getEmail() {
        // Uses the same null-to-empty rule as getLastLoginIp. Since savePlayer stores this result,
        // a saved record has an empty string rather than NULL in the email column.
        return email != null ? email : "";
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean hasPassword() {
        // Treats both null and an empty string as having no password. The store's listPlayers
        // makes the same test in SQL, so both listings agree.
        return passwordHash != null && !passwordHash.isEmpty();
    }

    /**
     * 转为 Map。
     * 不包含密码和令牌等敏感字段。
     *
     * @return 安全的数据映射
     */
    public Map<String, Object> toSafeMap() {
        // LinkedHashMap keeps insertion order, so the keys always come out in the order they are
        // put here. The map leaves out the password hash, token hash, security question and
        // answer, failed attempts and logout position. lastLoginIp and email go through their
        // getters, so they are never null.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("uuid", uuid);
        map.put("username", username);
        map.put("registeredAt", registeredAt);
        map.put("passwordPending", passwordPending);
        map.put("hasPassword", hasPassword());
        map.put("locked", locked);
        map.put("lockUntil", lockUntil);
        map.put("lastLoginIp", getLastLoginIp());
        map.put("lastLoginTime", lastLoginTime);
        map.put("email", getEmail());
        return map;
    }
}
