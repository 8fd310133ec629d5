/*
 * Compares severities as plain strings in reverse natural order rather than by any level rank. It
 * sorts the pair and returns 1 when message1's severity sorts first, and equal values give 0.
 */
package com.ibm.ws.xsa.common.message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * This class sorts a list of messages in descending order of their severity.
 */
class DescendingOrderSeverityComparator implements Comparator {

    @Override
    public int compare(Object message1, Object message2)
    {
        List<String> messageList = new ArrayList<String>();
        messageList.add(((Message) message1).getSeverity());
        messageList.add(((Message) message2).getSeverity());

        Collections.sort(messageList);

        String message = ((Message) message1).getSeverity();

        if (message.equals(((Message) message2).getSeverity())) {
            return 0;
        } else if (messageList.get(0).equals(message)) {
            // Comparing "INFO" with "WARNING" returns 1, so WARNING comes first.
            return 1;
        } else {
            return -1;
        }
    }
}
