package com.calretro.busquery.prepareData;

import java.util.Comparator;

/**
 * Ascending String order of the line names ("BL 板南線@@#398AFC"); the owner is held but not used.
 */
class RouteNameComparator implements Comparator {
    final MetroDataPreparer preparer;

    RouteNameComparator( MetroDataPreparer owner ) {
        this.preparer = owner;
    }

    public int compareStrings( String first, String second ) {
        return first.compareTo( second );
    }

    @Override
    public int compare( Object first, Object second ) {
        // Plain compareTo on chars, so the line code decides first: "BL ..." sorts before "BR
        // ...", and upper case before lower case.
        return this.compareStrings( ( String )first, ( String )second );
    }
}
