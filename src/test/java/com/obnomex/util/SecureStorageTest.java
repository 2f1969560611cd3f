/*
 * Checks that SecureStorage values stored under int keys survive a write to file and a read back
 * with the same key, and that a different key fails to load. Each test uses a file in a JUnit
 * temporary folder.
 */
package com.obnomex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SecureStorageTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void valuesSurviveSaveAndLoad() throws Exception {
        String path = new File(tmp.getRoot(), "store").getPath();
        SecureStorage store = new SecureStorage(path, "key-1".getBytes("UTF-8"));
        // With auto-save off, nothing reaches the file until save(), so the second instance can
        // only see what save wrote.
        store.setAutoSave(false);
        // Non-ASCII text checks that the string encoding survives the round trip.
        store.putString(1, "Grüße");
        store.putBytes(2, new byte[] { 1, 2, 3 });
        store.putBoolean(3, true);
        assertTrue(store.save());

        SecureStorage again = new SecureStorage(path, "key-1".getBytes("UTF-8"));
        assertTrue(again.hasStoredData());
        assertTrue(again.load());
        assertEquals("Grüße", again.getString(1));
        assertArrayEquals(new byte[] { 1, 2, 3 }, again.getBytes(2));
        assertTrue(again.getBoolean(3, false));
        // Key 4 was never written.
        assertFalse(again.hasValue(4));
    }

    @Test
    public void wrongKeyIsRefused() throws Exception {
        String path = new File(tmp.getRoot(), "store").getPath();
        SecureStorage store = new SecureStorage(path, "right".getBytes("UTF-8"));
        store.putString(1, "secret");
        assertTrue(store.save());

        SecureStorage other = new SecureStorage(path, "wrong".getBytes("UTF-8"));
        // With the wrong key, load fails and no value is readable, so getString gives null.
        assertFalse(other.load());
        assertNull(other.getString(1));
    }
}
