// Stand-in for the web host's active content filter exception (zero.acf).
package zero.acf;

public class ACFException extends Exception {
    private static final long serialVersionUID = 1L;

    public ACFException(String message) {
        super(message);
    }
}
