/*
 * Holds no state, so each call returns the same constant result.
 */
package com.ibm.pdq.runtime.license;

/**
 * The licence check of the Extended Insight feature. This build carries no licence key, so the
 * feature is never licensed.
 */
public class ExtendedInsightLicense {

    public static boolean isLicensed() {
        return false;
    }
}
