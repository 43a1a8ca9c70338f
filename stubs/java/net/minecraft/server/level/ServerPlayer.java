// Stand-in for Minecraft's ServerPlayer: the server's player with its level, game mode, effects,
// death, op status and the messages it was sent. It falls to the ground when gravity applies.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

import standin.Host;

public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl connection;
    private final ServerLevel level;
    private GameType gameMode = GameType.SURVIVAL;
    private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();
    private boolean dead;
    private boolean op;
    private final List<Component> messages = new ArrayList<>();

    public ServerPlayer(ServerLevel level, String name) {
        super(name);
        this.level = level;
    }

    public Level level() {
        return level;
    }

    public GameType gameMode() {
        return gameMode;
    }

    public boolean setGameMode(GameType gameMode) {
        if (this.gameMode == gameMode) return false;
        this.gameMode = gameMode;
        return true;
    }

    /**
     * Always replaces any effect of the same kind and returns true. Minecraft keeps the stronger
     * or longer effect and can refuse one.
     */
    public boolean addEffect(MobEffectInstance effect) {
        effects.put(effect.effect(), effect);
        return true;
    }

    public boolean removeEffect(MobEffect effect) {
        return effects.remove(effect) != null;
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        return effects.values();
    }

    public boolean isDeadOrDying() {
        return dead;
    }

    public void die() {
        dead = true;
        Host.print(getName().getString() + " died");
    }

    /**
     * Keeps this same object and moves it to 0, 64, 0. Minecraft's respawn builds a new
     * ServerPlayer at the spawn point.
     */
    public void respawn() {
        dead = false;
        setPos(0, ServerLevel.GROUND_Y, 0);
        Host.print(getName().getString() + " respawned");
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /** An op holds the gamemaster level; nobody else holds a permission. */
    public PermissionSet permissions() {
        return permission -> op;
    }

    public void sendSystemMessage(Component message) {
        messages.add(message);
        Host.print("[to " + getName().getString() + "] " + Host.describe(message));
    }

    public List<Component> getMessages() {
        return messages;
    }

    public void tick() {
        if (!isNoGravity() && !dead && getY() > ServerLevel.GROUND_Y) {
            double y = Math.max(ServerLevel.GROUND_Y, getY() - 1);
            fallDistance += getY() - y;
            setPos(getX(), y, getZ());
        }
    }
}
