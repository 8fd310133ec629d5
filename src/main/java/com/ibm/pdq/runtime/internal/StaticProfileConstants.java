package com.ibm.pdq.runtime.internal;

import java.util.regex.Pattern;

/**
 * SQL patterns that the capture runtime and the binder look for, all case-insensitive.
 */
public class StaticProfileConstants {
    /**
     * DOTALL lets . match line breaks in multi-line SQL. Without MULTILINE, the ^ anchors match
     * only at the start of the whole text.
     */
    private static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;

    /**
     * \b keeps "COMMITTED" from matching, while "  commit work" matches.
     */
    public static final Pattern COMMITPat = Pattern.compile("^\\s*COMMIT\\b", FLAGS);
    public static final Pattern ROLLBACKPat = Pattern.compile("^\\s*ROLLBACK\\b", FLAGS);
    /**
     * Matches "SAVEPOINT SP1", "RELEASE SAVEPOINT SP1" and "RELEASE TO SAVEPOINT SP1".
     */
    public static final Pattern SAVEPOINTPat = Pattern.compile("^\\s*(SAVEPOINT|RELEASE\\s+(TO\\s+)?SAVEPOINT)\\b", FLAGS);
    /**
     * Matches "SET CURRENT PACKAGESET", "SET PACKAGESET" and "SET CURRENT PACKAGE PATH".
     */
    public static final Pattern SetCurrentPackagePat = Pattern.compile("^\\s*SET\\s+(CURRENT\\s+)?PACKAGE(SET|\\s+PATH)\\b", FLAGS);
    /** INSERT ... VALUES, which has no subselect. */
    public static final Pattern InsertValuesPat = Pattern.compile("^\\s*INSERT\\s+INTO\\s+[^\\s(]+\\s*(\\([^)]*\\))?\\s*VALUES\\b", FLAGS);
    /** INSERT with a subselect. */
    public static final Pattern InsertSelectPat = Pattern.compile("^\\s*INSERT\\s+INTO\\s+.*?\\b(SELECT|WITH)\\b", FLAGS);
    /** WHERE CURRENT OF cursor: group 1 is "WHERE CURRENT OF ", group 2 the cursor name. */
    public static final Pattern WCOPat_ = Pattern.compile("\\s+(WHERE\\s+CURRENT\\s+OF\\s+)(\"[^\"]+\"|[\\w$#@]+)\\s*", FLAGS);
    /**
     * Unanchored, so with find it matches the clause anywhere, e.g. in "... FOR UPDATE OF C1".
     */
    public static final Pattern forUpdateOfPat = Pattern.compile("\\bFOR\\s+UPDATE\\b", FLAGS);
    public static final Pattern forReadOnlyPat = Pattern.compile("\\bFOR\\s+READ\\s+ONLY\\b", FLAGS);
    public static final Pattern forFetchOnlyPat = Pattern.compile("\\bFOR\\s+FETCH\\s+ONLY\\b", FLAGS);
    /** The scroll clause of prepare options; group 1 is its text. */
    public static final Pattern scrollPat = Pattern.compile("\\b(NO\\s+SCROLL|(?:(?:ASENSITIVE|INSENSITIVE|SENSITIVE(?:\\s+(?:STATIC|DYNAMIC))?)\\s+)?SCROLL)\\b", FLAGS);
    public static final Pattern withRowsetPositioningPat = Pattern.compile("\\bWITH\\s+ROWSET\\s+POSITIONING\\b", FLAGS);
    /**
     * Matches the bare word, so it also finds ROWSET inside "WITH ROWSET POSITIONING" and "FOR ROW
     * n OF ROWSET".
     */
    public static final Pattern ROWSETPat = Pattern.compile("\\bROWSET\\b", FLAGS);
    /**
     * \S+ accepts a number or a host variable as the row, as in " FOR ROW 3 OF ROWSET". The
     * leading whitespace is part of the match.
     */
    public static final Pattern forRowNOfRowsetPat = Pattern.compile("\\s+FOR\\s+ROW\\s+\\S+\\s+OF\\s+ROWSET\\b", FLAGS);
    /** The closing parenthesis of a MERGE source followed by AS. */
    public static final Pattern asPat = Pattern.compile("\\)\\s*AS\\s+", FLAGS);
    /** The closing parenthesis of a MERGE source followed by ON. */
    public static final Pattern noAsPat = Pattern.compile("\\)\\s*ON\\s+", FLAGS);
}
