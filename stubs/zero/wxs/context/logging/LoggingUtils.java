// Stand-in for the web host's zero.wxs.context.logging.LoggingUtils: turns a map of logger name to
// level into a trace specification string "name=level:name=level".
package zero.wxs.context.logging;

import java.util.Map;
import java.util.TreeMap;

public class LoggingUtils {

    public static String convertToRASLogging(Map<String, String> traceSpecifications) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<String, String>(traceSpecifications).entrySet()) {
            if (sb.length() > 0) {
                sb.append(':');
            }
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }
}
