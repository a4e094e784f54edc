package com.calretro.busquery.prepareData;

import java.util.Comparator;

/**
 * Ascending String order of the stop codes; the owner reference is held but not used here.
 */
class KeyNameComparator implements Comparator {
    final BusDataFetcher fetcher;

    KeyNameComparator( BusDataFetcher owner ) {
        this.fetcher = owner;
    }

    public int compareStrings( String first, String second ) {
        return first.compareTo( second );
    }

    @Override
    public int compare( Object first, Object second ) {
        // Both arguments must be Strings: another type throws ClassCastException, and a null
        // throws NullPointerException.
        return this.compareStrings( ( String )first, ( String )second );
    }
}
