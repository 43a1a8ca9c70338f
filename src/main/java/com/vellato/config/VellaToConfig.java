/*
 * Holds the mod's settings in one shared object, read from a JSON file that may carry whole-line
 * // comments and written back in a fixed commented layout. load swaps in a new instance: it
 * parses the file after stripComments and upgrades older layouts through migrateConfig, or writes
 * defaults via save when no file exists. save renders the current instance with
 * buildConfigWithComments, whose output is what stripComments must clean on the next load.
 */
package com.vellato.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.vellato.VellaToMod;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Settings read from config/vellato.json. Gson builds the object through the no-arg constructor,
 * so keys missing from the file keep the defaults set below.
 */
public class VellaToConfig {
    /**
     * Relative path, so it is resolved against the process working directory.
     */
    private static final Path CONFIG_PATH = Path.of("config", "vellato.json");

    /** 登录超时时间（秒），超时后踢出服务器 */
    public int loginTimeoutSeconds = 60;
    /** 最大密码尝试次数，超过后锁定账号 */
    public int maxPasswordAttempts = 5;
    /** 账号锁定时长（分钟） */
    public int lockDurationMinutes = 15;
    /** BCrypt加密强度因子 (10-14) */
    public int bcryptCostFactor = 12;
    /** 是否启用同IP自动登录 */
    public boolean ipAutoLoginEnabled = false;
    /** 同IP自动登录有效期（小时） */
    public int ipAutoLoginDurationHours = 4;
    /** 飞行检测豁免期（秒），登录成功后等待多久才开始检测 */
    public int flightCheckGracePeriodSeconds = 5;
    /** 配置文件版本号，用于迁移旧版 */
    public int configVersion = 3;
    /** 数据存储类型：json、sqlite 或 mysql */
    public String storageType = "json";

    // ===== MySQL 配置 =====
    /** MySQL 主机地址 */
    public String mysqlHost = "localhost";
    /** MySQL 端口 */
    public int mysqlPort = 3306;
    /** MySQL 数据库名 */
    public String mysqlDatabase = "vellato";
    /** MySQL 用户名 */
    public String mysqlUsername = "root";
    /** MySQL 密码 */
    public String mysqlPassword = "";
    /** MySQL 连接池大小 */
    public int mysqlPoolSize = 5;

    /**
     * Starts as defaults so get works before any load. load replaces this reference instead of
     * mutating it, so a reference taken before a reload keeps the old values.
     */
    private static VellaToConfig instance = new VellaToConfig();

    public static VellaToConfig get() {
        return instance;
    }

    public static void load() {
        try {
            if (Files.exists(CONFIG_PATH)) {
                String json = Files.readString(CONFIG_PATH);
                String cleanJson = stripComments(json);
                // Gson fills fields through the no-arg constructor, so a file without
                // configVersion reads as 3 and skips every migration step.
                instance = new Gson().fromJson(cleanJson, VellaToConfig.class);
                // fromJson returns null when the cleaned text holds no JSON value, for example a
                // file made only of comment lines.
                if (instance == null) {
                    instance = new VellaToConfig();
                }
                // If anything is upgraded, this also rewrites the file through save.
                migrateConfig();
                VellaToMod.LOGGER.info("VellaTo 配置已加载");
            } else {
                instance = new VellaToConfig();
                save();
                VellaToMod.LOGGER.info("VellaTo 默认配置已生成");
            }
        } catch (Exception e) {
            VellaToMod.LOGGER.error("加载 VellaTo 配置失败，使用默认值", e);
            // Any failure, such as malformed JSON, falls back to defaults but leaves the file on
            // disk untouched, since save is not called here.
            instance = new VellaToConfig();
        }
    }

    public static void save() {
        try {
            // Creates config/ first so the first write on a fresh server can succeed; a write
            // error is only logged and the in-memory instance stays in force.
            Files.createDirectories(CONFIG_PATH.getParent());
            String json = buildConfigWithComments();
            Files.writeString(CONFIG_PATH, json);
        } catch (IOException e) {
            VellaToMod.LOGGER.error("保存 VellaTo 配置失败", e);
        }
    }

    /**
     * Same path as load, so a bad file during reload also resets every setting to defaults.
     */
    public static void reload() {
        load();
    }

    /**
     * 迁移旧版本配置文件
     */
    private static void migrateConfig() {
        // Steps run in ascending order and each bumps configVersion, so a version-1 file passes
        // through both blocks in one call. Missing keys already hold constructor defaults, so
        // these checks only catch keys present as null or, for numbers, 0; an explicit 0 for
        // flightCheckGracePeriodSeconds in a version-1 file becomes 5.
        boolean changed = false;

        // 版本升级 1 -> 2
        if (instance.configVersion < 2) {
            // 添加 storageType 字段（如果不存在）
            if (instance.storageType == null) {
                instance.storageType = "json";
            }
            // 添加 flightCheckGracePeriodSeconds 字段（如果不存在）
            if (instance.flightCheckGracePeriodSeconds == 0) {
                instance.flightCheckGracePeriodSeconds = 5;
            }
            instance.configVersion = 2;
            changed = true;
            VellaToMod.LOGGER.info("VellaTo 配置已从版本 {} 迁移到版本 2", instance.configVersion - 1);
        }

        // 版本升级 2 -> 3
        if (instance.configVersion < 3) {
            // 添加 MySQL 配置字段
            if (instance.mysqlHost == null) {
                instance.mysqlHost = "localhost";
            }
            if (instance.mysqlPort == 0) {
                instance.mysqlPort = 3306;
            }
            if (instance.mysqlDatabase == null) {
                instance.mysqlDatabase = "vellato";
            }
            if (instance.mysqlUsername == null) {
                instance.mysqlUsername = "root";
            }
            if (instance.mysqlPassword == null) {
                instance.mysqlPassword = "";
            }
            if (instance.mysqlPoolSize == 0) {
                instance.mysqlPoolSize = 5;
            }
            instance.configVersion = 3;
            changed = true;
        }

        if (changed) {
            save();
        }
    }

    /**
     * Drops only lines whose first non-blank characters are //, which matches the layout
     * buildConfigWithComments writes with each comment on its own line; every kept line gets a
     * newline appended.
     */
    private static String stripComments(String json) {
        StringBuilder sb = new StringBuilder();
        for (String line : json.split("\n")) {
            String trimmed = line.trim();
            if (!trimmed.startsWith("//")) {
                sb.append(line).append("\n");
            }
        }
        return sb.toString();
    }

    private static String buildConfigWithComments() {
        // String values are written as JSON string literals, so a quote or backslash is escaped.
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        return """
                {
                // ============================================
                // VellaTo 登录模组 配置文件
                // 配置版本: %d
                // 修改后使用 /vellato reload 重载，或重启服务器
                // ============================================

                // 配置文件版本（请勿手动修改）
                "configVersion": %d,

                // 存储类型：json、sqlite 或 mysql
                "storageType": %s,

                // 登录超时时间（秒），超时后玩家将被踢出服务器
                "loginTimeoutSeconds": %d,

                // 最大密码尝试次数，超过后账号将被锁定
                "maxPasswordAttempts": %d,

                // 账号锁定时长（分钟），锁定期间无法登录
                "lockDurationMinutes": %d,

                // bcrypt加密强度因子（10-14，越高越安全但越慢）
                "bcryptCostFactor": %d,

                // 是否启用同IP自动登录（默认关闭，相同IP在有效期内自动登录）
                "ipAutoLoginEnabled": %b,

                // 同IP自动登录有效期（小时），设为0可关闭自动登录
                "ipAutoLoginDurationHours": %d,

                // 登录成功后飞行检测豁免期（秒），防止空中登录被踢出，设为0禁用
                "flightCheckGracePeriodSeconds": %d,

                // ========== MySQL 配置（仅存储类型为 mysql 时生效） ==========

                // MySQL 主机地址
                "mysqlHost": %s,

                // MySQL 端口
                "mysqlPort": %d,

                // MySQL 数据库名
                "mysqlDatabase": %s,

                // MySQL 用户名
                "mysqlUsername": %s,

                // MySQL 密码
                "mysqlPassword": %s,

                // MySQL 连接池大小
                "mysqlPoolSize": %d
                }""".formatted(
                instance.configVersion,
                instance.configVersion,
                gson.toJson(instance.storageType),
                instance.loginTimeoutSeconds,
                instance.maxPasswordAttempts,
                instance.lockDurationMinutes,
                instance.bcryptCostFactor,
                instance.ipAutoLoginEnabled,
                instance.ipAutoLoginDurationHours,
                instance.flightCheckGracePeriodSeconds,
                gson.toJson(instance.mysqlHost),
                instance.mysqlPort,
                gson.toJson(instance.mysqlDatabase),
                gson.toJson(instance.mysqlUsername),
                gson.toJson(instance.mysqlPassword),
                instance.mysqlPoolSize
        );
    }
}
