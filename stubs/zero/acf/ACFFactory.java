// Stand-in for the web host's active content filter factory (zero.acf). The text/html
// processor reports script-capable markup: script/iframe/object/embed/... elements, event
// handler attributes (on...=), and javascript:/vbscript:/data: URLs.
package zero.acf;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ACFFactory {
    private static final Pattern ACTIVE = Pattern.compile(
            "<\\s*/?\\s*(script|iframe|frame|frameset|object|embed|applet|meta|link|style|base|form)\\b"
            + "|<[^>]*\\son[a-z]+\\s*="
            + "|\\b(javascript|vbscript|data)\\s*:",
            Pattern.CASE_INSENSITIVE);

    public static ActiveContentProcessor getActiveContentProcessor(String contentType) throws ACFException {
        if (!"text/html".equalsIgnoreCase(contentType)) {
            throw new ACFException("no active content processor for " + contentType);
        }
        return new ActiveContentProcessor() {
            public Object validate(String content) {
                if (content == null) {
                    return null;
                }
                Matcher m = ACTIVE.matcher(content);
                return m.find() ? m.group() : null;
            }
        };
    }
}
