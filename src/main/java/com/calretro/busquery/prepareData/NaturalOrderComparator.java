/*
 * Compares objects as Strings using plain String.compareTo, so the order is by UTF-16 code units;
 * casting a non-String or comparing a null throws.
 */
package com.calretro.busquery.prepareData;

import java.util.Comparator;

class NaturalOrderComparator implements Comparator {
    final BusDataPreparer preparer;

    NaturalOrderComparator( BusDataPreparer owner ) {
        this.preparer = owner;
    }

    public int compareStrings( String first, String second ) {
        return first.compareTo( second );
    }

    @Override
    public int compare( Object first, Object second ) {
        return this.compareStrings( ( String )first, ( String )second );
    }
}
