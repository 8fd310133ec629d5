/*
 * Wraps either a tool option or a profiler pdq property in the PureQueryOption view, copying the
 * name, help text, usage and predefined values at construction. The option constructor turns the
 * enum set of allowed values into strings, while the property constructor takes its array
 * directly.
 */
package com.ibm.pdq.tools.internal.optionsProcessing;

import com.ibm.pdq.tools.Configure;
import com.ibm.pdq.tools.PureQueryOption;
import com.ibm.pdq.tools.Tool;

import java.util.EnumSet;

/**
 * A tool option or pdq property as offered to tooling.
 */
public class PureQueryOptionImpl implements PureQueryOption {

    private final String name_;
    private final String helpMessage_;
    private final String usageDescription_;
    private final String[] predefinedValues_;

    public PureQueryOptionImpl(PossibleArgs possibleArg, Tool tool) {
        name_ = possibleArg.externalOptionName();
        helpMessage_ = possibleArg.helpMessage(tool);
        usageDescription_ = possibleArg.usageDescription(tool);
        // Null means the option has no fixed set of values, and getPredefinedValues then returns
        // null as well.
        EnumSet<PossibleArgs.PredefinedOptionValues> values = possibleArg.predefinedOptionValues();
        if (null == values) {
            predefinedValues_ = null;
        }
        else {
            predefinedValues_ = new String[values.size()];
            int i = 0;
            // An EnumSet iterates in enum declaration order, so the array follows that order.
            for (PossibleArgs.PredefinedOptionValues value : values) {
                predefinedValues_[i++] = value.getOptionValue();
            }
        }
    }

    public PureQueryOptionImpl(Configure.PossibleProfilerPdqProperies pdqProperty) {
        name_ = pdqProperty.propertyName();
        helpMessage_ = pdqProperty.helpMessage();
        usageDescription_ = pdqProperty.usageDescription();
        // The array is stored as returned by the property, with no copy made here.
        predefinedValues_ = pdqProperty.predefinedOptionValues();
    }

    public String getName() {
        return name_;
    }

    public String getHelpMessage() {
        return helpMessage_;
    }

    public String getUsageDescription() {
        return usageDescription_;
    }

    public String[] getPredefinedValues() {
        // Each call returns a new copy, so callers cannot change the stored values.
        return null == predefinedValues_ ? null : predefinedValues_.clone();
    }
}
