// Stand-in for the database driver's connection interface (com.ibm.db2.jcc.DB2Connection):
// only the members the project calls.
package com.ibm.db2.jcc;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLWarning;

public interface DB2Connection extends Connection {

    PrintWriter getJccLogWriter() throws SQLException;

    void setJccLogWriter(PrintWriter logWriter) throws SQLException;

    /**
     * Binds pkg at a JDBC isolation level with the given bind options ("KEY VALUE ..."), replacing
     * a package of the same collection, name and version. Returns the warnings of the bind, or
     * null; a statement the database rejects fails the whole bind.
     */
    SQLWarning bindPackage(SQLJPackage pkg, int isolation, String bindOptions) throws SQLException;
}
