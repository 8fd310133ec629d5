// Stand-in for the database driver's metadata interface (com.ibm.db2.jcc.DB2DatabaseMetaData):
// only the members the project calls.
package com.ibm.db2.jcc;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

public interface DB2DatabaseMetaData extends DatabaseMetaData {

    boolean supportsSQLRowsetCursors() throws SQLException;
}
