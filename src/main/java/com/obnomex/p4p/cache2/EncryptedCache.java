/*
 * Encrypted key-value cache whose slots are numbered by int, built on SecureStorage and reached
 * through one static instance that open replaces. Typed entries held in a sparse array reach
 * storage only through save, where three known types go to fixed slots as JSON and the rest
 * serialize themselves through CacheEntry.writeTo. load decrypts the storage and parses four
 * timestamps from slots 6, 7, 8 and 9, each falling back to the epoch when it is absent or
 * unparseable. reset clears the entries, those timestamps and their slots before resetting the
 * underlying storage.
 */
package com.obnomex.p4p.cache2;

import android.util.Log;
import android.util.SparseArray;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppSession;
import com.obnomex.util.SecureStorage;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EncryptedCache
        extends SecureStorage {
    /**
     * One shared instance, so its stack trace is captured once, when the class initializes.
     */
    public static final Throwable OLD_VERSION_ERROR;
    public static final String TAG;

    static {
        TAG = EncryptedCache.class.getSimpleName();
        OLD_VERSION_ERROR = new IllegalArgumentException("cached data in older version");
    }

    /**
     * Null until the first call to open; every later call replaces it.
     */
    private static EncryptedCache instance;
    /**
     * Used by load to parse and by reset, so the timestamps in slots 6 to 9 must be stored in
     * exactly this form to be read back.
     */
    SimpleDateFormat dateFormat;
    private String namespace;
    private Date storedDate6;
    private Date storedDate8;
    private Date storedDate7;
    private Date storedDate9;
    /**
     * Pending entries keyed by slot number; nothing in here reaches storage until save runs.
     */
    private SparseArray<CacheEntry> entries;
    private boolean loaded;
    private byte[] key;
    private String cacheName;

    static {
        EncryptedCache.instance = null;
    }

    /**
     * The storage name is the AppSession.md5 hash of "namespace.name", so namespace "a" and name
     * "b" give md5("a.b"); a null namespace turns into the text "null" through String.valueOf.
     */
    private EncryptedCache(final String namespace, final String name, final byte[] key) {
        super(App.getInstance()
                        .getApplicationContext(),
                AppSession.md5(new StringBuilder(String.valueOf(namespace)).append(".")
                        .append(name)
                        .toString()
                ), key
        );
        entries = new SparseArray<CacheEntry>();
        loaded = false;
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        this.namespace = namespace;
        this.key = key;
        cacheName = name;
    }

    /**
     * The new instance holds no data until load is called on it.
     */
    public static void open(final String namespace, final String name, final byte[] secret) {
        instance = new EncryptedCache(namespace, name, secret);
    }

    @Override
    public final void reset() {
        entries.clear();
        // parsing null always fails, so each date falls back to the epoch and its slot is removed
        try {
            storedDate6 = dateFormat.parse(null);
            putString(6, null);
        }
        catch (Exception e) {
            storedDate6 = new Date(0L);
            remove(6);
            e.printStackTrace();
        }
        try {
            storedDate8 = dateFormat.parse(null);
            putString(8, null);
        }
        catch (Exception e2) {
            storedDate8 = new Date(0L);
            remove(8);
            e2.printStackTrace();
        }
        try {
            storedDate7 = dateFormat.parse(null);
            putString(7, null);
        }
        catch (Exception e3) {
            storedDate7 = new Date(0L);
            remove(7);
            e3.printStackTrace();
        }
        try {
            storedDate9 = dateFormat.parse(null);
            putString(9, null);
        }
        catch (Exception e4) {
            storedDate9 = new Date(0L);
            remove(9);
            e4.printStackTrace();
        }
        super.reset();
    }

    @Override
    public final synchronized boolean load() {
        // The timing covers both the decryption and the four date parses for the log line below.
        final long start = System.currentTimeMillis();
        // The dates are parsed even when super.load fails; a missing or malformed slot yields the
        // epoch, and loaded becomes true either way while the super result is returned.
        final boolean result = super.load();
        try {
            storedDate6 = dateFormat.parse(getString(6));
        }
        catch (Throwable e) {
            storedDate6 = new Date(0L);
        }
        try {
            storedDate8 = dateFormat.parse(getString(8));
        }
        catch (Throwable e) {
            storedDate8 = new Date(0L);
        }
        try {
            storedDate7 = dateFormat.parse(getString(7));
        }
        catch (Throwable e) {
            storedDate7 = new Date(0L);
        }
        try {
            storedDate9 = dateFormat.parse(getString(9));
        }
        catch (Throwable e) {
            storedDate9 = new Date(0L);
        }
        Log.i(EncryptedCache.TAG, "LoadTime(decrypt): " + (System.currentTimeMillis() - start));
        loaded = true;
        return result;
    }

    @Override
    public final synchronized boolean save() {
        try {
            final long started = System.currentTimeMillis();
            // Known entry types go to fixed slots whatever key they sit under in the array:
            // PdfLinkList to 3, ProductCatalog to 5 and AppConfig to 1, all as JSON text.
            for (int i = 0; i < entries.size(); ++i) {
                final CacheEntry entry = entries.valueAt(i);
                if (entry instanceof PdfLinkList) {
                    putString(3, ((PdfLinkList) entry).getJson());
                } else if (entry instanceof ProductCatalog) {
                    putString(5, ((ProductCatalog) entry).getJson());
                } else if (entry instanceof AppConfig) {
                    putString(1, ((AppConfig) entry).getRawJson());
                } else {
                    // Any other entry is written in its own binary format under the key it was
                    // stored with.
                    final int key = entries.keyAt(i);
                    final ByteArrayOutputStream listStream = new ByteArrayOutputStream();
                    final DataOutputStream listOut = new DataOutputStream(listStream);
                    entry.writeTo(listOut);
                    putBytes(key, listStream.toByteArray());
                }
            }
            // All entries are staged into slots first, so one super.save call persists them
            // together.
            final boolean result = super.save();
            Log.i(EncryptedCache.TAG, "Save OK, Time (serialize&save): " + (System.currentTimeMillis() - started));
            return result;
        }
        catch (Throwable t) {
            Log.e(EncryptedCache.TAG, "Save Failed", t);
            return false;
        }
    }
}
