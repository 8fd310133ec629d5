package com.ibm.websphere.rainmaker.rest.doc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScriptParser {
    private static final String _START_COMMENT_TOKEN = "/**";
    private static final String _END_COMMENT_TOKEN = "*/";

    private static final String _SUCCESS_TAG = "@success";
    private static final String _ERROR_TAG = "@error";
    private static final String _FORMAT_TAG = "@format";
    private static final String _EXAMPLE_TAG = "@example";

    public static final boolean DEFAULT_VERBOSE = false;

    private boolean _isVerbose = DEFAULT_VERBOSE;

    public static final String ON_LIST = "onList";
    public static final int ON_LIST_INDEX = 0;

    public static final String ON_CREATE = "onCreate";
    public static final int ON_CREATE_INDEX = 1;

    public static final String ON_PUT_COLLECTION = "onPutCollection";
    public static final int ON_PUT_COLLECTION_INDEX = 2;

    public static final String ON_DELETE_COLLECTION = "onDeleteCollection";
    public static final int ON_DELETE_COLLECTION_INDEX = 3;

    public static final String ON_RETRIEVE = "onRetrieve";
    public static final int ON_RETRIEVE_INDEX = 4;

    public static final String ON_POST_MEMBER = "onPostMember";
    public static final int ON_POST_MEMBER_INDEX = 5;

    public static final String ON_UPDATE = "onUpdate";
    public static final int ON_UPDATE_INDEX = 6;

    public static final String ON_DELETE = "onDelete";
    public static final int ON_DELETE_INDEX = 7;

    /**
     * Must equal the number of distinct handler indexes, because parse stops scanning once this
     * many are filled.
     */
    public static final int TOTAL_METHODS = 8;

    public static final String HTTP_GET = "GET";
    public static final String HTTP_POST = "POST";
    public static final String HTTP_PUT = "PUT";
    public static final String HTTP_DELETE = "DELETE";

    public static final int DEFAULT_HTTP_STATUS_CODE = 200;

    public static final String BINDING_SUFFIX = ".bnd";

    // Method index keyed by method name
    private static final Map<String, Integer> _INDEX_BY_METHOD = new HashMap<String, Integer>();

    private static final Map<String, String> _HTTP_BY_METHOD = new HashMap<String, String>();

    /**
     * The set of methods that affect collection resources, as opposed to
     * member resources.
     */
    private static final Set<String> _COLLECTION_METHODS = new HashSet<String>();

    static {
        // These index values set the order of the entries parse returns, since results are kept in
        // a TreeMap keyed by index.
        _INDEX_BY_METHOD.put(ON_LIST, ON_LIST_INDEX);
        _INDEX_BY_METHOD.put(ON_CREATE, ON_CREATE_INDEX);
        _INDEX_BY_METHOD.put(ON_PUT_COLLECTION, ON_PUT_COLLECTION_INDEX);
        _INDEX_BY_METHOD.put(ON_DELETE_COLLECTION, ON_DELETE_COLLECTION_INDEX);
        _INDEX_BY_METHOD.put(ON_RETRIEVE, ON_RETRIEVE_INDEX);
        _INDEX_BY_METHOD.put(ON_POST_MEMBER, ON_POST_MEMBER_INDEX);
        _INDEX_BY_METHOD.put(ON_UPDATE, ON_UPDATE_INDEX);
        _INDEX_BY_METHOD.put(ON_DELETE, ON_DELETE_INDEX);

        _HTTP_BY_METHOD.put(ON_LIST, HTTP_GET);
        _HTTP_BY_METHOD.put(ON_CREATE, HTTP_POST);
        _HTTP_BY_METHOD.put(ON_PUT_COLLECTION, HTTP_PUT);
        _HTTP_BY_METHOD.put(ON_DELETE_COLLECTION, HTTP_DELETE);
        _HTTP_BY_METHOD.put(ON_RETRIEVE, HTTP_GET);
        _HTTP_BY_METHOD.put(ON_POST_MEMBER, HTTP_POST);
        _HTTP_BY_METHOD.put(ON_UPDATE, HTTP_PUT);
        _HTTP_BY_METHOD.put(ON_DELETE, HTTP_DELETE);

        // Only these four handlers act on the collection; every other handler is reported with
        // iscollection false.
        _COLLECTION_METHODS.add(ON_LIST);
        _COLLECTION_METHODS.add(ON_CREATE);
        _COLLECTION_METHODS.add(ON_PUT_COLLECTION);
        _COLLECTION_METHODS.add(ON_DELETE_COLLECTION);
    }

    protected boolean findNextDefinition(BufferedReader r) throws IOException {
        String line = null;
        while ((line = r.readLine()) != null) {
            if (line.trim().startsWith(_START_COMMENT_TOKEN)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first value of a taglet of the specified name.
     */
    protected String findTagValue(String comment, String tag) {
        List<String> l = findTagValues(comment, tag);
        return l.size() > 0? l.get(0).trim() : null;
    }

    /**
     * Returns the contents of all taglets such as {@code @error} that match
     * a particular annotation name, stripping the comment asterisk prefix
     * from the beginning of each line.
     *
     * @param comment   The comment to search for taglets.
     * @param tag       The name of the taglet to search for.
     *
     * @return A list of String objects, or an empty list if the taglet
     *         did not appear in the comment.
     */
    protected List<String> findTagValues(String comment, String tag) {
        List<String> l = new ArrayList<String>();
        Pattern p = Pattern.compile(
            "(?ms)^ *\\* *" + Pattern.quote(tag) + " *(.*?)(?=(^ *\\* *@)|(\\*/))");
        Matcher m = p.matcher(comment);
        int start = 0;
        while (m.find(start)) {
            l.add(
                m.group(1).replaceAll("(?m)^ *\\* ?", "").trim());
            // The match end falls before the lookahead text, so a tag starting on the next line
            // can still be found.
            start = m.end();   // Look beyond the previous find
        }
        return l;
    }

    protected String getFunctionPrefix() {
        return "def";
    }

    /**
     * Any name other than the eight handler names, null included, gives -1.
     */
    public static int getMethodIndex(String method) {
        Integer i = _INDEX_BY_METHOD.get(method);
        return i == null? -1 : i.intValue();
    }

    public boolean isVerbose() {
        return _isVerbose;
    }

    public Object[] parse(File file) throws IOException {

        trace("Opening file " + file.getPath());

        BufferedReader r = new BufferedReader(new FileReader(file));
        Map<Integer, Object> results = new TreeMap<Integer, Object>();
        try {
            // Scanning stops early once every handler is found. A second definition of the same
            // handler replaces the earlier entry and is not counted twice.
            while (results.size() < TOTAL_METHODS && findNextDefinition(r)) {
                // The comment must be read first, because the definition line that follows it
                // supplies the name it documents.
                String comment = readCommentBlock(r);
                String methodName = readMethodName(r);

                trace("Found definition for method '" + methodName + "'...");

                int methodIndex = getMethodIndex(methodName);
                // The skipped function's comment has already been consumed, so it cannot attach to
                // the next definition.
                if (methodIndex < 0) {
                    // This isn't a RESTful method - skip it
                    trace("\tNot a RESTful method - ignoring");
                    continue;
                }

                trace("\tParsing method documentation values...");
                Map<String, Object> m = new LinkedHashMap<String, Object>();
                m
                    .put("name", _HTTP_BY_METHOD.get(methodName));
                m.put("format", readDataFormats(comment));
                m.put("success", readSuccessCode(comment));
                m.put("error", readErrorCodes(comment));
                m.put("example", readExample(comment));
                m.put("iscollection",
                    _COLLECTION_METHODS.contains(methodName));
                results.put(methodIndex, m);
                trace("\tFinished parsing documentation for method '"
                    + methodName + "'");
            }
        } finally {
            r.close();
        }
        // Values come out in ascending index order, and handlers not defined in the file leave no
        // gap.
        return results.values().toArray();
    }

    /**
     * Converts the values of the specified tag in the comment to a map of
     * integer key values to String description values.  Each non-empty tag
     * value is treated as a code followed by an optional description; empty
     * values are skipped.  The comment asterisk prefixes are stripped off
     * the text before cleaning it up.
     *
     * @param comment   A comment to parse for code and description
     *                  values.
     * @param tag       The name of the tag that codes are associated
     *                  with.
     *
     * @return A map of codes to description values.
     */
    protected Map<Integer, String> readCodeDescriptions(String comment, String tag) {
        Map<Integer, String> m = new HashMap<Integer, String>();
        List<String> l = findTagValues(comment, tag);
        for (String s : l) {
            if (s.length() == 0) {
                // Ignore this line
                continue;
            }
            // Split off the leading code value
            String[] split = s.split(" ", 2);
            // The code must be the first space-separated token, or NumberFormatException escapes
            // through parse. If a code repeats, the last description wins.
            int code = Integer.parseInt(split[0]);
            // A value with no text after the code maps to null; for example, "204" maps 204 to
            // null.
            String description = split.length > 1? split[1] : null;
            m.put(code, description);
        }
        return m;
    }

    /**
     * Reads the lines of the comment block into a buffer delimited by
     * end of line characters and terminated by a comment end marker.
     */
    protected String readCommentBlock(BufferedReader r) throws IOException {
        StringBuffer comment = new StringBuffer();
        String line = null;
        do {
            line = r.readLine();
            if (line == null) {
                throw new IOException("Premature end of file - comment block was not " +
                    "finished.");
            }
            comment.append(line);
            comment.append('\n');
        } while (line.indexOf(_END_COMMENT_TOKEN) < 0);
        return comment.toString();
    }

    /**
     * Reads the {@code @format} values from the comment block, which should
     * consist of a comma-separated list of data formats.
     *
     * @param comment   The comment block to parse.
     *
     * @return A Collection of Strings containing the format values from
     *         the comment.  If no format values are specified, then an
     *         empty collection is returned.
     */
    protected Collection<String> readDataFormats(String comment) {
        Collection<String> c = new HashSet<String>();
        String s = findTagValue(comment, _FORMAT_TAG);
        if (s == null) {
            // No format tag was found
            return c;
        }
        // Entries are trimmed and collected into a set, so "json, xml, json" yields {json, xml}.
        String[] split = s.split(",");
        for (int i = 0; i < split.length; i++) {
            c.add(split[i].trim());
        }
        return c;
    }

    /**
     * Returns the set of HTTP Error codes parsed from the {@code @error}
     * taglets in the specified comment.
     *
     * @param comment   The comment block to search.
     *
     * @return A map of integer keys to text description values, which may
     *         be empty.
     */
    protected Map<Integer, String> readErrorCodes(String comment) {
        return readCodeDescriptions(comment, _ERROR_TAG);
    }

    /**
     * Reads the example text associated with a method from the comment
     * block.  The text of the {@code @example} taglet is extracted from the
     * comment with the comment asterisk prefixes and surrounding whitespace
     * removed.
     *
     * @param comment   A comment containing a description of the method
     *                  that the example pertains to.
     *
     * @return The example text, or {@code null} if no example is given.
     */
    protected String readExample(String comment) throws IOException {
        return findTagValue(comment, _EXAMPLE_TAG);
    }

    protected String readMethodName(BufferedReader r) throws IOException {
        String line = null;
        String functionPrefix = getFunctionPrefix();
        do {
            line = r.readLine();
            if (line == null) {
                throw new IOException("Premature end of file - comment block " +
                    "has no matching method definition.");
            }
            line = line.trim();
        } while (line.length() == 0 || !line.startsWith(functionPrefix));
        // For "def onList(request):" the name starts at index 4, giving "onList(request):", which
        // is then cut at "(" to "onList".
        int start = functionPrefix.length() + 1;  // Add one for the separator after the prefix
        // A line no longer than the prefix plus its separator has no name to read.
        if (start >= line.length()) {
            throw new IOException("Premature end of file - comment block " +
                "has no matching method definition.");
        }
        String methodName = line.substring(start).trim();
        // Skip formal parameters
        int endMarker = methodName.indexOf('(');
        if (endMarker < 0) {
            // No formal parameters
            endMarker = methodName.length();
        }
        methodName = methodName.substring(0, endMarker).trim();

        return methodName;
    }

    /**
     * This method parses the success codes associated with a RESTful
     * method.
     *
     * @param comment   The comment to parse.
     *
     * @return A map of success codes keyed by their integer values,
     *         which is empty if no success code is specified.
     */
    protected Map<Integer, String> readSuccessCode(String comment) {
        return readCodeDescriptions(comment, _SUCCESS_TAG);
    }

    public void setVerbose(boolean verbose) {
        _isVerbose = verbose;
    }

    protected void trace(String msg) {
        if (isVerbose()) {
            System.out.println(msg);
        }
    }
}
