// Stand-in for the web runtime's kernel base of the global context path constants (the zero.* host,
// which can't be had); the app's own constants extend it and add every path they use.
package zero.kernel.context;

public class GlobalContextURIs {
}
