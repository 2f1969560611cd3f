/*
 * Carries one start-up load outcome: a status code set by AppInitTask, the parsed main config,
 * places, products, media and icons lists, and session details captured at creation. Its age and
 * fresh flag let runInit decide whether to reuse it instead of loading again.
 */
package com.obnomex.p4p;

import com.obnomex.p4p.cache2.Catalog;
import com.obnomex.p4p.cache2.EntitlementList;
import com.obnomex.p4p.cache2.ItemSorter;
import com.obnomex.p4p.cache2.Issue;
import com.obnomex.p4p.cache2.PdfLinkList;
import com.obnomex.p4p.cache2.ProductCatalog;

import java.util.Locale;
import java.util.Vector;

public final class InitResult {

    private com.obnomex.p4p.cache2.AppConfig mainJson;
    private Catalog placesJson;
    private ProductCatalog prices;

    /**
     * Set by AppInitTask: 1 for a network load, 2 for a cached load, 100 for a forced update, 3
     * for a different app, -1 and -1000 for failures.
     */
    private int status = 0;

    private Vector<Issue> items;
    private Issue currentItem;

    private ItemSorter extraInfo = null;
    private PdfLinkList mapData = null;
    private String locale, sessionKey;
    private EntitlementList iconsData = null;
    /**
     * Starts true; markStale clears it when a new session is initialised, which stops runInit from
     * reusing this result.
     */
    private boolean fresh = true;

    private boolean skipped = false;
    private long startTime;

    /**
     * Filled by finishInit in debug builds from App.checkUpdate.
     */
    SsoLoginInfo info;

    /**
     * Reads AppSession for the country code, so the session singleton must exist when a result is
     * built. The start time taken here is the base for getElapsedMillis.
     */
    public InitResult(int status) {
        this.status = status;
        startTime = System.currentTimeMillis();
        locale = Locale.getDefault().toString();
        sessionKey = AppSession.getInstance().getCountryCode();
    }


    public final int getStatus() {
        return status;
    }

    public final void setStatus(final int status) {
        this.status = status;
    }

    public final void setCurrentItem(final Issue currentItem) {
        this.currentItem = currentItem;
    }

    public final void setPlacesJson(final Catalog placesJson) {
        this.placesJson = placesJson;
    }

    public final void setMainJson(final com.obnomex.p4p.cache2.AppConfig mainJson) {
        this.mainJson = mainJson;
    }

    public final void setPrices(final ProductCatalog prices) {
        this.prices = prices;
    }

    public final void setItems(final Vector<Issue> items) {
        this.items = items;
    }

    public final void setExtraInfo(final ItemSorter v) {
        extraInfo = v;
    }

    public final void setMapData(final PdfLinkList mapData) {
        this.mapData = mapData;
    }

    public final void setIconsData(final EntitlementList iconsData) {
        this.iconsData = iconsData;
    }

    public final boolean isSkipped() {
        return skipped;
    }

    public final com.obnomex.p4p.cache2.AppConfig getMainJson() {
        return mainJson;
    }

    public final Catalog getPlacesJson() {
        return placesJson;
    }

    public final Vector<Issue> getItems() {
        return items;
    }

    public final Issue getCurrentItem() {
        return currentItem;
    }

    public final ProductCatalog getPrices() {
        return prices;
    }

    public final boolean isFresh() {
        return fresh;
    }

    public final void markStale() {
        this.fresh = false;
    }

    /**
     * Age since construction; runInit compares it with refreshIntervalMs.
     */
    public final long getElapsedMillis() {
        return System.currentTimeMillis() - startTime;
    }

    public final String getLocale() {
        return locale;
    }
}
