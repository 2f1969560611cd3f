/*
 * Sorts groups that have a newest document first, with the more recent release date ahead and ties
 * broken by name. Groups that are null or have no newest document go after those that do, and two
 * such groups compare equal.
 */
package com.obnomex.p4p.cache2;

import java.util.Comparator;

final class GroupTemplateDateComparator implements Comparator {

    @Override
    public final int compare(Object o1, Object o2) {
        Group group1 = (Group) o1;
        Group group2 = (Group) o2;

        if (group1 != null && group1.getNewestDocument() != null) {
            if (group2 != null && group2.getNewestDocument() != null) {
                int isNewer = group2.getNewestDocument().getReleaseDate().compareTo(group1.getNewestDocument().getReleaseDate());
                if (isNewer == 0) {
                    isNewer = Group.nameComparator.compare(group1, group2);
                }
                return isNewer;
            } else {
                return -1;
            }
        } else {
            return (group2 != null && group2.getNewestDocument() != null) ? 1 : 0;
        }
    }
}
