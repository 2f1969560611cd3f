/*
 * Sorts groups by ascending order value and breaks ties by locale-aware name; the group ids
 * themselves are not compared.
 */
package com.obnomex.p4p.cache2;

import java.util.Comparator;

final class GroupIdComparator implements Comparator {

    @Override
    public final int compare(Object o, Object o2) {
        Group gO = (Group) o;
        Group gO2 = (Group) o2;

        // sort by order, then by name
        int order = gO.getOrder() - gO2.getOrder();
        if (order == 0) {
            order = Group.nameComparator.compare(gO, gO2);
        }
        return order;
    }
}
