/*
 * Orders messages by source string in reverse natural order. Message1 compares higher when its
 * source sorts first in the sorted pair, and equal sources give 0.
 */
package com.ibm.ws.xsa.common.message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class DescendingOrderSourceComparator implements Comparator {

    @Override
    public int compare(Object message1, Object message2)
    {
        List<String> messageList = new ArrayList<String>();
        messageList.add(((Message) message1).getSource());
        messageList.add(((Message) message2).getSource());

        Collections.sort(messageList);

        String message = ((Message) message1).getSource();

        if (message.equals(((Message) message2).getSource())) {
            return 0;
        } else if (messageList.get(0).equals(message)) {
            // Comparing "catalog" with "container" returns 1, which places container ahead.
            return 1;
        } else {
            return -1;
        }
    }
}
