package com.ibm.pdq.runtime.exception;

/**
 * An exception containing details about a batch execution for update statements.
 * The update counts are passed to the constructor and may be changed later
 * through the setters.
 */
public class UpdateManyException extends DataRuntimeException {
    /**
     * Keep this value fixed so that previously serialized instances remain readable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The update counts that may be set from the values obtained during
     * execution.
     */
    private int[] updateCounts_;

    /**
     * The update counts that may be set from the values obtained during a
     * heterogeneous batch.
     */
    private int[][] heteroUpdateCounts_;

    /**
     * The main constructor. Creates an UpdateManyException with the provided
     * update counts.
     * 
     * @param message
     *            the message for the exception
     * @param cause
     *            the cause of the exception
     * @param line
     *            the representation of the location of the exception
     * @param runtimeVersion
     *            the runtime version to use
     * @param updateCounts
     *            the list of update counts
     * @param heteroUpdateCounts
     *            the list of heterogeneous update counts
     */
    protected UpdateManyException(String message, Throwable cause, int line, String runtimeVersion, int[] updateCounts,
                        int[][] heteroUpdateCounts) {
        super(message, cause, line, runtimeVersion);
        // The arrays are stored by reference, not copied, so later changes by the caller show
        // through this exception. Either array may be null.
        updateCounts_ = updateCounts;
        heteroUpdateCounts_ = heteroUpdateCounts;
    }

    /**
     * Retrieves the update counts list.
     * 
     * @return the update counts list
     */
    public int[] getUpdateCounts() {
        // Returns the stored array itself; changing its elements changes the counts this exception
        // reports. May be null.
        return updateCounts_;
    }

    /**
     * Sets the update count list.
     * 
     * @param updateCounts
     *            the update counts list
     */
    public void setUpdateCounts(int[] updateCounts) {
        // Replaces the stored reference; the passed array is not copied.
        this.updateCounts_ = updateCounts;
    }
    
    /**
     * Retrieves the heterogeneous update counts list.
     * 
     * @return the update counts list
     */
    public int[][] getHeterogeneousUpdateCounts() {
        // Returns the stored two-dimensional array itself, so element changes affect this
        // exception. May be null.
        return heteroUpdateCounts_;
    }

    /**
     * Sets the heterogeneous update count list.
     * 
     * @param heteroUpdateCounts
     *            the update counts list
     */
    public void setHeterogeneousUpdateCounts(int[][] heteroUpdateCounts) {
        // Replaces the stored reference; the passed array is not copied.
        this.heteroUpdateCounts_ = heteroUpdateCounts;
    }
}
