/*
 * Stateless, so every call returns the same constant answer.
 */
package com.ibm.pdq.runtime.license;

/**
 * The licence check of the runtime and its tools. This build carries no licence key, so
 * the product is never licensed.
 */
public class License {

    public static boolean isLicensed() {
        return false;
    }
}
