// Stand-in for the web host's active content processor (zero.acf): validate returns a
// description of the first active content found, or null for clean input.
package zero.acf;

public interface ActiveContentProcessor {
    Object validate(String content) throws ACFException;
}
