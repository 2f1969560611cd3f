package com.obnomex.p4p.cache;

import java.io.File;

/**
 * A plain ('.') bookmark file of the cache.
 */
public final class FileEntry extends CacheEntry {

    /**
     * Creates a FileEntry from the file name; throws for a name that is not a cache file name.
     */
    public FileEntry(final File aFile, final CacheManager aOwner) {

        super(aFile, aOwner);
    }
}
