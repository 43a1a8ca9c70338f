/*
 * Drives one singleplayer session through three stages. First the host player joins: the
 * registered callback must receive its UUID, and the player must be authenticated with no effects,
 * normal gravity, no screen and the client logged in. Then a second player joins before the world
 * is published: it gets the register screen, no gravity, gamma 0.5 and F3 text containing XYZ.
 * After publish, gamma drops to 0.0, F3 draws nothing, and a player without the mod is
 * disconnected.
 */
package com.vellato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vellato.api.AuthCallbackAdapter;
import com.vellato.api.VellaToAPI;
import com.vellato.auth.AuthSession;
import com.vellato.client.gui.RegisterScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

import standin.Host;

/** Job 13: singleplayer, where the first player is the host. */
class IntegratedTest {
    @Test
    void hostIsFreeAtOnceAndOthersAreGatedWithTheClientLockOnlyOnceOpenToLan() throws Exception {
        // Passing true makes the host integrated, and FAST_BCRYPT writes a config with bcrypt cost
        // 4 before the host starts.
        Host host = TestHost.start(true, TestHost.FAST_BCRYPT);
        Minecraft client = Minecraft.getInstance();
        List<UUID> authenticated = new ArrayList<>();
        VellaToAPI.registerAuthCallback(new AuthCallbackAdapter() {
            @Override
            public void onAuthenticated(UUID uuid) {
                authenticated.add(uuid);
            }
        });
        host.exec("join Owner");
        host.exec("tick");
        ServerPlayer owner = host.player("Owner");
        assertTrue(AuthSession.isAuthenticated(owner.getUUID()));
        assertEquals(List.of(owner.getUUID()), authenticated);
        assertTrue(owner.getActiveEffects().isEmpty() && !owner.isNoGravity());
        assertNull(client.screen);
        assertTrue(VellaToClient.isLoggedIn);
        // Lines printed before this index are ignored by printedSince, so the checks below and the
        // final disconnect check only see output from this point on.
        int mark = Host.OUTPUT.size();
        host.exec("attack Owner");
        host.exec("say Owner hello");
        assertTrue(TestHost.printedSince(mark, "[attack] Owner: allowed") && TestHost.printedSince(mark, "<Owner> hello"));

        host.exec("leave Owner");
        host.exec("join Guest");
        host.exec("tick");
        assertInstanceOf(RegisterScreen.class, client.screen);
        assertTrue(host.player("Guest").isNoGravity());
        assertEquals(0.5, client.options.gamma().get());
        host.exec("f3");
        assertTrue(Host.OUTPUT.get(Host.OUTPUT.size() - 1).contains("XYZ"));

        host.exec("publish");
        host.exec("tick");
        // The guest is still gated, yet after publish the test expects gamma to fall from 0.5 to
        // 0.0 and F3 to draw nothing instead of the position text.
        assertEquals(0.0, client.options.gamma().get());
        host.exec("f3");
        assertTrue(Host.OUTPUT.get(Host.OUTPUT.size() - 1).contains("(nothing drawn)"));
        // Here nomod joins a client that lacks the mod, and the expected line is a disconnect
        // whose text says the server requires the VellaTo mod.
        host.exec("join Other nomod");
        assertTrue(TestHost.printedSince(mark, "[disconnect] Other: 此服务器要求安装 VellaTo 模组"));
    }
}
