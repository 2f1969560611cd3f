/*
 * Date and rank values that a timeline reads to group and order entries.
 */
package com.obnomex.util.timeline;

public interface DatedItem {

    public int getYear();
    public int getMonth();
    public long getTime();
    public int getRank();
}
