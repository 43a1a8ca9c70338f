package com.vellato;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import standin.Host;

/**
 * Starts the stand-in host, as the start command does, in the tests' working directory.
 */
public final class TestHost {
    public static final String FAST_BCRYPT = "{\"configVersion\": 3, \"bcryptCostFactor\": 4}";

    /** Removes what an earlier run left in the working directory. */
    public static void clean() throws IOException {
        for (String dir : List.of("config", "vellato_data", "data", "logs", "export")) {
            Path path = Path.of(dir);
            if (!Files.exists(path)) continue;
            try (Stream<Path> files = Files.walk(path)) {
                for (Path file : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(file);
            }
        }
    }

    public static void writeConfig(String json) throws IOException {
        Files.createDirectories(Path.of("config"));
        Files.writeString(Path.of("config", "vellato.json"), json);
    }

    /** A clean start with the given config file (null: none, so the defaults are written). */
    public static Host start(boolean integrated, String config) throws Exception {
        clean();
        if (config != null) writeConfig(config);
        return new Host(integrated);
    }

    /** The account key of a player, the UUID an offline-mode server derives from the name. */
    public static String uuid(String name) {
        return Player.offlineUuid(name).toString();
    }

    /** The local client joins as the player and registers with /vellato register pass7x. */
    public static ServerPlayer joinRegistered(Host host, String name) {
        host.exec("join " + name);
        host.exec("say " + name + " /vellato register pass7x");
        return host.player(name);
    }

    /** The texts the open screen draws. */
    public static List<String> screenTexts() {
        Screen screen = Minecraft.getInstance().screen;
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        screen.extractBackground(graphics, 0, 0, 0);
        screen.extractRenderState(graphics, 0, 0, 0);
        return graphics.getTexts();
    }

    /** Whether a text the open screen draws contains the text. */
    public static boolean shows(String text) {
        return screenTexts().stream().anyMatch(drawn -> drawn.contains(text));
    }

    /** Whether a line printed since the mark contains the text. */
    public static boolean printedSince(int mark, String text) {
        return Host.OUTPUT.subList(mark, Host.OUTPUT.size()).stream().anyMatch(line -> line.contains(text));
    }

    /** Leaves with the local client's player, if one is in the game. */
    public static void leaveLocal(Host host) {
        Minecraft client = Minecraft.getInstance();
        if (client.player != null) host.exec("leave " + client.player.getName().getString());
    }
}
