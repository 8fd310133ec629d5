/*
 * Creates the firmware upgrade implementation whose class name is read from the
 * /config/bedrock/firmware/impl setting. It loads that class reflectively and calls its
 * no-argument constructor, so each call returns a new instance. Any failure is logged only at
 * FINER and rethrown wrapped in a RuntimeException.
 */
package com.ibm.websphere.rainmaker.appliance.bedrock;

import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * A factory to get an implementation to do firmware upgrades.
 *
 */
public class FirmwareFactory {

    private static final String CLASS_NAME = FirmwareFactory.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);

    /**
     * Get a reference to an instance of IFirmware
     *
     * @return an instance of IFirmware
     */
    protected static IFirmware getInstance() {
        try {
            // Every Throwable from here on, such as a missing setting, an unknown class, a class
            // that is not an IFirmware, or an error in its constructor, reaches the catch below.
            String className = (String) GlobalContext.zget("/config/bedrock/firmware/impl");
            return (IFirmware) Class.forName(className).newInstance();
        }
        catch(Throwable th) {
            if (logger.isLoggable(Level.FINER)) {
                LogHelper.log(logger, Level.FINER, CLASS_NAME, "getInstance", "failed to create instance of IFirmware", th);
            }
            // The original error is kept as the cause, so callers see why creation failed even
            // when FINER logging is off.
            throw new RuntimeException(th);
        }
    }

}
