/*
 * Pins compareVersions's sign and part rules: -1 when the first version is newer and 1 when it is
 * older, compared part by part as numbers, with missing or non-numeric parts counting as zero.
 */
package com.obnomex.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VersionComparatorTest {
    @Test
    public void newerFirstVersionComparesAsMinusOne() {
        assertEquals(-1, VersionComparator.compareVersions("2.1", "2.0.9"));
        assertEquals(1, VersionComparator.compareVersions("1.9.9", "2"));
        // 10 > 3 as numbers, so "1.2.10" is newer, even though "10" sorts before "3" as text.
        assertEquals(1, VersionComparator.compareVersions("1.2.3", "1.2.10"));
    }

    @Test
    public void equalAndUnparsablePartsCountAsZero() {
        assertEquals(0, VersionComparator.compareVersions("1.0", "1.0.0"));
        // "x" counts as 0, so "1.x" compares like "1.0", which equals "1".
        assertEquals(0, VersionComparator.compareVersions("1.x", "1"));
    }
}
