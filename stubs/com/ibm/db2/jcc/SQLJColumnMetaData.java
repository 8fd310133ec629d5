// Stand-in for the database driver's column and host variable description
// (com.ibm.db2.jcc.SQLJColumnMetaData): the fields and members the project uses.
package com.ibm.db2.jcc;

public class SQLJColumnMetaData {

    public int columns;
    public boolean isDescribed;
    public boolean[] nullables;
    public int[] sqlPrecisions;
    public int[] sqlScales;
    public long[] sqlLengths;
    public int[] sqlTypes;
    public int[] sqlCcsids;
    public String[] sqlNames;
    public String[] sqlLabels;

    public SQLJColumnMetaData(int columns) {
        this(columns, new boolean[columns], new int[columns], new int[columns], new long[columns], new int[columns], new int[columns], new String[columns]);
    }

    public SQLJColumnMetaData(int columns, boolean[] nullables, int[] sqlPrecisions, int[] sqlScales, long[] sqlLengths, int[] sqlTypes, int[] sqlCcsids,
                    String[] sqlNames) {
        this.columns = columns;
        this.nullables = nullables;
        this.sqlPrecisions = sqlPrecisions;
        this.sqlScales = sqlScales;
        this.sqlLengths = sqlLengths;
        this.sqlTypes = sqlTypes;
        this.sqlCcsids = sqlCcsids;
        this.sqlNames = sqlNames;
        this.sqlLabels = new String[columns];
    }

    public int[] getSqlTypes() {
        return sqlTypes;
    }

    public long[] getLengths() {
        return sqlLengths;
    }

    public int[] getCcsids() {
        return sqlCcsids;
    }
}
