/*
 * Checks that an EntitlementCache grants an issue only through a one-time purchase of that issue
 * or through a subscription whose period covers the issue's release date. It also checks that both
 * grants are written to the file at the given path under the given key and read back from it. Each
 * cache here is created and then ensureLoaded is called before any accepts or add call.
 */
package com.obnomex.p4p.cache2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EntitlementCacheTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void grantsByPurchaseAndSubscriptionPeriodOnly() throws Exception {
        CatalogTest.setLabels();
        Catalog catalog = Catalog.parse(CatalogTest.PLACES, "pl");
        Group fakt = catalog.findGroup(5);
        Issue jan2 = catalog.getDocument(101);
        Issue jan3 = catalog.getDocument(102);
        Issue jan4 = catalog.getDocument(201);
        String path = new File(tmp.getRoot(), "x.am").getPath();
        byte[] key = "key".getBytes();

        // A fresh file in the temporary folder means the cache starts with no grants, so the first
        // accepts check is false.
        EntitlementCache cache = new EntitlementCache(path, key);
        cache.ensureLoaded();
        assertFalse(cache.accepts(jan2));

        assertTrue(cache.addOneTimePurchase(jan2, jan2.getMainProduct(), "order-1"));
        assertTrue(cache.accepts(jan2));
        assertFalse(cache.accepts(jan3));

        // one day from Jan 3: Jan 3 is inside, the subgroup's Jan 4 issue is not
        Date start = jan3.getReleaseDate();
        assertTrue(cache.addSubscription(fakt, fakt.findProduct("fakt.month"), start,
                new Date(start.getTime() + 86400000L), "order-2"));
        assertTrue(cache.accepts(jan3));
        assertFalse(cache.accepts(jan4));

        // both grants survive a reload from the encrypted file
        EntitlementCache reloaded = new EntitlementCache(path, key);
        reloaded.ensureLoaded();
        assertTrue(reloaded.accepts(jan2));
        assertTrue(reloaded.accepts(jan3));
        assertFalse(reloaded.accepts(jan4));
    }
}
