/*
 * Tracks each player's login state on the server in two concurrent maps keyed by UUID. The session
 * map holds a record made at join with position, game mode and an authenticated flag. The
 * auth-time map is filled only when authentication succeeds. createSession must come before
 * markAuthenticated, and periodic calls to checkTimeouts and checkGracePeriod expire stale
 * entries.
 */
package com.vellato.auth;

import com.vellato.api.VellaToAPI;
import com.vellato.config.VellaToConfig;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

public class AuthSession {

    /**
     * An entry lives from createSession until removeSession or checkTimeouts drops it.
     */
    private static final Map<UUID, SessionData> SESSIONS = new ConcurrentHashMap<>();
    /**
     * Epoch-millis authentication times, read only by the grace-period checks and pruned by
     * checkGracePeriod.
     */
    private static final Map<UUID, Long> AUTH_TIMES = new ConcurrentHashMap<>();

    /**
     * Starts unauthenticated with the join position and game mode; a repeat call for the same UUID
     * replaces the record and resets the join time.
     */
    public static void createSession(ServerPlayer player) {
        GameType originalGameMode = player.gameMode();
        SessionData data = new SessionData(
                player.getUUID(),
                System.currentTimeMillis(),
                player.getX(),
                player.getY(),
                player.getZ(),
                false,
                originalGameMode
        );
        SESSIONS.put(player.getUUID(), data);
    }

    /**
     * Without a session this records no time and fires no event.
     */
    public static void markAuthenticated(UUID uuid) {
        SessionData data = SESSIONS.get(uuid);
        if (data == null) {
            return;
        }
        data.authenticated = true;
        AUTH_TIMES.put(uuid, System.currentTimeMillis());
        VellaToAPI.fireAuthenticated(uuid);
    }

    public static boolean isAuthenticated(UUID uuid) {
        SessionData data = SESSIONS.get(uuid);
        return data != null && data.authenticated;
    }

    public static void removeSession(UUID uuid) {
        SESSIONS.remove(uuid);
        AUTH_TIMES.remove(uuid);
        VellaToAPI.fireDisconnected(uuid);
    }

    public static boolean hasSession(UUID uuid) {
        return SESSIONS.containsKey(uuid);
    }

    public static Set<UUID> getAuthenticatedUUIDs() {
        Set<UUID> result = new HashSet<>();
        for (Map.Entry<UUID, SessionData> entry : SESSIONS.entrySet()) {
            if (entry.getValue().authenticated) {
                result.add(entry.getKey());
            }
        }
        return result;
    }

    /**
     * These getters return 0, or null for the game mode, when no session exists, which is
     * indistinguishable from a real 0.
     */
    public static long getJoinTime(UUID uuid) {
        SessionData data = SESSIONS.get(uuid);
        return data != null ? data.joinTime : 0;
    }

    public static double getJoinX(UUID uuid) {
        SessionData data = SESSIONS.get(uuid);
        return data != null ? data.joinX : 0;
    }

    public static double getJoinY(UUID uuid) {
        SessionData data = SESSIONS.get(uuid);
        return data != null ? data.joinY : 0;
    }

    public static double getJoinZ(UUID uuid) {
        SessionData data = SESSIONS.get(uuid);
        return data != null ? data.joinZ : 0;
    }

    public static GameType getOriginalGameMode(UUID uuid) {
        SessionData data = SESSIONS.get(uuid);
        return data != null ? data.originalGameMode : null;
    }

    /**
     * Strict comparison: with a 5000 ms threshold, 4999 ms ago counts as recent but 5000 ms does
     * not.
     */
    public static boolean isRecentlyAuthenticated(UUID uuid, long thresholdMs) {
        Long authTime = AUTH_TIMES.get(uuid);
        if (authTime == null) {
            return false;
        }
        return (System.currentTimeMillis() - authTime) < thresholdMs;
    }

    /**
     * Seconds become ms, so 10 gives 10000 and a player authenticated 4 s ago qualifies; 0 or less
     * turns the check off.
     */
    public static boolean isInGracePeriod(UUID uuid) {
        int gracePeriodMs = VellaToConfig.get().flightCheckGracePeriodSeconds * 1000;
        if (gracePeriodMs <= 0) {
            return false;
        }
        return isAuthenticated(uuid) && isRecentlyAuthenticated(uuid, gracePeriodMs);
    }

    /**
     * Drops only unauthenticated sessions past the limit; with 60 s configured, one joined 61000
     * ms ago is kicked. The entry is removed even if the player is offline, and no disconnect
     * event fires. ConcurrentHashMap allows removal while iterating.
     */
    public static void checkTimeouts(MinecraftServer server) {
        long now = System.currentTimeMillis();
        int timeoutMs = VellaToConfig.get().loginTimeoutSeconds * 1000;

        for (Map.Entry<UUID, SessionData> entry : SESSIONS.entrySet()) {
            if (!entry.getValue().authenticated && (now - entry.getValue().joinTime) > timeoutMs) {
                ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
                if (player != null) {
                    player.connection.disconnect(Component.literal("登录超时，请重新加入服务器"));
                }
                SESSIONS.remove(entry.getKey());
                AUTH_TIMES.remove(entry.getKey());
            }
        }
    }

    /**
     * isInGracePeriod also needs a live authenticated session and a positive period, so an entry
     * goes once the window passes, the session is gone or the period is 0 or less.
     */
    public static void checkGracePeriod(MinecraftServer server) {
        // Cleanup expired grace period entries
        AUTH_TIMES.entrySet().removeIf(entry -> !isInGracePeriod(entry.getKey()));
    }

    private static class SessionData {
        final UUID uuid;
        final long joinTime;
        final double joinX;
        final double joinY;
        final double joinZ;
        /**
         * Volatile so markAuthenticated's write is seen by other threads reading the flag.
         */
        volatile boolean authenticated;
        final GameType originalGameMode;

        SessionData(UUID uuid, long joinTime, double joinX, double joinY, double joinZ,
                     boolean authenticated, GameType originalGameMode) {
            this.uuid = uuid;
            this.joinTime = joinTime;
            this.joinX = joinX;
            this.joinY = joinY;
            this.joinZ = joinZ;
            this.authenticated = authenticated;
            this.originalGameMode = originalGameMode;
        }
    }
}
