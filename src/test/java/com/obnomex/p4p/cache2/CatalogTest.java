/*
 * Parses a catalog JSON holding one top group, Fakt with id 5, which has products, three issue
 * records and a nested Sport group with id 6. The test checks lookup by id, parent links, product
 * titles built from the SevenTexts labels, release dates and that malformed entries are dropped. A
 * group with an id and properties but no name or documents instead makes Catalog.parse throw
 * JSONException.
 */
package com.obnomex.p4p.cache2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.obnomex.p4p.AppConfig;

import java.util.Calendar;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CatalogTest {

    /**
     * Template for one issue: the id, group id, zip name and release date, followed by optional
     * extra fields that must start with a comma, or by an empty string.
     */
    static final String ISSUE = "{\"id\":%d,\"groupId\":%d,\"filetype\":\"pdf\",\"media_size\":0,\"compression\":\"zip\","
            + "\"hasMedia\":false,\"pdf_size\":100,\"issue_zip\":\"%d.zip\",\"release_date_full\":\"%s\"%s}";

    /**
     * Issue 103 has only an id and product broken has only a productId, so both count as malformed
     * and are dropped.
     */
    static final String PLACES = "[{\"groupName\":\"Fakt\",\"groupId\":5,"
            + "\"groupProperties\":{\"printAboId\":\"FA\",\"probeaboDays\":14},"
            + "\"products\":[{\"productId\":\"fakt.month\",\"subscriptionPeriod\":30,\"available\":1},"
            + "{\"productId\":\"probeAbo.fakt\",\"subscriptionPeriod\":0,\"available\":1},{\"productId\":\"broken\"}],"
            + "\"documents\":[" + String.format(ISSUE, 101, 5, 101, "02/01/24", ",\"products\":[{\"productId\":\"fakt.single\",\"available\":1}]")
            + "," + String.format(ISSUE, 102, 5, 102, "03/01/24", "") + ",{\"id\":103}],"
            + "\"groups\":[{\"groupName\":\"Sport\",\"groupId\":6,\"documents\":[" + String.format(ISSUE, 201, 6, 201, "04/01/24", "") + "]}]}]";

    /**
     * Set before each parse so that titles come out as, for example, "1 month" for the 30-day
     * product and "trial 14 days" for the trial product, which takes 14 from probeaboDays.
     */
    static void setLabels() {
        AppConfig.settings = new SevenTexts("single", "%d month", "%d months", "%d year", "trial %d", "trial %d days", "%d days");
    }

    @Before
    public void setUp() {
        setLabels();
    }

    @Test
    public void parsesGroupsIssuesAndProducts() throws JSONException {
        Catalog catalog = Catalog.parse(PLACES, "pl");

        Group fakt = catalog.findGroup(5);
        Group sport = catalog.findGroup(6);
        // Only Fakt is at the top level; Sport sits under it and takes its parent's id, 5, as its
        // effective id.
        assertEquals(1, catalog.getGroups().size());
        assertSame(fakt, sport.getParent());
        assertEquals(5, sport.getEffectiveId());

        // the malformed product and issue are skipped, the rest kept
        assertEquals(2, fakt.getProducts().size());
        // Product lookup ignores case, so FAKT.MONTH finds fakt.month, and its 30-day period maps
        // to ABO_30.
        assertEquals(SubscriptionType.ABO_30, fakt.findProduct("FAKT.MONTH").getType());
        assertEquals("1 month", fakt.findProduct("fakt.month").getTitle());
        assertEquals("trial 14 days", fakt.findProduct("probeAbo.fakt").getTitle());

        assertEquals(2, fakt.getDocuments().size());
        assertNull(catalog.getDocument(103));
        // 102, released 03/01/24 and read as 3 January 2024, is newer than 101, released 2
        // January.
        assertEquals(102, fakt.getNewestDocument().getId());
        Issue first = catalog.getDocument(101);
        Calendar c = Calendar.getInstance();
        c.setTime(first.getReleaseDate());
        assertEquals(2024, c.get(Calendar.YEAR));
        assertEquals(Calendar.JANUARY, c.get(Calendar.MONTH));
        assertEquals(2, c.get(Calendar.DAY_OF_MONTH));
        // Issue 101's own product list supplies its main product, and hasProduct on the group also
        // finds that issue-level product, beyond the group's two.
        assertEquals("fakt.single", first.getMainProduct().getProductId());
        assertTrue(fakt.hasProduct("fakt.single"));
        // Issues of the nested group belong to Sport, not to its parent.
        assertSame(sport, catalog.getDocument(201).getPublication());
    }

    @Test(expected = JSONException.class)
    public void malformedGroupAbortsTheCatalog() throws JSONException {
        // The group has an id and properties but no name, documents or groups, and that alone
        // makes parse fail.
        Catalog.parse("[{\"groupId\":1,\"groupProperties\":{},\"products\":[]}]", "pl");
    }
}
