package com.ibm.pdq.runtime.internal;

import com.ibm.pdq.runtime.exception.ExceptionFactory;
import com.ibm.pdq.runtime.internal.resources.Messages;
import com.ibm.pdq.runtime.internal.trace.DataLogger;
import com.ibm.pdq.runtime.internal.trace.Log;
import com.ibm.pdq.runtime.license.ExtendedInsightLicense;
import com.ibm.pdq.runtime.license.License;
import com.ibm.pdq.tools.DataVersion;

import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.logging.Level;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Holds runtime settings as public static fields, all filled in once by the static block when the
 * class loads.
 */
public class Configuration
{
    
    /**
     * The name of pureQuery Runtime product.
     */
    public static final String pureQueryProductName = "IBM Optim pureQuery Runtime";

    /**
     * The name of the JDBC driver product.
     */
    public static final String jccProductName = "IBM Data Server Driver for JDBC and SQLJ";

    /**
     * The name of Data Studio.
     */
    public static final String dsdProductName = "IBM Optim Development Studio";

    /**
     * The copyright notice.
     */
    private static final String copyrightNotice = "Licensed Materials - Property of IBM\n" +
                                                         "5724-U16\n" +
                                                         "© Copyright IBM Corp. 2006, 2009 All Rights Reserved.\n" +
                                                         "US Government Users Restricted Rights - Use, duplication or\n" +
                                                         "disclosure restricted by GSA ADP Schedule Contract with\n" +
                                                         "IBM Corp.";

    private static final String copyrightNoticeForCommandLineOutput =  "Licensed Materials - Property of IBM\n" +
                                                                        "5724-U16\n" +
                                                                        "(c) Copyright IBM Corp. 2006, 2009 All Rights Reserved.";
    
    /** Data Studio version string */
    public static final String dataStudioVersion = ("2.2.0.1");
    
    /**
     * Flag to indicate if this product is licensed.
     */
    public static boolean isLicensed_;

    /**
     * Flag to indicate if the Extended Insight feature is licensed.
     */
    public static boolean isExtendedInsightLicensed_;

    /**
     * Flag to indicate if JCC is available.
     */  
    public static boolean isJCCPresent_;

    /**
     * Flag to indicate if JCC is available at the prerequisite level.
     */  
    public static boolean isJCCAtPrerequisiteLevel_;

    /**
     * String containing the JCC version.
     */  
    public static String JCCVersionAsString_;

    /**
     * The major version number for the JCC level in use (i.e. 1 for 1.2).
     */
    public static int JCCMajorVersion_;

    /**
     * The minor version number for the JCC level in use (i.e. 2 for 1.2).
     */
    public static int JCCMinorVersion_;

    /**
     * The minimum JCC 3.x major level needed for use.
     * NOTE: If the minimum version of JCC is changed then JCC3PrereqMinorVersion__,
     * JCC4PrereqMajorVersion__, JCC4PrereqMinorVersion__,
     * JCC3PrereqAsString__, and JCC4PrereqAsString__ will need to be set
     */
    public static final int JCC3PrereqMajorVersion__ = 3;

    /**
     * The minimum JCC 3.x minor version needed for use.
     * NOTE: If the minimum version of JCC is changed then JCC3PrereqMajorVersion__,
     * JCC4PrereqMajorVersion__, JCC4PrereqMinorVersion__,
     * JCC3PrereqAsString__, and JCC4PrereqAsString__ will need to be set
     */
    public static final int JCC3PrereqMinorVersion__ = 57;

    /**
     * The minimum JCC 4.x major version needed for use.
     * NOTE: If the minimum version of JCC is changed then JCC3PrereqMajorVersion__,
     * JCC3PrereqMinorVersion__, JCC4PrereqMinorVersion__,
     * JCC3PrereqAsString__, and JCC4PrereqAsString__ will need to be set
     */
    public static final int JCC4PrereqMajorVersion__ = 4;
    
    /**
     * The minimum JCC 4.x minor version needed for use.
     * NOTE: If the minimum version of JCC is changed then JCC3PrereqMajorVersion__,
     * JCC3PrereqMinorVersion__, JCC4PrereqMajorVersion__,
     * JCC3PrereqAsString__, and JCC4PrereqAsString__ will need to be set
     */
    public static final int JCC4PrereqMinorVersion__ = 7;

    /**
     * The prerequisite JCC 3.x version (at major.minor level)
     * NOTE: If the minimum version of JCC is changed then JCC3PrereqMajorVersion__,
     * JCC3PrereqMinorVersion__, JCC4PrereqMajorVersion__,
     * JCC4PrereqMinorVersion__, and JCC4PrereqAsString__ will need to be set
     */
    public static final String JCC3PrereqAsString__ = "" + JCC3PrereqMajorVersion__ +
                                                                "." + JCC3PrereqMinorVersion__;

    /**
     * The prerequisite JCC 4.x version (at major.minor level)
     * NOTE: If the minimum version of JCC is changed then JCC3PrereqMajorVersion__,
     * JCC3PrereqMinorVersion__, JCC4PrereqMajorVersion__,
     * JCC4PrereqMinorVersion__, and JCC3PrereqAsString__ will need to be set
     */
    public static final String JCC4PrereqAsString__ = "" + JCC4PrereqMajorVersion__ +
                                                                "." + JCC4PrereqMinorVersion__;
    
    /**
     * The location the pureQuery runtime classes were loaded from, or null if unknown.
     */
    public static String pureQueryDriverPath_;

    /**
     * The location the JCC driver classes were loaded from, or null if unknown.
     */
    public static String jccDriverPath_;

    /**
     * The major version number for the XML Schema file.
     */
    public static final String xmlSchemaVersion_ = "3";

    // Local host IP address; stays "localhost" if no address could be determined
    public static String localHostAddress_ = "localhost";

    /**
     * Each step below falls back to a default value instead of throwing, so a missing license,
     * driver or network lookup never stops this class from loading.
     */
    static
    {
        // Determine the license state and the JCC level.
        loadLicense();
        loadJCCAndCheckPrerequisite();          

        // Store off the local host IP address                
        loadLocalHostAddress();
        
        // This is the jar or directory that holds the runtime's own classes, or null if it cannot
        // be found.
        pureQueryDriverPath_ = getPath (BuildVersion.class);
    }

    /**
     * Load license 
     */
    private static void loadLicense() 
    {
        // The two license checks are in separate try blocks, so a failure in one leaves the other
        // result unaffected.
        try
        {
            isLicensed_ = isLicensedX();
        }
        catch (Throwable thr)
        {
            // Treat as unlicensed if the license cannot be checked.
            isLicensed_ = false;
        }

        try
        {
            isExtendedInsightLicensed_ = isExtendedInsightLicensedX();
        }
        catch (Throwable thr)
        {            
            // Treat as unlicensed if the license cannot be checked.
            isExtendedInsightLicensed_ = false;
        }
    } 
    
    /** 
     * Indicate whether this product is licensed.
     * 
     * @return indication whether this product is licensed
     */
    private static boolean isLicensedX()
    {
        return License.isLicensed();
    }

    /**
     * Retrieve information about the localhost IP address.
     */
    private static void loadLocalHostAddress()
    {
        // Runs with this class's own permissions, so the lookups work under a security manager
        // even when the caller lacks network permissions.
        InetAddress localHostInetAddress =
            AccessController.doPrivileged(
                new PrivilegedAction<InetAddress>() 
                {
                    public InetAddress run() 
                    {                
                        try 
                        {
                            // Prefer the local host address if it is a global address.
                            InetAddress localHost = InetAddress.getLocalHost();
                            // A global address is one that is not loopback, link-local,
                            // site-local, wildcard or multicast.
                            if (meetsGlobalAddressRequirements (localHost))
                            {
                                return localHost;
                            }
                            
                            // Otherwise search all interfaces for a global address.
                            InetAddress nonLoopbackAddress = null;
                            for (Enumeration <NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces(); networkInterfaces.hasMoreElements(); ) 
                            {
                                NetworkInterface networkInterface = networkInterfaces.nextElement();
                                
                                for (Enumeration <InetAddress> inetAddresses = networkInterface.getInetAddresses(); inetAddresses.hasMoreElements(); ) 
                                {
                                    InetAddress address = inetAddresses.nextElement();
                                    if (meetsGlobalAddressRequirements (address))
                                    {
                                        return address;
                                    }

                                    // Loopback addresses are never kept. If only loopback
                                    // addresses exist, null is returned and the default
                                    // "localhost" stays.
                                    if (!address.isLoopbackAddress() && (null == nonLoopbackAddress))
                                    {
                                        // Remember the first non-loopback address as a fallback.
                                        nonLoopbackAddress = address;
                                    }
                                }
                            }
                            // No global address was found, so return the first non-loopback address seen.
                            return nonLoopbackAddress;
                        }
                        catch (Exception e) 
                        {
                            // The global logger may not be set up yet during class loading, so it
                            // is checked for null.
                            DataLogger logger = Log.getGlobalLogger();
                            if (null != logger)
                            {
                                logger.log(Level.FINER, "Unable to obtain localhost ipaddress", e);
                            }
                            return null;
                        }
                    }            
                }
            );
        // Null means no usable address was found, and localHostAddress_ keeps "localhost".
        if (null != localHostInetAddress)
        {
            localHostAddress_ = localHostInetAddress.getHostAddress();
        }
    }
    
    /**
     * True only when the address could be reached from outside the local network segment.
     */
    private static boolean meetsGlobalAddressRequirements(InetAddress hostAddress)
    {
        return (!hostAddress.isLoopbackAddress() &&
                !hostAddress.isLinkLocalAddress() &&
                !hostAddress.isSiteLocalAddress() &&
                !hostAddress.isAnyLocalAddress() &&
                !hostAddress.isMulticastAddress());    
    }

    private static boolean isExtendedInsightLicensedX()
    {
        return ExtendedInsightLicense.isLicensed();
    } 

    /**
     * Load JCC and check the prerequisite level.
     */
    private static void loadJCCAndCheckPrerequisite()
    {
        // Make sure that we have a driver
        try 
        {
            // Loading the driver class only checks that it is present. Any failure, including a
            // linkage error, counts as absent.
            Class.forName("com.ibm.db2.jcc.DB2Driver");
            isJCCPresent_ = true;
        }
        catch (Throwable thr)
        {
            isJCCPresent_ = false;
        }

        // Get the version information
        try
        {
            // Reflection lets this class compile and load when the driver is not on the classpath.
            // If any step fails, the fields set before it keep their values. For example,
            // jccDriverPath_ can be set while the version stays unknown.
            Class driverClass = Class.forName("com.ibm.db2.jcc.DB2Version");
            jccDriverPath_ = getPath (driverClass);
            Method method = driverClass.getMethod("getVersion");
            JCCVersionAsString_ = (String)method.invoke(null, (Object[]) null);  

            method = driverClass.getMethod("getMajorVersion");
            JCCMajorVersion_ = ((Integer)method.invoke(null, (Object[]) null)).intValue();
            method = driverClass.getMethod("getMinorVersion");
            JCCMinorVersion_ = ((Integer)method.invoke(null, (Object[]) null)).intValue();
            // Only majors 3 and 4 are accepted. For example, 3.58 and 4.7 pass, 3.56 and 4.6 fail,
            // and 5.0 fails too.
            if (((JCCMajorVersion_ == JCC3PrereqMajorVersion__) &&
                 (JCCMinorVersion_ >= JCC3PrereqMinorVersion__)) ||
                ((JCCMajorVersion_ == JCC4PrereqMajorVersion__) &&
                 (JCCMinorVersion_ >= JCC4PrereqMinorVersion__)))
            {
                isJCCAtPrerequisiteLevel_ = true;
            }           
        }
        catch (Throwable thr)
        {
            isJCCAtPrerequisiteLevel_ = false;
        }
    }

    // Returns the location (jar path without the entry part) the class was loaded from, or null if unknown.
    private static String getPath (Class cls)
    {
        try
        {
            // For a class loaded from a jar the resource path looks like
            // "file:/lib/x.jar!/a/B.class", and the part before "!" is returned. A bootstrap class
            // has no class loader and a missing resource gives null, so both cases end in the
            // catch and return null.
            String cn = cls.getName ();
            String rn = cn.replace ('.', '/') + ".class";
            String path = cls.getClassLoader ().getResource (rn).getPath ();
            int ix = path.indexOf ("!");
            if (ix < 0)
            {
                return path;
            }
            else
            {
                return path.substring (0, ix);
            }
        }
        catch (Throwable exception)
        {
            return null;
        }
    }

    /**
     * Indicate whether JCC is present and at a level that supports a functionality.
     * 
     * @param functionalityJCC3MinorVersion minimum JCC 3.x minor version supporting the functionality
     * @param functionalityJCC4MinorVersion minimum JCC 4.x minor version supporting the functionality
     * @return true if the functionality is available
     */
    public static boolean checkIfFunctionalityIsAvailableInJCCVersion(int functionalityJCC3MinorVersion,
                                                                      int functionalityJCC4MinorVersion)
    {
        // A driver at the prerequisite level always passes. Below that level, the minor version is
        // compared with the limit for its major. For example, driver 3.50 checked with (50, 5)
        // returns true.
        return isJCCPresent_ &&
               (isJCCAtPrerequisiteLevel_ ||
                ((3 == JCCMajorVersion_) && (JCCMinorVersion_ >= functionalityJCC3MinorVersion)) ||
                ((4 == JCCMajorVersion_) && (JCCMinorVersion_ >= functionalityJCC4MinorVersion)));
    }

    /**
     * Print the product name and version information, including the copyright and the
     * legal statement.
     * 
     * @param printWriter print writer to use
     */
    public static void printProductNameAndCopyrightInformation(PrintWriter printWriter)
    {
        // If no print writer was provided, then use a default one.
        if (null == printWriter)
        {
            // Auto-flush is on, so each println reaches standard output at once.
            printWriter = new PrintWriter(System.out, true);
        }  
        // Output is two blank lines, the product name and version, the short notice, then one
        // blank line.
        printWriter.println(); 
        printWriter.println(); 
        printWriter.println(DataVersion.getProductNameAndVersion());
        printWriter.println(copyrightNoticeForCommandLineOutput);
        printWriter.println(); 
    }
    
    /**
     * Check if the current runtime is compatible with the input XML Origin/version tuple.
     * 
     * @param originalRootElement the user-provided XML input
     * @throws XmlFormatNotSupported if the XML is missing or the origin is not supported
     * @throws RuntimeException if the schema version in XML is newer than the supported one
     */
    public static void checkCompatibilityOfXmlForClientOptmizer(Element originalRootElement)
    throws XmlFormatNotSupported
    {
        // Null is rejected here before the origin and version checks read the element.
        if(originalRootElement == null) {
            throw new XmlFormatNotSupported(Messages.getText("ERR_XML_FILE"));
        }
        checkOriginType(originalRootElement);

        // Converts the schema version text to a number, so "3" gives 3.
        int supportedXmlSchemaVersion = Integer.valueOf(xmlSchemaVersion_);
        // A missing version attribute is treated as newer than the supported version.
        int xmlVersionNo = Integer.MAX_VALUE; 
        if(originalRootElement.hasAttribute("version"))
        {
            // A version attribute that is not a number throws NumberFormatException, and the
            // caller receives it unchanged.
            xmlVersionNo = Integer.valueOf(originalRootElement.getAttribute("version"));
        }
        // Equal or older versions pass. With support for 3, a file marked "3" passes and "4" is
        // rejected.
        if(supportedXmlSchemaVersion < xmlVersionNo) // the schema version in XML is newer than the supported one
        {
            String toolsVersion = pureQueryProductName + " " + dataStudioVersion;
            // The message names the file's schema version and this product's tools version.
            throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(
                    Messages.getText("ERR_PROFILER_INCOMPAT_TOOLS", xmlVersionNo, toolsVersion), null, 10520);
        }
    }
    
    /**
     * Check if the current runtime supports the Origin in this XML processing request.
     * 
     * @param originalRootElement the user-provided XML input
     * @throws XmlFormatNotSupported if the origin is not supported
     */
    private static void checkOriginType(Element originalRootElement)
    throws XmlFormatNotSupported
    {
        // Repeats the caller's null check so this method is also safe to call on its own.
        if(originalRootElement == null) {
            throw new XmlFormatNotSupported(Messages.getText("ERR_XML_FILE"));
        }
        
        // The root tag must be exactly "programSet", with case and namespace prefix counted.
        if(!"programSet".equals(originalRootElement.getTagName()))
        {
            throw new XmlFormatNotSupported(Messages.getText("ERR_XML_FILE"));
        }
        
        // getElementsByTagName searches all descendants, not only direct children, and the first
        // match in document order is used.
        NodeList list = originalRootElement.getElementsByTagName("origin");
        if((list == null) || (list.getLength() <= 0)) {
            throw new XmlFormatNotSupported(Messages.getText("ERR_XML_FILE"));
        }
        
        Element elem = (Element)list.item(0);
        list = elem.getElementsByTagName("originType");
        // A missing originType is accepted. Only a value that is present and not in the list below
        // is rejected.
        if((list != null) && (list.getLength() > 0)) {
            elem = (Element)list.item(0);
            String originType = elem.getTextContent();
            // Matching is exact, with no trimming, so text with surrounding spaces or different
            // case is rejected.
            if(!"ClientOptimizer".equals(originType) &&
                    !"pureQueryCapture".equals(originType) &&
                    !"pureQueryCaptureCLI".equals(originType) &&
                    !"pureQueryCaptureDotNET".equals(originType)) {
                throw new XmlFormatNotSupported(Messages.getText("ERR_XML_ORIGIN_NOT_SUP", originType));
            }
        }
    }
}
