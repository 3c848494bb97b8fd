/*
 * Drives JdbcKeystore against a fresh in-memory H2 database in PostgreSQL mode, built before each
 * test from the SQL schema that sits beside JdbcKeystore as a resource. A keystore object acts on
 * one row, picked by a selector of id and name, and starts on the package-signing keystore. Save,
 * load, existence and delete all apply to the current selector, while listKeystores returns every
 * row. A save that passes an expected checksum succeeds only when that checksum matches the stored
 * one.
 */
package ch.dunes.crypto.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dunes.crypto.ChecksumMismatchException;
import ch.dunes.crypto.KeyStoreDatasource;
import ch.dunes.util.jdbc.DatasourceConnection;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class JdbcKeystoreTest {

    private JdbcKeystore keystore;

    @BeforeEach
    void createTable() throws Exception {
        JdbcDataSource dataSource = new JdbcDataSource();
        // System.nanoTime in the URL gives every test its own database, and DB_CLOSE_DELAY=-1
        // keeps that in-memory database alive until the JVM exits.
        dataSource.setURL("jdbc:h2:mem:" + System.nanoTime() + ";MODE=PostgreSQL;DB_CLOSE_DELAY=-1");
        DatasourceConnection connection = new DatasourceConnection(dataSource);
        try (InputStream schema = JdbcKeystore.class.getResourceAsStream("/sql/VMO_Keystore.sql");
                Statement statement = connection.getConnection().createStatement()) {
            // The whole script runs as a single statement string, and it is committed before the
            // keystore is built on the same connection.
            statement.execute(new String(schema.readAllBytes(), StandardCharsets.UTF_8));
        }
        connection.getConnection().commit();
        keystore = new JdbcKeystore(connection);
    }

    private static byte[] bytes(int seed) {
        // A fixed seed makes bytes(n) repeatable, so a later call with the same seed rebuilds the
        // exact content to compare with what was loaded.
        byte[] data = new byte[25000];
        new Random(seed).nextBytes(data);
        return data;
    }

    @Test
    void savesLoadsListsAndDeletesKeystores() throws Exception {
        assertFalse(keystore.keyStoreExists());
        // The first save passes null as the expected checksum; "c1" becomes the stored checksum
        // and is what getKeyStoreVersion reports.
        keystore.saveKeyStore(bytes(1), null, "c1");
        assertTrue(keystore.keyStoreExists());
        assertTrue(keystore.keystoreNameExists());
        assertEquals(JdbcKeystore.PACKAGE_SIGNING_KEYSTORE_NAME, keystore.getKeyStoreName());
        assertEquals("c1", keystore.getKeyStoreVersion());
        KeyStoreDatasource.Keystore loaded = keystore.loadKeyStore();
        assertArrayEquals(bytes(1), loaded.getContent());
        assertEquals("c1", loaded.getChecksum());

        // Switching to an id that has no row makes keyStoreExists false until the one-argument
        // saveKeyStore writes content for it.
        keystore.setSelector("other-id", "Other");
        assertFalse(keystore.keyStoreExists());
        keystore.saveKeyStore(bytes(2));
        assertArrayEquals(bytes(2), keystore.loadKeyStore().getContent());
        Map<String, String> listed = new TreeMap<>();
        for (KeyStoreDatasource.Metadata metadata : keystore.listKeystores()) {
            listed.put(metadata.getId(), metadata.getName());
        }
        assertEquals(Map.of(JdbcKeystore.PACKAGE_SIGNING_KEYSTORE_ID, JdbcKeystore.PACKAGE_SIGNING_KEYSTORE_NAME,
                "other-id", "Other"), listed);

        // Deleting removes only the selected row: loadKeyStore then returns null, and the
        // package-signing row is still there after switching back.
        keystore.deleteKeystore();
        assertFalse(keystore.keyStoreExists());
        assertNull(keystore.loadKeyStore());
        keystore.setSelector(JdbcKeystore.PACKAGE_SIGNING_KEYSTORE_ID, JdbcKeystore.PACKAGE_SIGNING_KEYSTORE_NAME);
        assertTrue(keystore.keyStoreExists());
    }

    @Test
    void checksumGuardsTheUpdate() throws Exception {
        keystore.saveKeyStore(bytes(1), null, "c1");
        // The update expects "c1" and stores "c2"; the next save still expects "c1", so it throws
        // ChecksumMismatchException and leaves bytes(2) and "c2" in place.
        keystore.saveKeyStore(bytes(2), "c1", "c2");
        assertThrows(ChecksumMismatchException.class, () -> keystore.saveKeyStore(bytes(3), "c1", "c3"));
        KeyStoreDatasource.Keystore loaded = keystore.loadKeyStore();
        assertArrayEquals(bytes(2), loaded.getContent());
        assertEquals("c2", loaded.getChecksum());
    }

    @Test
    void selectorNeedsIdAndName() {
        // The selector needs both an id and a non-null name; a lone id or a null name throws
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> keystore.setSelector("only-id"));
        assertThrows(IllegalArgumentException.class, () -> keystore.setSelector("id", null));
    }
}
