// Stand-in for the database driver's connection interface (com.ibm.db2.jcc.DB2Connection):
// only the members the project calls.
package com.ibm.db2.jcc;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;

public interface DB2Connection extends Connection {

    PrintWriter getJccLogWriter() throws SQLException;

    void setJccLogWriter(PrintWriter logWriter) throws SQLException;
}
