/*
 * Asks the appliance's process manager to power off or restart. Both a thrown BedrockException and
 * a refused request end as an IllegalStateException.
 */
package com.ibm.websphere.rainmaker.appliance.bedrock;

import com.ibm.bedrock.BedrockException;
import com.ibm.bedrock.processmanager.ProcessManagerUtils;

/**
 * Power control through the appliance's process manager, which takes the request and powers the
 * appliance off or restarts it.
 */
public class BedrockPower implements IPower {

    /**
     * The process manager's return code is checked, so a request it does not take is reported and
     * not ignored.
     */
    public void shutdown() {
        try {
            check(ProcessManagerUtils.requestShutdown());
        } catch (BedrockException e) {
            // Wraps the checked exception so callers of the interface method need not declare it.
            throw new IllegalStateException(e);
        }
    }

    public void reboot() {
        try {
            check(ProcessManagerUtils.requestReboot());
        } catch (BedrockException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A request the process manager did not take (not SHUTDOWN_SUCCESS) is an error. */
    private static void check(int rc) {
        if (rc != ProcessManagerUtils.SHUTDOWN_SUCCESS) {
            throw new IllegalStateException("power request refused: " + rc);
        }
    }
}
