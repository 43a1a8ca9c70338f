// Stand-in host: starts the mod as a Fabric loader would (fabric.mod.json entrypoints), runs a
// server (dedicated, or integrated with --integrated) and the one local client, and takes console
// lines from standard input. It prints every message, disconnect and screen.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

public class Host {
    /** Every line printed, in order. */
    public static final List<String> OUTPUT = new ArrayList<>();

    private final MinecraftServer server;
    private final Minecraft client = Minecraft.getInstance();
    private int connections;
    private boolean stopped;

    public Host(boolean integrated) throws ReflectiveOperationException {
        server = new MinecraftServer(!integrated);
        if (integrated) client.setSingleplayerServer(server);
        List<JsonObject> mods = MixinAgent.modJsons();
        for (JsonObject mod : mods) {
            // Each entry must name a class, which is built with its no-argument constructor.
            // Fabric's default adapter also accepts Class::field and Class::method references.
            for (String entrypoint : entrypoints(mod, "main")) {
                ((ModInitializer) Class.forName(entrypoint).getDeclaredConstructor().newInstance()).onInitialize();
            }
        }
        // Client entrypoints run here even when the server is dedicated, and "server" entrypoints
        // are never read. Fabric runs client entrypoints only in a physical client and server
        // entrypoints only on a dedicated server.
        for (JsonObject mod : mods) {
            for (String entrypoint : entrypoints(mod, "client")) {
                ((ClientModInitializer) Class.forName(entrypoint).getDeclaredConstructor().newInstance()).onInitializeClient();
            }
        }
        server.start();
        print("Server started (" + (integrated ? "integrated" : "dedicated") + ")");
    }

    private static List<String> entrypoints(JsonObject mod, String kind) {
        List<String> names = new ArrayList<>();
        if (mod.has("entrypoints") && mod.getAsJsonObject("entrypoints").has(kind)) {
            // Each entry must be a plain string: an entry given as an object, which Fabric accepts
            // with a value and an adapter, makes getAsString throw.
            for (JsonElement entry : mod.getAsJsonObject("entrypoints").getAsJsonArray(kind)) names.add(entry.getAsString());
        }
        return names;
    }

    public static void main(String[] args) throws Exception {
        Host host = new Host(Arrays.asList(args).contains("--integrated"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!host.stopped && (line = in.readLine()) != null) {
            host.exec(line);
        }
        if (!host.stopped) host.exec("stop");
    }

    public static synchronized void print(String line) {
        line = line.replaceAll("§.", "");
        OUTPUT.add(line);
        System.out.println(line);
    }

    /** A text as printed: its string, then the hover text and click command of each part. */
    public static String describe(Component component) {
        StringBuilder sb = new StringBuilder(component.getString());
        List<Component> parts = new ArrayList<>(List.of(component));
        for (int i = 0; i < parts.size(); i++) {
            Component part = parts.get(i);
            parts.addAll(part.getSiblings());
            if (part.getStyle().hoverEvent() instanceof HoverEvent.ShowText hover) {
                sb.append(" [hover: ").append(hover.value().getString().replace("\n", " / ")).append("]");
            }
            ClickEvent click = part.getStyle().clickEvent();
            if (click != null) {
                sb.append(click instanceof ClickEvent.RunCommand ? " [click runs: " : " [click suggests: ")
                        .append(click.command()).append("]");
            }
        }
        return sb.toString();
    }

    public MinecraftServer server() {
        return server;
    }

    public ServerPlayer player(String name) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        if (player == null) throw new IllegalArgumentException("no player " + name + " online");
        return player;
    }

    /** Runs one console line. */
    public void exec(String line) {
        String[] w = line.trim().split(" +");
        String[] rest = line.trim().split(" +", 3);
        if (w[0].isEmpty() || w[0].startsWith("#")) return;
        try {
            switch (w[0]) {
                case "join" -> join(w);
                case "leave" -> player(w[1]).connection.disconnect(Component.literal("Disconnected"));
                case "op" -> player(w[1]).setOp(true);
                case "die" -> player(w[1]).die();
                case "say" -> say(player(w[1]), rest[2]);
                case "tick" -> tick(w.length > 1 ? Integer.parseInt(w[1]) : 1, 0);
                case "wait" -> tick((int) (Double.parseDouble(w[1]) * 20), 50);
                case "publish" -> {
                    server.publishServer();
                    print("World opened to LAN");
                }
                case "attack", "mine", "use", "useitem" -> act(w[0], player(w[1]));
                case "move" -> move(player(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]));
                case "status" -> status(player(w[1]));
                case "screen" -> showScreen();
                case "type" -> type(Integer.parseInt(w[1]), rest.length > 2 ? rest[2] : "");
                case "click" -> click(line.trim().substring(5).trim());
                case "key" -> screen().keyPressed(new KeyEvent(w[1].equals("enter") ? 257 : 256));
                case "scroll" -> screen().mouseScrolled(0, 0, 0, Double.parseDouble(w[1]));
                case "f3" -> {
                    GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
                    client.gui.extractDebugOverlay(graphics);
                    print("[f3] " + (graphics.getTexts().isEmpty() ? "(nothing drawn)" : String.join(" | ", graphics.getTexts())));
                }
                case "stop" -> {
                    server.stopServer();
                    stopped = true;
                    print("Server stopped");
                }
                default -> server.runCommand(new CommandSourceStack(server, null), line.trim());
            }
        } catch (RuntimeException | IOException | InterruptedException e) {
            print("[host] cannot do '" + line.trim() + "': " + e);
        }
    }

    private void join(String[] w) throws IOException {
        boolean modded = true;
        String ip = "127.0.0.1";
        double x = 0, y = 100, z = 0;
        for (int i = 2; i < w.length; i++) {
            switch (w[i]) {
                case "nomod" -> modded = false;
                case "from" -> ip = w[++i];
                case "at" -> {
                    x = Double.parseDouble(w[++i]);
                    y = Double.parseDouble(w[++i]);
                    z = Double.parseDouble(w[++i]);
                }
                default -> throw new IllegalArgumentException("unknown join option " + w[i]);
            }
        }
        if (server.getPlayerList().getPlayerByName(w[1]) != null) throw new IllegalArgumentException(w[1] + " is online");
        if (modded && client.player != null) {
            throw new IllegalArgumentException("the local client is in the game as " + client.player.getName().getString());
        }
        server.placeNewPlayer(w[1], modded ? client : null,
                new InetSocketAddress(InetAddress.getByName(ip), 50000 + connections++), x, y, z);
    }

    private void say(ServerPlayer player, String text) {
        if (text.startsWith("/")) {
            server.runCommand(new CommandSourceStack(server, player), text);
        } else if (ServerMessageEvents.ALLOW_CHAT_MESSAGE.invoker().allowChatMessage(new PlayerChatMessage(text), player,
                new ChatType.Bound(player.getName()))) {
            Component message = Component.literal("<" + player.getName().getString() + "> " + text);
            for (ServerPlayer other : server.getPlayerList().getPlayers()) other.sendSystemMessage(message);
            server.sendSystemMessage(message);
        } else {
            print("[chat] message from " + player.getName().getString() + " dropped");
        }
    }

    /** Ticks the server, then the client; with a delay, in real time. */
    public void tick(int ticks, long millisEach) throws InterruptedException {
        // The server and the client tick in turn on one thread. In Minecraft the integrated server
        // runs on its own thread beside the client.
        for (int i = 0; i < ticks; i++) {
            server.tickServer();
            client.tick();
            if (millisEach > 0) Thread.sleep(millisEach);
        }
    }

    private void act(String action, ServerPlayer player) {
        BlockPos below = new BlockPos((int) Math.floor(player.getX()), (int) ServerLevel.GROUND_Y - 1, (int) Math.floor(player.getZ()));
        InteractionResult result = switch (action) {
            // The attack callback gets a null entity and a hit result with no entity. Fabric
            // passes the entity that was attacked.
            case "attack" -> AttackEntityCallback.EVENT.invoker().interact(player, player.level(), InteractionHand.MAIN_HAND,
                    null, new EntityHitResult(null));
            case "mine" -> AttackBlockCallback.EVENT.invoker().interact(player, player.level(), InteractionHand.MAIN_HAND,
                    below, Direction.UP);
            case "use" -> UseBlockCallback.EVENT.invoker().interact(player, player.level(), InteractionHand.MAIN_HAND,
                    new BlockHitResult(below));
            default -> UseItemCallback.EVENT.invoker().interact(player, player.level(), InteractionHand.MAIN_HAND);
        };
        print("[" + action + "] " + player.getName().getString() + ": " + (result == InteractionResult.FAIL ? "refused" : "allowed"));
    }

    private void move(ServerPlayer player, double x, double y, double z) {
        if (client.player != null && client.player.getUUID().equals(player.getUUID())) {
            client.player.setPos(x, y, z);
        }
        player.connection.handleMovePlayer(new ServerboundMovePlayerPacket(x, y, z, y <= ServerLevel.GROUND_Y));
        print("[move] " + player.getName().getString() + " sent " + x + " " + y + " " + z);
    }

    private void status(ServerPlayer player) {
        List<String> effects = new ArrayList<>();
        for (MobEffectInstance effect : player.getActiveEffects()) effects.add(effect.effect().name() + " " + effect.amplifier());
        print("[status] " + player.getName().getString() + " at " + player.position() + ", effects " + effects
                + ", invulnerable " + player.isInvulnerable() + ", no gravity " + player.isNoGravity()
                + ", game mode " + player.gameMode() + ", dead " + player.isDeadOrDying() + ", op " + player.isOp());
        if (client.player != null && client.player.getUUID().equals(player.getUUID())) {
            print("[status] client: gamma " + client.options.gamma().get() + ", at " + client.player.position()
                    + ", screen " + (client.screen == null ? "none" : client.screen.getTitle().getString()));
        }
    }

    private Screen screen() {
        if (client.screen == null) throw new IllegalStateException("no screen is open");
        return client.screen;
    }

    private void showScreen() {
        Screen screen = screen();
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        screen.extractBackground(graphics, 0, 0, 0);
        screen.extractRenderState(graphics, 0, 0, 0);
        print("[screen] " + screen.getTitle().getString());
        for (String text : graphics.getTexts()) print("  " + text);
        List<AbstractWidget> widgets = screen.getWidgets();
        for (int i = 0; i < widgets.size(); i++) {
            AbstractWidget widget = widgets.get(i);
            String label = widget instanceof EditBox box
                    ? "EditBox hint '" + (box.getHint() == null ? "" : box.getHint().getString()) + "' value '" + box.getValue() + "'"
                    : "Button '" + widget.getMessage().getString() + "'";
            print("  " + i + ": " + label + (widget.visible ? "" : " (hidden)"));
        }
    }

    private void type(int index, String text) {
        AbstractWidget widget = screen().getWidgets().get(index);
        if (!(widget instanceof EditBox box) || !widget.visible) throw new IllegalArgumentException("widget " + index + " is no visible text field");
        box.setValue(text);
    }

    private void click(String label) {
        for (AbstractWidget widget : List.copyOf(screen().getWidgets())) {
            if (widget instanceof Button button && widget.visible
                    && button.getMessage().getString().replaceAll("§.", "").equals(label)) {
                button.onPress();
                return;
            }
        }
        throw new IllegalArgumentException("no button '" + label + "'");
    }
}
