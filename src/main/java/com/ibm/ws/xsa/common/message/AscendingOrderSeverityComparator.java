/*
 * Compares severities as plain strings in natural order, not by any level rank. Both go into a
 * two-element list, the list is sorted, and the result depends on whether message1's severity
 * lands first.
 */
package com.ibm.ws.xsa.common.message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * This class sorts a list of messages in ascending order of their severity.
 */
class AscendingOrderSeverityComparator implements Comparator {

    @Override
    public int compare(Object message1, Object message2) {
        List<String> messageList = new ArrayList<String>();
        messageList.add(((Message) message1).getSeverity());
        messageList.add(((Message) message2).getSeverity());
 
        Collections.sort(messageList);
 
        String message = ((Message) message1).getSeverity();

        if (message.equals(((Message) message2).getSeverity())) {
            return 0;
        } else if (messageList.get(0).equals(message)) {
            // Comparing "INFO" with "WARNING" sorts INFO first, so the result is -1.
            return -1;
        } else {
            return 1;
        }

    }
}
