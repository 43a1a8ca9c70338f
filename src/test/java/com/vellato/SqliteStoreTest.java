/*
 * Runs the shared StoreTestBase tests on SqliteDataStore. A second JDBC connection opens the same
 * file, config/vellato/data.db, to install and remove the refusal triggers.
 */
package com.vellato;

import com.vellato.data.SqliteDataStore;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.jupiter.api.BeforeAll;

class SqliteStoreTest extends StoreTestBase {
    @BeforeAll
    static void start() throws Exception {
        startWith("\"storageType\": \"sqlite\"");
    }

    @Override
    Class<?> storeClass() {
        return SqliteDataStore.class;
    }

    @Override
    Connection database() throws SQLException {
        return DriverManager.getConnection("jdbc:sqlite:config/vellato/data.db");
    }

    @Override
    String refuse(String event) {
        // RAISE(ABORT) in a BEFORE trigger aborts the statement, so every INSERT or UPDATE on
        // players fails.
        return "CREATE TRIGGER refuse_" + event + " BEFORE " + event + " ON players BEGIN SELECT RAISE(ABORT, 'refused'); END";
    }
}
