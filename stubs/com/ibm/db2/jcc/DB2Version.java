// Stand-in for the database driver's version class (com.ibm.db2.jcc.DB2Version), which the
// runtime reads by reflection: the version of this stand-in driver.
package com.ibm.db2.jcc;

public class DB2Version {

    public static String getVersion() {
        return getMajorVersion() + "." + getMinorVersion();
    }

    public static int getMajorVersion() {
        return 4;
    }

    public static int getMinorVersion() {
        return 7;
    }
}
