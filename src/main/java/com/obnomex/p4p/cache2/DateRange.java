/*
 * Holds an immutable start date, end date and span; the protected constructor limits creation to
 * this package.
 */
package com.obnomex.p4p.cache2;

import java.util.Date;

public final class DateRange {

    public final Date start;

    public final Date end;

    public final int span;

    protected DateRange(Date start, Date end, int span) {
        this.start = start;
        this.end = end;
        this.span = span;
    }

}
