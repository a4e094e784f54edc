/*
 * Sorts objects in String.compareTo order after casting each to String; a non-String argument
 * throws ClassCastException and a null throws NullPointerException.
 */
package com.calretro.busquery.prepareData;

import java.util.Comparator;

class LexicalOrderComparator implements Comparator {
    final BusDataPreparer preparer;

    LexicalOrderComparator( BusDataPreparer owner ) {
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
