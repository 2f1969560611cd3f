/*
 * Holds a month and year pair ordered by year, then month, with equals and hashCode over the same
 * two fields so equal pairs match in hashed collections. Timeline keeps a newest-first list of
 * these.
 */
package com.obnomex.util.timeline;

public final class YearMonth implements Comparable {
    public int month;
    public int year;

    /**
     * Arguments are month first, then year.
     */
    public YearMonth(int month, int year) {
        this.month = month;
        this.year = year;
    }

    /**
     * Positive when this is later: (3, 2021) against (12, 2020) gives 1 from the year alone, and
     * the same year and month gives 0.
     */
    public final int compareYearMonth(YearMonth year) {
        final int res;
        if (this.year >= year.year) {
            if (this.year > year.year) {
                res = 1;
            }
            else {
                if (this.month >= year.month) {
                    if (this.month > year.month) {
                        res = 1;
                    }
                    else {
                        res = 0;
                    }
                }
                else {
                    res = -1;
                }
            }
        }
        else {
            res = -1;
        }
        return res;
    }

    @Override
    public final int compareTo(Object another) {
        return compareYearMonth((YearMonth)another);
    }

    @Override
    public final boolean equals(Object obj) {
        boolean cc = true;
        if (this == obj) {
            cc = true;
        }
        else if (obj == null) {
            cc = false;
        }
        else if (getClass() != obj.getClass()) {
            cc = false;
        }
        else {
            YearMonth test = (YearMonth)obj;
            if (this.month != test.month) {
                cc = false;
            }
            else if (this.year != test.year) {
                cc = false;
            }
        }
        return cc;
    }

    @Override
    public final int hashCode() {
        final int prime = 31;
        int retVal = 1;
        // Example: month 2 and year 10 give 31*(31+2)+10 = 1033.
        retVal = prime * retVal + this.month;
        retVal = prime * retVal + this.year;
        return retVal;
    }
}
