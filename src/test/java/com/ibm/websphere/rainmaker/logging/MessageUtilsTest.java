package com.ibm.websphere.rainmaker.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import zero.core.HostTestSupport;

/** Message ids with their values stuck on for later, as the audit and the tasks keep them, read back as text. */
class MessageUtilsTest {

    @Test
    void messagesForLaterAreTranslatedWithTheirValuesAsGiven() throws Exception {
        HostTestSupport.start();
        String later = MessageUtils.messageForLater("RM08091", new String[] { "C:\\logs\\" });
        assertEquals("A local server refused the syslog settings with status C:\\logs\\.", MessageUtils.message("en", later));
        // without values the id stays a plain id
        assertEquals("RM02009", MessageUtils.messageForLater("RM02009"));
        assertEquals("admin", MessageUtils.message("en", MessageUtils.messageForLater("RM02009", new String[0])));
    }
}
