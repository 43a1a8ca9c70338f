package com.vellato;

import com.vellato.data.SqliteDataStore;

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
}
