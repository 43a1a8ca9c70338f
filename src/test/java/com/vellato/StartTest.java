/*
 * Starts one non-integrated host with no config file, so the mod writes its own defaults. The
 * first test checks the files that first start creates and the help command. The second edits the
 * file by hand and applies it through vellato reload. Both tests share the host and its config, so
 * after reload maxPasswordAttempts stays at 7.
 */
package com.vellato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vellato.config.VellaToConfig;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

/** Jobs 1, 2 and 24: the first start through fabric.mod.json, and `vellato reload`. */
class StartTest {
    static Host host;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(false, null);
    }

    @Test
    void firstStartWritesTheCommentedConfigTheDataFolderAndTheSummary() throws Exception {
        String config = Files.readString(Path.of("config", "vellato.json"));
        // The written file keeps its comments, such as the one on the login timeout in seconds,
        // next to the default value 60.
        assertTrue(config.contains("// 登录超时时间（秒）"));
        assertTrue(config.contains("\"loginTimeoutSeconds\": 60,"));
        assertTrue(Files.isDirectory(Path.of("vellato_data")));
        // The player list file may appear only after start returns, so the test polls up to 50
        // times at 100 ms, about five seconds.
        for (int i = 0; i < 50 && !Files.exists(Path.of("data", "vellato_players.txt")); i++) Thread.sleep(100);
        assertTrue(Files.exists(Path.of("data", "vellato_players.txt")));
        int mark = Host.OUTPUT.size();
        host.exec("vellato help");
        assertTrue(TestHost.printedSince(mark, "VellaTo 帮助"));
    }

    @Test
    void reloadAppliesAHandEditedFile() throws Exception {
        Path file = Path.of("config", "vellato.json");
        // The replace only takes effect if the written file holds exactly "maxPasswordAttempts": 5
        // in that spacing.
        Files.writeString(file, Files.readString(file).replace("\"maxPasswordAttempts\": 5", "\"maxPasswordAttempts\": 7"));
        int mark = Host.OUTPUT.size();
        host.exec("vellato reload");
        assertEquals(7, VellaToConfig.get().maxPasswordAttempts);
        assertTrue(TestHost.printedSince(mark, "配置文件已重新加载"));
    }
}
