package com.ibm.pdq.runtime.internal;

/**
 * Version information for the runtime.
 */

public interface BuildVersion 
{
    public static final String copyrightNotice = "© Copyright IBM Corp. 2006, 2009";

    public static final int majorVersion = 2;
    public static final int minorVersion = 7;
    public static final int buildNumber = 116;

    /**
     * Joins the three numbers above with dots, so 2, 7 and 116 give "2.7.116".
     */
    public static final String version =  String.valueOf(majorVersion) + '.' + String.valueOf(minorVersion) + '.' + String.valueOf(buildNumber);

     /*
     * The Java 5 VM returns a version string that is 1.5.  The Java 6 VM returns
     * a version string that is 1.6.
     */
    public static final String [] compatibleJREVersions = { "1.5", "1.6" };
}
