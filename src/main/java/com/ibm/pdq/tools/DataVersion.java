package com.ibm.pdq.tools;

import com.ibm.pdq.runtime.internal.BuildVersion;
import com.ibm.pdq.runtime.internal.Configuration;
import com.ibm.pdq.runtime.internal.resources.Messages;

/**
 * Prints the product name and version of the runtime.
 */
public class DataVersion {

    /**
     * The product name, its version and the build.
     */
    public static String getProductNameAndVersion() {
        return Messages.getText("MSG_PRODUCTNAME_PRODUCTVERSION_BUILD", Configuration.pureQueryProductName, Configuration.dataStudioVersion, BuildVersion.version);
    }
}
