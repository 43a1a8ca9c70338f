/*
 * Implements both AuthCallback methods as empty bodies, so a subclass may override only one of
 * them.
 */
package com.vellato.api;

import java.util.UUID;

public class AuthCallbackAdapter implements AuthCallback {
    @Override
    public void onAuthenticated(UUID uuid) {
    }

    @Override
    public void onDisconnected(UUID uuid) {
    }
}
