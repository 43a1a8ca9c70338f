/*
 * Checks how VellaToConfig.load handles hand-written contents of config/vellato.json: comment
 * lines, missing keys, migration from an older version, and text that cannot be parsed. Each test
 * starts from TestHost.clean, writes the file, loads it and reads the result back through
 * VellaToConfig.get.
 */
package com.vellato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vellato.config.VellaToConfig;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 2: how VellaToConfig.load reads config/vellato.json. */
class ConfigTest {
    static final Path FILE = Path.of("config", "vellato.json");

    @BeforeEach
    void clean() throws Exception {
        TestHost.clean();
    }

    @Test
    void commentLinesAreSkippedAndMissingKeysKeepTheirDefaults() throws Exception {
        // The maxPasswordAttempts line is commented out, so it must be skipped and the value stays
        // at its default of 5.
        TestHost.writeConfig("{\n  // 说明\n  \"configVersion\": 3,\n  // \"maxPasswordAttempts\": 9,\n  \"loginTimeoutSeconds\": 30\n}");
        VellaToConfig.load();
        assertEquals(30, VellaToConfig.get().loginTimeoutSeconds);
        assertEquals(5, VellaToConfig.get().maxPasswordAttempts);
        assertEquals("json", VellaToConfig.get().storageType);
    }

    @Test
    void anOlderVersionIsMigratedAndRewritten() throws Exception {
        // Version 1 with zeros for the grace period and the MySQL port: migration replaces them
        // with 5 and 3306 but keeps the nonzero lock duration of 20.
        TestHost.writeConfig("{\"configVersion\": 1, \"flightCheckGracePeriodSeconds\": 0, \"mysqlPort\": 0, \"lockDurationMinutes\": 20}");
        VellaToConfig.load();
        VellaToConfig config = VellaToConfig.get();
        assertEquals(3, config.configVersion);
        assertEquals(5, config.flightCheckGracePeriodSeconds);
        assertEquals(3306, config.mysqlPort);
        assertEquals(20, config.lockDurationMinutes);
        String written = Files.readString(FILE);
        assertTrue(written.contains("\"configVersion\": 3,") && written.contains("\"lockDurationMinutes\": 20,"));
        // The rewritten file is at version 3 and has comment lines added.
        assertTrue(written.contains("// 配置文件版本"));
    }

    @Test
    void anUnreadableFileFallsBackToDefaultsAndIsLeftAsItIs() throws Exception {
        TestHost.writeConfig("{ \"loginTimeoutSeconds\": 30, oops");
        VellaToConfig.load();
        assertEquals(60, VellaToConfig.get().loginTimeoutSeconds);
        // A parse failure keeps the defaults and leaves the broken file exactly as it was written.
        assertEquals("{ \"loginTimeoutSeconds\": 30, oops", Files.readString(FILE));
    }
}
