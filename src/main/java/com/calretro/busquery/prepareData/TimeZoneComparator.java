/*
 * Sorts time-zone ids in plain String.compareTo order, so character codes decide. Both arguments
 * must be Strings, or the cast throws ClassCastException.
 */
package com.calretro.busquery.prepareData;

import java.util.Comparator;

/**
 * Ascending String order of time-zone ids.
 */
class TimeZoneComparator implements Comparator {

    public int compareStrings( String first, String second ) {
        return first.compareTo( second );
    }

    @Override
    public int compare( Object first, Object second ) {
        return this.compareStrings( ( String )first, ( String )second );
    }
}
