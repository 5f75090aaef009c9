package com.calvoria.ij.ad;

import java.util.Comparator;

/**
 * Orders configs by ascending orderIndex. Ties compare as 0, so the stable sort keeps their list
 * order.
 */
final class SplashOrderComparator implements Comparator {
    final AdSelector selector;

    SplashOrderComparator(AdSelector selector) {
        this.selector = selector;
    }

    private static int comparePriority(AdConfig a, AdConfig b) {
        if (a.orderIndex > b.orderIndex) {
            return 1;
        }
        return a.orderIndex < b.orderIndex ? -1 : 0;
    }

    @Override
    public final int compare(Object o1, Object o2) {
        return comparePriority((AdConfig) o1, (AdConfig) o2);
    }
}
