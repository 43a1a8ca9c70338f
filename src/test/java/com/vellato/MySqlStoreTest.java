/*
 * Runs the shared StoreTestBase tests on MySQLDataStore against the vellato_test database on
 * localhost, using the fixed user vellato. Setup first drops any players table so that no rows
 * from an earlier run remain, then starts the mod through startWith. The one extra test checks
 * that a failing connection leaves AuthManager on the JSON store.
 */
package com.vellato;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.vellato.auth.AuthManager;
import com.vellato.config.VellaToConfig;
import com.vellato.data.JsonDataStore;
import com.vellato.data.MySQLDataStore;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs against the MariaDB that .ci/mariadb.sh starts on this machine, whose user must connect
 * over TLS; outside CI it is skipped when none answers.
 */
class MySqlStoreTest extends StoreTestBase {
    static final String URL = "jdbc:mysql://localhost:3306/vellato_test";

    @BeforeAll
    static void start() throws Exception {
        try (Connection connection = DriverManager.getConnection(URL, "vellato", "vellato")) {
            connection.createStatement().execute("DROP TABLE IF EXISTS players");
        } catch (SQLException e) {
            // Outside CI, assumeTrue fails and the whole class is skipped when no database
            // answers. Under CI the assumption holds and the SQLException is rethrown, so the run
            // fails.
            assumeTrue(System.getenv("CI") != null, "no MariaDB: " + e.getMessage());
            throw e;
        }
        startWith("\"storageType\": \"mysql\", \"mysqlDatabase\": \"vellato_test\", \"mysqlUsername\": \"vellato\", "
                + "\"mysqlPassword\": \"vellato\"");
    }

    @Override
    Class<?> storeClass() {
        return MySQLDataStore.class;
    }

    @Override
    Connection database() throws SQLException {
        return DriverManager.getConnection(URL, "vellato", "vellato");
    }

    @Override
    String refuse(String event) {
        // SIGNAL SQLSTATE '45000' raises a user-defined error for each row, so every INSERT or
        // UPDATE on players is refused.
        return "CREATE TRIGGER refuse_" + event + " BEFORE " + event + " ON players FOR EACH ROW SIGNAL SQLSTATE '45000'";
    }

    @Test
    void aFailedConnectionFallsBackToJson() {
        // The shared config is edited in place. The finally block restores the password and
        // initializes again, so later tests in the class find the MySQL store back.
        VellaToConfig.get().mysqlPassword = "wrong";
        try {
            AuthManager.initialize();
            assertInstanceOf(JsonDataStore.class, AuthManager.getDataStore());
        } finally {
            VellaToConfig.get().mysqlPassword = "vellato";
            AuthManager.initialize();
        }
    }
}
