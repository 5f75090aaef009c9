package com.calvoria.ij.ad;

import java.util.Comparator;

/**
 * Orders configs by ascending orderIndex. It never returns 0, so ties have no defined order and
 * the comparator contract is broken.
 */
final class NativeCustomOrderComparator implements Comparator {
    final AdSelector selector;

    NativeCustomOrderComparator(AdSelector selector) {
        this.selector = selector;
    }

    private static int comparePriority(AdConfig a, AdConfig b) {
        if (a.orderIndex >= b.orderIndex) {
            return 1;
        }
        return -1;
    }

    @Override
    public final int compare(Object o1, Object o2) {
        return comparePriority((AdConfig) o1, (AdConfig) o2);
    }
}
