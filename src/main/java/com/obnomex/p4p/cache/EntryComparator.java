package com.obnomex.p4p.cache;

import java.io.File;
import java.util.Comparator;

/**
 * Orders cache files oldest first by modification time, then by name.
 */
final class EntryComparator implements Comparator<File> {

    /**
     * the owning cache
     */
    final CacheManager cache;

    /**
     * Creates a new EntryComparator.
     */
    EntryComparator(final CacheManager a) {

        super();

        this.cache = a;
    }

    @Override
    public final int compare(final File lhs, final File rhs) {

        final long l = lhs.lastModified();
        final long r = rhs.lastModified();

        if (l != r) return l < r ? -1 : 1;

        return lhs.getName().compareTo(rhs.getName());
    }
}
