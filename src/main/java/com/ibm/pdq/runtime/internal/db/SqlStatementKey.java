/*
 * generateStmtKey, the only way to make a key, builds one key string from the statement text and
 * settings. equals and hashCode rest on that string alone, so keys work consistently in hash maps.
 */
package com.ibm.pdq.runtime.internal.db;

import java.util.Arrays;

/**
 * Identifies a captured statement: its SQL text, cursor attributes and auto-generated key
 * settings. Two statements with equal keys are the same statement. The text form is what a
 * capture file stores in referencedQuery.
 */
public class SqlStatementKey {

    private final String key_;

    private SqlStatementKey(String key) {
        key_ = key;
    }

    public static SqlStatementKey generateStmtKey(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability,
                    String[] autoGenKeyColNames, int[] autoGenColIndexes, int autoGenKeyIndicator) {
        // A null text is treated as empty, so null and "" give the same key.
        StringBuilder sb = new StringBuilder(null == sql ? "" : sql);
        // For example, "SELECT 1" with 1, 2, 3 and no key settings gives "SELECT 1:1:2:3"; names
        // {"ID"} would add ":names=[ID]".
        sb.append(':').append(resultSetType).append(':').append(resultSetConcurrency).append(':').append(resultSetHoldability);
        if (null != autoGenKeyColNames) {
            sb.append(":names=").append(Arrays.toString(autoGenKeyColNames));
        }
        if (null != autoGenColIndexes) {
            sb.append(":indexes=").append(Arrays.toString(autoGenColIndexes));
        }
        // An indicator of 0 adds no suffix.
        if (0 != autoGenKeyIndicator) {
            sb.append(":indicator=").append(autoGenKeyIndicator);
        }
        return new SqlStatementKey(sb.toString());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SqlStatementKey && key_.equals(((SqlStatementKey) o).key_);
    }

    @Override
    public int hashCode() {
        return key_.hashCode();
    }

    @Override
    public String toString() {
        return key_;
    }
}
