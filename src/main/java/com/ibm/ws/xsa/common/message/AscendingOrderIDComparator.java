/*
 * Orders messages by id with larger ids first: ids 7 and 3 give -1, so 7 precedes 3.
 */
package com.ibm.ws.xsa.common.message;

import java.util.Comparator;

class AscendingOrderIDComparator implements Comparator {

    @Override
    public int compare(Object message1, Object message2){
        if (((Message) message1).getId().longValue() > ((Message) message2).getId().longValue())
        {
            return -1;
        }
        else
        {
            return 1;
        }
    }
}
