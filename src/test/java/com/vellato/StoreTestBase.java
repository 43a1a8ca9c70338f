/*
 * Holds the tests shared by the SQL stores. Each subclass's @BeforeAll calls startWith, which
 * cleans the working directory, saves one JSON record for Old, writes a config that names the
 * store, and starts a non-integrated host, so the mod's start chooses the store with that record
 * already on disk. Subclasses supply the expected store class, a second connection, and trigger
 * SQL that makes the database refuse writes. One test checks that refused writes are never
 * reported as success. The other follows accounts through migration, registration, locking, reset,
 * a re-initialization and deletion.
 */
package com.vellato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vellato.auth.AuthManager;
import com.vellato.auth.AuthSession;
import com.vellato.config.VellaToConfig;
import com.vellato.data.JsonDataStore;
import com.vellato.data.PlayerData;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import net.minecraft.world.entity.player.Player;

import org.junit.jupiter.api.Test;
import org.mindrot.jbcrypt.BCrypt;

import standin.Host;

/** Job 3: a store picked by storageType at the mod's start, with JSON records to migrate. */
abstract class StoreTestBase {
    static Host host;

    /** Starts the mod on the store, with one JSON record already in vellato_data/. */
    static void startWith(String storageSettings) throws Exception {
        TestHost.clean();
        JsonDataStore json = new JsonDataStore();
        json.initialize();
        // The record's password is oldpw5x, hashed at cost 4 to match the config. The migration
        // test later verifies that password through AuthManager.
        json.savePlayer(new PlayerData(TestHost.uuid("Old"), "Old", BCrypt.hashpw("oldpw5x", BCrypt.gensalt(4)), 1L,
                false, 0, 0, null, 0, false, "", 0));
        TestHost.writeConfig("{\"configVersion\": 3, \"bcryptCostFactor\": 4, " + storageSettings + "}");
        host = new Host(false);
    }

    /**
     * The store class AuthManager must end up with after the configured storageType has been
     * applied.
     */
    abstract Class<?> storeClass();

    /** A second connection to the store's database. */
    abstract Connection database() throws SQLException;

    /** A trigger named refuse_EVENT that makes the database refuse every such write to players. */
    abstract String refuse(String event);

    @Test
    void aWriteTheDatabaseRefusesIsNotReportedAsDone() throws Exception {
        try (Connection database = database(); Statement sql = database.createStatement()) {
            // The triggers go in before anyone joins, so both Wes's registration write and the
            // set-password write for Old are refused.
            for (String event : List.of("INSERT", "UPDATE")) sql.execute(refuse(event));
            try {
                int mark = Host.OUTPUT.size();
                TestHost.joinRegistered(host, "Wes");
                host.exec("vellato setpassword Old newpw9z");
                assertFalse(AuthSession.isAuthenticated(Player.offlineUuid("Wes")));
                // Wes must stay unauthenticated, and neither the registration success text nor the
                // forced-change text may appear.
                assertFalse(TestHost.printedSince(mark, "注册成功") || TestHost.printedSince(mark, "已强制修改"));
            } finally {
                // Dropping the triggers and removing the local player gives later tests in the
                // class a writable table and an empty game.
                for (String event : List.of("INSERT", "UPDATE")) sql.execute("DROP TRIGGER refuse_" + event);
                TestHost.leaveLocal(host);
            }
        }
    }

    @Test
    void migratesJsonRecordsAndKeepsAnAccountsLife() {
        assertInstanceOf(storeClass(), AuthManager.getDataStore());
        assertTrue(AuthManager.verifyPassword(TestHost.uuid("Old"), "oldpw5x"));

        TestHost.joinRegistered(host, "Vic");
        assertTrue(AuthManager.isPlayerRegistered(TestHost.uuid("Vic")));
        assertEquals("127.0.0.1", AuthManager.getPlayerData(TestHost.uuid("Vic")).orElseThrow().getLastLoginIp());
        AuthManager.setEmail(TestHost.uuid("Vic"), "vic@example.com");
        assertEquals("vic@example.com", AuthManager.getEmail(TestHost.uuid("Vic")).orElseThrow());
        host.exec("leave Vic");
        // With every other setting at its default, five wrong logins must lock Vic.
        for (int i = 0; i < 5; i++) AuthManager.login(TestHost.uuid("Vic"), "wrong1x");
        assertTrue(AuthManager.isLocked(TestHost.uuid("Vic")));
        assertTrue(AuthManager.getDataStore().listPlayers().stream().anyMatch(p -> "Old".equals(p.get("username"))));
        host.exec("vellato reset Old");
        assertTrue(AuthManager.isPasswordPending(TestHost.uuid("Old")));
        // A restart: the store before initialize is JSON again, and its files are still there.
        String storageType = VellaToConfig.get().storageType;
        VellaToConfig.get().storageType = "json";
        AuthManager.initialize();
        // storageType is restored before the second initialize. Old must still be pending
        // afterwards, so starting again with Old's earlier JSON record still on disk must not undo
        // the reset.
        VellaToConfig.get().storageType = storageType;
        AuthManager.initialize();
        assertInstanceOf(storeClass(), AuthManager.getDataStore());
        assertTrue(AuthManager.isPasswordPending(TestHost.uuid("Old")));
        host.exec("vellato delete Vic");
        assertFalse(AuthManager.isPlayerRegistered(TestHost.uuid("Vic")));
    }
}
