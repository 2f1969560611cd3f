/*
 * Scope of a timeline section: one year, one month, or everything.
 */
package com.obnomex.util.timeline;

public enum Granularity {
    YEAR,
    YEAR_MONTH,
    ALL
}
