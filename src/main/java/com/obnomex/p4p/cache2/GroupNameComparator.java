/*
 * Orders groups by name with a default-locale Collator fetched on each call, so results follow the
 * device locale.
 */
package com.obnomex.p4p.cache2;

import java.text.Collator;
import java.util.Comparator;

final class GroupNameComparator implements Comparator {

    @Override
    public final int compare(Object o, Object o2) {
        Group gO = (Group) o;
        Group gO2 = (Group) o2;

        Collator c = Collator.getInstance();
        return c.compare(gO.getName(), gO2.getName());
    }

}
