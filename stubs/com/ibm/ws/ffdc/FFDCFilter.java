// Stand-in for the application server's first-failure data capture: records an incident (source,
// probe, exception and the reporting object's state) on the logger com.ibm.ws.ffdc.
package com.ibm.ws.ffdc;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class FFDCFilter {

    private static final Logger logger = Logger.getLogger("com.ibm.ws.ffdc");

    public static void processException(Throwable th, String sourceId, String probeId) {
        processException(th, sourceId, probeId, null, null);
    }

    public static void processException(Throwable th, String sourceId, String probeId, Object[] objectArray) {
        processException(th, sourceId, probeId, null, objectArray);
    }

    public static void processException(Throwable th, String sourceId, String probeId, Object callerThis,
            Object[] objectArray) {
        StringBuilder sb = new StringBuilder("FFDC incident: source=" + sourceId + " probe=" + probeId);
        if (callerThis instanceof FFDCSelfIntrospectable) {
            sb.append(" state=").append(Arrays.toString(((FFDCSelfIntrospectable) callerThis).introspectSelf()));
        } else if (callerThis != null) {
            sb.append(" object=").append(callerThis);
        }
        if (objectArray != null && objectArray.length > 0) {
            sb.append(" data=").append(Arrays.deepToString(objectArray));
        }
        // Records go out at FINE, which java.util.logging's default INFO level hides, unlike the
        // server's first-failure data capture, which writes incident files to disk.
        LogRecord r = new LogRecord(Level.FINE, sb.toString());
        r.setLoggerName(logger.getName());
        r.setSourceClassName(sourceId);
        r.setThrown(th);
        logger.log(r);
    }
}
