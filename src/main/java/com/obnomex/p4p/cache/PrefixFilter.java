/*
 * Accepts a file name when it starts with any of the given prefixes; getGroup passes the prefixes
 * from buildPrefixes to pick out all files of one group.
 */
package com.obnomex.p4p.cache;

import java.io.File;
import java.io.FilenameFilter;

final class PrefixFilter implements FilenameFilter {

    /**
     * the context
     */
    final CacheManager cache;

    /**
     * the prefixes
     */
    private final String[] prefixes;

    /**
     * Creates a new PrefixFilter.
     */
    PrefixFilter(final CacheManager a, final String[] aPrefixes) {

        super();

        this.cache    = a;
        this.prefixes = aPrefixes;
    }

    @Override
    public final boolean accept(final File dir, final String filename) {

        boolean result = false;

        // An empty prefix array accepts nothing; the first match ends the loop.
        for (int i=0; i<this.prefixes.length; i++) {

            if (filename.startsWith(this.prefixes[i])) {

                result = true;
                break;
            }
        }
        return result;
    }
}
