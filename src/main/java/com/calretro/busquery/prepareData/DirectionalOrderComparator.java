/*
 * Compares two String-cast objects in ascending order when direction is 0 and in descending order
 * for any other value, then clamps the difference to -1, 0 or 1.
 */
package com.calretro.busquery.prepareData;

import java.util.Comparator;

class DirectionalOrderComparator implements Comparator {
    final BusDataPreparer preparer;
    private final int direction;

    DirectionalOrderComparator( BusDataPreparer owner, int direction ) {
        this.preparer = owner;
        this.direction = direction;
    }

    public int compareStrings( String first, String second ) {
        int result;
        if( this.direction == 0 ) {
            result = first.compareTo( second );
        } else {
            result = second.compareTo( first );
        }

        // Example: "a" against "c" gives compareTo -2, which becomes -1; with any nonzero
        // direction the same pair gives 2, which becomes 1.
        if( result > 0 ) {
            return 1;
        } else {
            return result < 0 ? -1 : 0;
        }
    }

    @Override
    public int compare( Object first, Object second ) {
        return this.compareStrings( ( String )first, ( String )second );
    }
}
