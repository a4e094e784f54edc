package com.calretro.busquery.prepareData;

import java.util.Comparator;

/**
 * Ascending String order of the "StationLabel-SID" keys, which is line order for labels such as
 * "BL01"; the owner is held but not used.
 */
class StationIdComparator implements Comparator {
    final MetroDataPreparer preparer;

    StationIdComparator( MetroDataPreparer owner ) {
        this.preparer = owner;
    }

    public int compareStrings( String first, String second ) {
        return first.compareTo( second );
    }

    @Override
    public int compare( Object first, Object second ) {
        // String order is line order only while the numbers are zero-padded: "BL09" comes before
        // "BL10", but "BL9" would come after it.
        return this.compareStrings( ( String )first, ( String )second );
    }
}
