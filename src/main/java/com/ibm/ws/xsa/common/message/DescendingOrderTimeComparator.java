/*
 * Compares two messages by timestamp unboxed to long. Timestamps 1000 and 2000 give -1, so the
 * older message precedes the newer one in a sort.
 */
package com.ibm.ws.xsa.common.message;

import java.util.Comparator;

class DescendingOrderTimeComparator implements Comparator {

    @Override
    public int compare(Object message1, Object message2) {
        // Earlier timestamps sort first, and equal timestamps give 0.
        if (((Message) message1).getTimestamp().longValue() < ((Message) message2).getTimestamp().longValue()) {
            return -1;
        } else {
            return ((Message) message1).getTimestamp().longValue() == ((Message) message2).getTimestamp().longValue() ? 0 : 1;
        }
    }
}
