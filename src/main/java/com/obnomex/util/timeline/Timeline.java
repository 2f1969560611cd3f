/*
 * Sorts a list of dated items into sections: one all-items section kept first, one section per
 * year and one per year-month, each inserted in newest-first order. The list constructor adds
 * every item at all three levels and also records the distinct years and year-months in
 * newest-first lists. All sections share this timeline's comparator to order their items.
 * getSection looks up an existing month section without creating one.
 */
package com.obnomex.util.timeline;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public final class Timeline <T extends DatedItem> {
    private List sections;
    /**
     * Package-private so Section.addItem can reach it.
     */
    EntryComparator comparator;

    private List<Integer> years;
    private List<YearMonth> months;

    public Timeline() {
        this.sections = new LinkedList();
        this.comparator = new EntryComparator(false, true);
        this.years = new ArrayList<Integer>();
        this.months = new ArrayList<YearMonth>();

        // The all-items section goes in first and stays at index 0, since no year below
        // Integer.MAX_VALUE compares ahead of it.
        sections.add(new Section(this));
    }

    public Timeline(List<T> list) {
        this();
        for (int x=0; x<list.size(); x++) {

            // All Section
            DatedItem item = list.get(x);
            ((Section)sections.get(0)).addItem(item);

            // Now find the appropriate section item
            // Find or create a year section
            Section sectY = null;
            int year = item.getYear();

            for (int s=0; s<sections.size(); s++) {
                Section sect = (Section)sections.get(s);
                if (sect.getGranularity() == Granularity.YEAR) {
                    if (sect.getYear() == year) {
                        sectY = sect;
                        break;
                    }
                }
            }
            if (sectY == null) {
                sectY = new Section(this, year);
                boolean insertedY = false;
                for (int s=0; s<sections.size();s++) {
                    // Inserts before the first older section: with [all, 2022, 2022/5, 2020], a
                    // new 2021 goes in before 2020, giving [all, 2022, 2022/5, 2021, 2020].
                    if (((Section)sections.get(s)).compareWith(sectY) > 0) {
                        sections.add(s, sectY);
                        insertedY = true;
                        break;
                    }
                }
                if (!insertedY) {
                    sections.add(sectY);
                }

            }
            sectY.addItem(item);


            // Created after its year section, so it lands behind that section and behind any later
            // months of the same year.
            findOrCreateSection(item.getYear(), item.getMonth(), true).addItem(item);

            int yy = item.getYear();
            boolean fndYear = false;
            for (int i=0; i<years.size(); i++) {
                // Keeps years descending without duplicates: a new year goes before the first
                // smaller one, and an equal one stops the loop.
                if (years.get(i).intValue() < yy) {
                    years.add(i, yy);
                    fndYear = true;
                    break;
                }
                else if (years.get(i).intValue() == yy) {
                    fndYear = true;
                    break;
                }
            }
            if (!fndYear) {
                years.add(yy);
            }

            YearMonth cand = new YearMonth(item.getMonth(), item.getYear());
            boolean fndMonth = false;
            for (int i=0; i<months.size(); i++) {
                // compareYearMonth is negative when the stored entry is older, so cand goes ahead
                // of it and the list stays newest first; 0 means it is already listed.
                int res = months.get(i).compareYearMonth(cand);
                if (res < 0) {
                    months.add(i, cand);
                    fndMonth = true;
                    break;
                }
                else if (res==0) {
                    fndMonth = true;
                    break;
                }
            }
            if (!fndMonth) {
                months.add(cand);
            }

        }
    }


    private Section findOrCreateSection(int year, int month, boolean create) {
        Section sect = null;
        for (int i=0; i<sections.size(); i++) {
            Section cand = (Section)sections.get(i);

            if (cand.getGranularity() == Granularity.YEAR_MONTH) {
                if (cand.getYear() == year && cand.getMonth() == month) {
                    sect = cand;
                    break;
                }
            }
        }
        if (sect == null && create) {
            sect = new Section(this, year, month);
            boolean inserted = false;
            for (int x=0; x<sections.size(); x++) {
                if (((Section)sections.get(x)).compareWith(sect)>0) {
                    sections.add(x, sect);
                    inserted = true;
                    break;
                }
            }
            if (!inserted) {
                sections.add(sect);
            }
        }
        return sect;
    }

    /**
     * Returns null when no month section exists for that year and month.
     */
    public final Section getSection(int year, int month) {
        return findOrCreateSection(year, month, false);
    }

    /**
     * Live list, newest first.
     */
    public final List<YearMonth> getMonths() {
        return this.months;
    }

    public final List<Section> getSections() {
        return sections;


    }
}
