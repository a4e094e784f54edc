package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.StopInfo;

import java.util.Comparator;

/**
 * Ascending stop order (StopInfo.sequenceNo), so each direction's stops come in travel order.
 */
class StopSequenceComparator implements Comparator {

    @Override
    public int compare( Object first, Object second ) {
        // Integer.compare rather than subtraction, so large sequence numbers cannot overflow.
        return Integer.compare( ( ( StopInfo )first ).sequenceNo, ( ( StopInfo )second ).sequenceNo );
    }
}
