// Stand-in for the web runtime's context constants (the zero.* host, which can't be had).
package zero.core.context;

public class Context {
    /** Marks a key that holds no value (e.g. the old value of a key being added). */
    public static final Object NO_VALUE = new Object() {
        @Override
        public String toString() {
            return "NO_VALUE";
        }
    };
}
