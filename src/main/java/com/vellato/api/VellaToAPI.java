/*
 * Static facade that answers queries by player UUID, using AuthSession for session state and
 * AuthManager for registration. It also keeps a list of AuthCallback listeners. fireAuthenticated
 * and fireDisconnected call every listener in that list in registration order. A listener that
 * throws an Exception is logged with its class name and skipped, and the remaining listeners still
 * run.
 */
package com.vellato.api;

import com.vellato.VellaToMod;
import com.vellato.auth.AuthManager;
import com.vellato.auth.AuthSession;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class VellaToAPI {

    /**
     * Copy-on-write list, so the fire loops iterate a snapshot and listeners may register or
     * unregister during dispatch without ConcurrentModificationException.
     */
    private static final List<AuthCallback> CALLBACKS = new CopyOnWriteArrayList<>();

    public static boolean isPlayerAuthenticated(UUID uuid) {
        Objects.requireNonNull(uuid, "UUID cannot be null");
        return AuthSession.isAuthenticated(uuid);
    }

    public static boolean isPlayerRegistered(UUID uuid) {
        Objects.requireNonNull(uuid, "UUID cannot be null");
        // The registration store is keyed by the UUID's string form.
        return AuthManager.isPlayerRegistered(uuid.toString());
    }

    public static Set<UUID> getAuthenticatedPlayers() {
        // Callers cannot modify the returned set through this wrapper.
        return Collections.unmodifiableSet(AuthSession.getAuthenticatedUUIDs());
    }

    public static void registerAuthCallback(AuthCallback callback) {
        Objects.requireNonNull(callback, "Callback cannot be null");
        // No duplicate check: a callback added twice is invoked twice for each event.
        CALLBACKS.add(callback);
    }

    public static void unregisterAuthCallback(AuthCallback callback) {
        Objects.requireNonNull(callback, "Callback cannot be null");
        // Removes a single occurrence matched by equals, and does nothing if the callback is
        // absent.
        CALLBACKS.remove(callback);
    }

    @Deprecated
    public static void fireAuthenticated(UUID uuid) {
        for (AuthCallback callback : CALLBACKS) {
            try {
                callback.onAuthenticated(uuid);
            } catch (Exception e) {
                VellaToMod.LOGGER.warn("VellaTo: Auth callback [{}] onAuthenticated failed",
                        callback.getClass().getName(), e);
            }
        }
    }

    @Deprecated
    public static void fireDisconnected(UUID uuid) {
        for (AuthCallback callback : CALLBACKS) {
            try {
                callback.onDisconnected(uuid);
            } catch (Exception e) {
                VellaToMod.LOGGER.warn("VellaTo: Auth callback [{}] onDisconnected failed",
                        callback.getClass().getName(), e);
            }
        }
    }
}
