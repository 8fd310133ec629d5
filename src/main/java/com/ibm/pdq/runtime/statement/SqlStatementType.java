/*
 * Lists the statement kinds and maps tag text back to a kind.
 */
package com.ibm.pdq.runtime.statement;

/**
 * The kinds of SQL statement, named as in the statementType element of capture files.
 */
public enum SqlStatementType {
    QUERY, INSERT, UPDATE, DELETE, MERGE, CALL, SET, CREATE, ALTER, DROP, COMMENT, GRANT, REVOKE, RENAME, OTHERSQL;

    /**
     * The type named by a statementType tag (any case); OTHERSQL for null or an unknown tag.
     */
    public static SqlStatementType getSqlStatementType(String tag) {
        if (null != tag) {
            for (SqlStatementType type : values()) {
                // Matching trims the tag and ignores case, so " query " gives QUERY; values() is
                // scanned in declaration order.
                if (type.name().equalsIgnoreCase(tag.trim())) {
                    return type;
                }
            }
        }
        return OTHERSQL;
    }
}
