/*
 * Groups dated items under one year, one month of a year, or all of them, and sorts both items and
 * sections. Each section keeps its items in the order of its timeline's comparator by inserting in
 * place. compareWith orders sections newest first, and the unset value Integer.MAX_VALUE makes the
 * all-items section lead and a year section precede its own months. Timeline creates the sections
 * and calls addItem, and the labels depend on granularity.
 */
package com.obnomex.util.timeline;

import android.text.format.DateUtils;

import java.util.LinkedList;
import java.util.List;

public final class Section implements Comparable {

    final Timeline timeline;
    protected int year;
    protected int month;
    protected Granularity granularity;
    protected List items;

    public Section(Timeline timeline) {
        this.timeline = timeline;
        this.items = new LinkedList();
        // MAX_VALUE in unused fields is what drives the ordering in compareWith.
        this.year = Integer.MAX_VALUE;
        this.month = Integer.MAX_VALUE;
        this.granularity = Granularity.ALL;
    }

    public Section(Timeline timeline, int year) {
        this.timeline = timeline;
        this.items = new LinkedList();
        this.year = Integer.MAX_VALUE;
        this.month = Integer.MAX_VALUE;
        this.granularity = Granularity.YEAR;
        this.year = year;
    }

    public Section(Timeline timeline, int year, int month) {
        this.timeline = timeline;
        this.items = new LinkedList();
        this.year = Integer.MAX_VALUE;
        this.month = Integer.MAX_VALUE;
        this.granularity = Granularity.YEAR_MONTH;
        this.year = year;
        this.month = month;
    }

    public final int getYear() {
        return year;
    }

    /**
     * Example: sections 2021, 2021/3 and 2020 compare so that 2021, whose month is MAX_VALUE,
     * comes before 2021/3, which comes before 2020.
     */
    public final int compareWith(Section sect) {
        final int res;
        if (this.year > sect.year) {
            res = -1;
        }
        else if (this.year < sect.year) {
            res = 1;
        }
        else {
            // Same year
            if (this.month > sect.month) {
                res = -1;
            }
            else if (this.month < sect.month) {
                res = 1;
            }
            else {
                res = 0;
            }
        }
        return res;
    }

    public final String resolveLabel(String allEntries) {
        String name;
        switch (this.granularity) {
            case YEAR:
                name = Integer.toString(this.year);
                break;
            case YEAR_MONTH:
                // getMonthString takes Calendar month constants, so month must use that zero-based
                // numbering.
                name = DateUtils.getMonthString(this.month, DateUtils.LENGTH_LONG);
                break;
            default:
                name = allEntries;
                break;
        }
        return name;
    }

    protected final void addItem(DatedItem item) {
        boolean added = false;

        for (int i=0; i<items.size(); i++) {
            // Inserts before the first stored item that the comparator ranks after the new one;
            // ties stay behind existing items, so equal entries keep arrival order.
            if (timeline.comparator.compareEntries((DatedItem)items.get(i), item) > 0) {
                items.add(i, item);
                added = true;
                break;
            }
        }
        if (!added) {
            items.add(item);
        }
    }

    public final int getMonth() {
        return this.month;
    }

    /**
     * Returns the live list, not a copy.
     */
    public final List getItems() {
        return this.items;
    }

    @Override
    public final int compareTo(Object o) {
        return compareWith((Section)o);
    }

    public final Granularity getGranularity() {
        return this.granularity;
    }

    /**
     * Unlike resolveLabel, this gives the all-items section an empty string.
     */
    public final String getLabel() {
        String name = "";
        switch (this.granularity) {
            case YEAR:
                name = Integer.toString(this.year);
                break;
            case YEAR_MONTH:
                name = DateUtils.getMonthString(this.month, DateUtils.LENGTH_LONG)+"";
                break;

        }
        return name;

    }

    @Override
    public final boolean equals(Object o) {
        boolean result = false;
        if (o instanceof Section) {
            Section cand = (Section)o;
            // Granularity takes part, so sections of different kinds never match.
            if (this.granularity == cand.granularity && this.year==cand.year
                    && this.month==cand.month) {
                result = true;
            }
        }
        return result;
    }
}
