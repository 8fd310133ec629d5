/*
 * Immutable holder of the SQL text, type and class loader given at construction, plus two static
 * conversions of a token timestamp.
 */
package com.ibm.pdq.runtime.internal.metadata;

import com.ibm.pdq.runtime.statement.SqlStatementType;
import com.ibm.pdq.runtime.statement.StatementDescriptor;

/**
 * A StatementDescriptor built from a capture file, and the consistency token helpers: a token is
 * a timestamp in milliseconds, written as hexadecimal text and bound as 8 big-endian bytes.
 */
public class StatementDescriptorImpl implements StatementDescriptor {

    private final String sql_;
    private final SqlStatementType sqlStatementType_;
    private final ClassLoader classLoader_;

    public StatementDescriptorImpl(String sql, SqlStatementType sqlStatementType, ClassLoader classLoader) {
        sql_ = sql;
        sqlStatementType_ = sqlStatementType;
        classLoader_ = classLoader;
    }

    public String getSql() {
        return sql_;
    }

    public SqlStatementType getSqlStatementType() {
        return sqlStatementType_;
    }

    /**
     * The timestamp as 16 hexadecimal digits, e.g. 0 gives "0000000000000000".
     */
    public static String getTimestampAsString(long timestamp) {
        // %x prints a long as unsigned, so a negative value also gives exactly 16 digits; 255
        // gives "00000000000000ff".
        return String.format("%016x", timestamp);
    }

    public static byte[] timestampToBytes(long timestamp) {
        byte[] bytes = new byte[8];
        for (int i = 7; i >= 0; i--) {
            // Fills from the last index with the low byte and then shifts, so index 0 holds the
            // most significant byte: 0x0102 gives 0,0,0,0,0,0,1,2.
            bytes[i] = (byte) timestamp;
            timestamp >>>= 8;
        }
        return bytes;
    }
}
