/*
 * Listener contract that receives a player's UUID when that player authenticates and when they
 * disconnect.
 */
package com.vellato.api;

import java.util.UUID;

public interface AuthCallback {
    void onAuthenticated(UUID uuid);
    void onDisconnected(UUID uuid);
}
