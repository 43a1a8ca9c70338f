/*
 * Appends one timestamped line per administrative action to a log file under the logs directory,
 * creating both as needed. The three-argument overload passes an empty extra, which drops the
 * trailing result field. Write failures go to the mod logger and are not rethrown, so callers
 * never see an IOException.
 */
package com.vellato.util;

import com.vellato.VellaToMod;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class AdminLogger {

    private static final Path LOG_PATH = Path.of("logs", "vellato-admin.log");
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public static void log(String operatorUuid, String action, String targetUuid) {
        log(operatorUuid, action, targetUuid, "");
    }

    public static void log(String operatorUuid, String action, String targetUuid, String extra) {
        try {
            Files.createDirectories(LOG_PATH.getParent());
            String timestamp = LocalDateTime.now().format(FORMATTER);
            // extra must not be null, since isEmpty is called on it; an empty string selects the
            // shorter format with no result field.
            String line = extra.isEmpty()
                    ? String.format("[%s] 操作者: %s | 操作: %s | 目标: %s", timestamp, operatorUuid, action, targetUuid)
                    : String.format("[%s] 操作者: %s | 操作: %s | 目标: %s | 结果: %s", timestamp, operatorUuid, action, targetUuid, extra);
            // CREATE plus APPEND adds to an existing file or starts a new one, and the line
            // separator keeps each entry on its own line.
            Files.writeString(LOG_PATH, line + System.lineSeparator(),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            VellaToMod.LOGGER.error("写入管理员日志失败", e);
        }
    }
}
