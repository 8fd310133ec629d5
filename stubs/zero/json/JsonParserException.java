// Stand-in for the web runtime's JSON parse error (the zero.* host, which can't be had).
package zero.json;

public class JsonParserException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public JsonParserException(String message, Throwable cause) {
        super(message, cause);
    }
}
