/*
 * Orders two objects by casting each to String and comparing them with String.compareTo, so a
 * non-String argument throws ClassCastException and a null throws NullPointerException.
 */
package com.calretro.busquery.prepareData;

import java.util.Comparator;

class AscendingOrderComparator implements Comparator {
    final BusDataPreparer preparer;

    AscendingOrderComparator(BusDataPreparer owner) {
        this.preparer = owner;
    }

    public int compareStrings(String first, String second) {
        return first.compareTo(second);
    }

    @Override
    public int compare(Object first, Object second) {
        return this.compareStrings((String)first, (String)second);
    }
}
