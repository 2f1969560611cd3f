/*
 * Contract for cache items that serialize themselves onto a DataOutput stream.
 */
package com.obnomex.p4p.cache2;

import java.io.DataOutput;
import java.io.IOException;

public interface CacheEntry
{
    void writeTo(final DataOutput out) throws IOException;
}
