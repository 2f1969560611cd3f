package com.obnomex.p4p.cache;

/**
 * Async file operations handler.
 *
 */
public interface EntryCallback {

    /**
     * Called on entry load.
     * @return result
     */
    public boolean onEntryLoaded(final CacheEntry entry);
}
