/*
 * Creates the power-control implementation whose class name is read from
 * /config/bedrock/power/impl, in the same way as the firmware factory. The named class must have a
 * no-argument constructor and implement IPower. Each call builds a new object, and any failure is
 * rethrown as a RuntimeException after optional FINER logging.
 */
package com.ibm.websphere.rainmaker.appliance.bedrock;

import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 *   A factory to get power control for the Bedrock appliance
 */
public class PowerFactory {

    private static final String CLASS_NAME = PowerFactory.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);

    /**
     *   Get a reference to an instance of IPower
     *   @return an instance of IPower
     */
    protected static IPower getInstance() {
        try {
            String className = (String) GlobalContext.zget("/config/bedrock/power/impl");
            // A value that is not a class name, or a class that is not an IPower, ends up in the
            // catch below.
            return (IPower) Class.forName(className).newInstance();
        }
        catch(Throwable th) {
            if (logger.isLoggable(Level.FINER)) {
                LogHelper.log(logger, Level.FINER, CLASS_NAME, "getInstance", "failed to create instance of IPower", th);
            }
            throw new RuntimeException(th);
        }
    }

}
