package com.ibm.pdq.tools;

/**
 * An option of a capture tool, or a pdq property, as offered to tooling.
 */
public interface PureQueryOption {

    /** The option or property name. */
    String getName();

    /** The help text. */
    String getHelpMessage();

    /** The usage text, e.g. "-rootPkgName rootPackageName". */
    String getUsageDescription();

    /** The values the option accepts, or null for a free-form value. */
    String[] getPredefinedValues();
}
