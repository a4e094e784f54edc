/*
 * Casts both arguments to String and returns String.compareTo directly, which gives ascending
 * order; a non-String argument throws ClassCastException.
 */
package com.calretro.busquery.prepareData;

import java.util.Comparator;

class StringOrderComparator implements Comparator {
    final BusDataPreparer preparer;

    StringOrderComparator( BusDataPreparer owner ) {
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
