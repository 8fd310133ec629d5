// Stand-in for the data grid client's exception when a transaction cannot be applied to the grid.
package com.ibm.websphere.objectgrid.plugins;

import com.ibm.websphere.objectgrid.ObjectGridException;

public class TransactionCallbackException extends ObjectGridException {
    private static final long serialVersionUID = 1L;

    public TransactionCallbackException(String message, Throwable cause) {
        super(message, cause);
    }
}
