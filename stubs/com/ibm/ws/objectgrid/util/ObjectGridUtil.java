// Stand-in for the data grid's internal utilities (only the members the project calls).
package com.ibm.ws.objectgrid.util;

import com.ibm.ws.objectgrid.InMemoryCatalog;

import java.util.LinkedHashSet;
import java.util.Set;

public class ObjectGridUtil {
    /** The notification types the management concentrator emits. */
    public static Set<String> primeMessageCenterFilter() {
        return new LinkedHashSet<String>(InMemoryCatalog.NOTIFICATION_TYPES);
    }
}
