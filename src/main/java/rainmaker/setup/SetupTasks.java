/*
 * Answers setup questions from the global context.
 */
package rainmaker.setup;

import zero.core.context.GlobalContext;

/**
 * Setup facts about the machine the back end runs on.
 */
public class SetupTasks {

    /**
     * True when the back end runs on the appliance itself (set at /config/rainmaker/onAppliance).
     */
    public static boolean onAppliance() {
        // Only a Boolean true counts; an unset value or the string "true" gives false.
        return Boolean.TRUE.equals(GlobalContext.zget("/config/rainmaker/onAppliance"));
    }
}
