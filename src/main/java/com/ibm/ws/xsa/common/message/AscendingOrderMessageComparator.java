/*
 * Orders messages by text in natural String order. It sorts the two texts in a small list and
 * checks which one came first, and equal texts give 0.
 */
package com.ibm.ws.xsa.common.message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class AscendingOrderMessageComparator implements Comparator {

    @Override
    public int compare(Object message1, Object message2) {
        List<String> messageList = new ArrayList<String>();
        messageList.add(((Message) message1).getMessage());
        messageList.add(((Message) message2).getMessage());
 
        Collections.sort(messageList);
 
        String message = ((Message) message1).getMessage();

        if (message.equals(((Message) message2).getMessage())) {
            return 0;
        } else if (messageList.get(0).equals(message)) {
            // For the texts "abc" and "abd", sorting yields [abc, abd], so message1 comes first
            // and the result is -1.
            return -1;
        } else {
            return 1;
        }
    }
}
