/*
 * Orders timeline entries by timestamp, then by rank when timestamps match. Timeline builds one,
 * and each Section uses it to place new items, so these flags decide the order of every section's
 * item list. With the flags as fixed, newer times come first and, for equal times, lower ranks
 * come first; equal time and rank gives 0.
 */
package com.obnomex.util.timeline;

import java.util.Comparator;

public final class EntryComparator implements Comparator {
    /**
     * Fixed to false, so only the second branch of compareEntries runs.
     */
    private boolean descending;
    private boolean rankAscending;

    // The arguments are ignored; the order flags are fixed.
    public EntryComparator(boolean desc, boolean rankAsc) {
        this.descending = false;
        this.rankAscending = true;
    }

    public final int compareEntries(DatedItem lhs, DatedItem rhs) {
        final int result;

        // This branch puts older times first, the reverse of the other branch.
        if (this.descending) {
            if (lhs.getTime() < rhs.getTime()) {
                result = -1;
            }
            else if (lhs.getTime() > rhs.getTime()) {
                result = 1;
            }
            else {
                // same dates
                if (this.rankAscending) {
                    if (lhs.getRank() < rhs.getRank()) {
                        result = -1;
                    }
                    else if (lhs.getRank() > rhs.getRank()) {
                        result = 1;
                    }
                    else {
                        result = 0;
                    }
                }
                else {
                    if (lhs.getRank() > rhs.getRank()) {
                        result = -1;
                    }
                    else if (lhs.getRank() < rhs.getRank()) {
                        result = 1;
                    }
                    else {
                        result = 0;
                    }
                }
            }


        }
        else {
            // Example: times 500 and 300 give -1, putting the 500 entry ahead; two entries at 500
            // with ranks 2 and 1 give 1.
            if (lhs.getTime() > rhs.getTime()) {
                result = -1;
            }
            else if (lhs.getTime() < rhs.getTime()) {
                result = 1;
            }
            else {
                // same dates
                if (rankAscending) {
                    if (lhs.getRank() < rhs.getRank()) {
                        result = -1;
                    }
                    else if (lhs.getRank() > rhs.getRank()) {
                        result = 1;
                    }
                    else {
                        result = 0;
                    }
                }
                else {
                    if (lhs.getRank() > rhs.getRank()) {
                        result = -1;
                    }
                    else if (lhs.getRank() < rhs.getRank()) {
                        result = 1;
                    }
                    else {
                        result = 0;
                    }
                }
            }

        }

        return result;

    }

    @Override
    public final int compare(Object o, Object t1) {
        // Casts both arguments, so an object that does not implement DatedItem throws
        // ClassCastException.
        return compareEntries((DatedItem)o, (DatedItem)t1);
    }
}
