/*
 * Tests the config GUI that an op opens with /vellato config, and the server's handling of
 * ConfigSavePayload. The helpers type into widgets by index through host commands and press
 * Buttons by index through onPress, so they depend on the screen's widget order. The first test
 * edits, checks, rebuilds and saves through the screen. The second sends payloads directly to
 * check the server's refusals.
 */
package com.vellato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vellato.client.gui.ConfigScreen;
import com.vellato.config.VellaToConfig;
import com.vellato.network.VellaToPackets;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Host;

/** Jobs 25 and 4: the config screen, the server's checks on a save, and the summary it exports. */
class ConfigScreenTest {
    static final Minecraft client = Minecraft.getInstance();
    static Host host;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(false, TestHost.FAST_BCRYPT);
    }

    @AfterEach
    void leave() {
        TestHost.leaveLocal(host);
    }

    /**
     * Joins, registers and ops the player, because the config command and saving need op rights.
     */
    static ServerPlayer registeredOp(String name) {
        ServerPlayer player = TestHost.joinRegistered(host, name);
        host.exec("op " + name);
        return player;
    }

    static List<AbstractWidget> widgets() {
        return client.screen.getWidgets();
    }

    static void type(int index, String value) {
        host.exec("type " + index + " " + value);
    }

    /**
     * Calls onPress directly, so a button is reached by its index and not by its label.
     */
    static void press(int index) {
        ((Button) widgets().get(index)).onPress();
    }

    /**
     * Every value is fixed except the bcrypt cost; the 45 in the first field differs from the
     * current 60, so an accepted save would show up in loginTimeoutSeconds.
     */
    static VellaToPackets.ConfigSavePayload save(int bcryptCost) {
        return new VellaToPackets.ConfigSavePayload(45, 5, 15, bcryptCost, false, 4, "json", 5,
                "localhost", 3306, "vellato", "root", "", 5);
    }

    @Test
    void configScreenChecksEditsAndSavesTheSettings() throws Exception {
        ServerPlayer uma = registeredOp("Uma");
        host.exec("say Uma /vellato config");
        assertInstanceOf(ConfigScreen.class, client.screen);
        // Boxes 0, 1 and 3 hold the login timeout, the maximum password attempts and the bcrypt
        // cost, as the later saves show.
        assertEquals(List.of("60", "5", "15", "4"), widgets().subList(0, 4).stream().map(w -> ((EditBox) w).getValue()).toList());
        int saveButton = 8;
        press(saveButton);
        // A cost of 4 is outside the range the screen allows, so the save is refused with the
        // 10-14 hint.
        assertTrue(TestHost.shows("10-14"));
        type(3, "12");
        type(0, "5");
        press(saveButton);
        type(0, "90");
        type(1, "x");
        // Timeout 5 and then attempts "x" each block the save, so the stored config keeps 60 and
        // 4.
        press(saveButton);
        assertEquals(60, VellaToConfig.get().loginTimeoutSeconds);
        assertEquals(4, VellaToConfig.get().bcryptCostFactor);

        // Edits survive the rebuilds that a storage switch and a scroll make.
        type(1, "7");
        // Two presses of widget 6 switch storage so the MySQL fields appear: 16 widgets, with the
        // host box at index 8.
        press(6);
        press(6);
        assertEquals(16, widgets().size());
        assertEquals("localhost", ((EditBox) widgets().get(8)).getValue());
        type(8, "db-primary.internal.example-hosting.net");
        int top = widgets().get(0).getY();
        host.exec("scroll -3");
        // Scrolling by -3 moves every widget up 36 pixels, 12 per step, and the typed host must
        // survive the rebuild.
        assertEquals(top - 36, widgets().get(0).getY());
        assertEquals("db-primary.internal.example-hosting.net", ((EditBox) widgets().get(8)).getValue());
        press(6);
        // A third press goes back to the 10-widget layout.
        assertEquals(10, widgets().size());

        // Widget 4 turns IP auto-login on, as the assertion after the save shows.
        press(4);
        // The summary file is deleted before saving, so its later presence proves the save wrote
        // it again.
        Files.deleteIfExists(Path.of("data", "vellato_players.txt"));
        press(saveButton);
        assertEquals(90, VellaToConfig.get().loginTimeoutSeconds);
        assertEquals(12, VellaToConfig.get().bcryptCostFactor);
        assertEquals(7, VellaToConfig.get().maxPasswordAttempts);
        assertEquals("db-primary.internal.example-hosting.net", VellaToConfig.get().mysqlHost);
        assertTrue(VellaToConfig.get().ipAutoLoginEnabled);
        assertTrue(Files.readString(Path.of("config", "vellato.json")).contains("\"loginTimeoutSeconds\": 90,"));
        // The player gets the saved-and-reloaded message, and the screen stays open showing the
        // new values.
        assertTrue(uma.getMessages().get(uma.getMessages().size() - 1).getString().contains("配置已保存并自动重载"));
        assertInstanceOf(ConfigScreen.class, client.screen);
        assertEquals("90", ((EditBox) widgets().get(0)).getValue());
        Path summary = Path.of("data", "vellato_players.txt");
        // Polls up to 50 times, 100 ms apart (5 seconds), because the file may appear only some
        // time after the save.
        for (int i = 0; i < 50 && !Files.exists(summary); i++) Thread.sleep(100);
        assertTrue(Files.readString(summary).contains("玩家名称: Uma"));
    }

    @Test
    void serverRefusesABadBcryptCostAndAPlayerWithoutPermission() throws Exception {
        registeredOp("Vera");
        int cost = VellaToConfig.get().bcryptCostFactor;
        String file = Files.readString(Path.of("config", "vellato.json"));
        // Cost 15 is out of range, so the whole payload is refused: neither the file nor the
        // 60-second timeout changes.
        ClientPlayNetworking.send(save(15));
        assertEquals(cost, VellaToConfig.get().bcryptCostFactor);
        assertEquals(file, Files.readString(Path.of("config", "vellato.json")));
        assertEquals(60, VellaToConfig.get().loginTimeoutSeconds);
        host.exec("leave Vera");

        TestHost.joinRegistered(host, "Walt");
        // Cost 11 is in range, but Walt has no op, so the save is still refused.
        ClientPlayNetworking.send(save(11));
        assertEquals(cost, VellaToConfig.get().bcryptCostFactor);
        assertEquals(60, VellaToConfig.get().loginTimeoutSeconds);
    }
}
