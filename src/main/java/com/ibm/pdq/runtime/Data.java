package com.ibm.pdq.runtime;

import java.util.logging.Logger;

/**
 * A pureQuery data access object; the runtime logs its exceptions to its logger.
 */
public interface Data {
    /**
     * The logger of this object, or null when it has none.
     */
    Logger getLogger();
}
