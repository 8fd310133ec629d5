/*
 * Command-line tool that prints one line with the product name, version and build. run checks the
 * arguments in order: the first help argument prints help, and the first unknown one prints an
 * error followed by help. Otherwise the version line is printed, so -version only passes the check
 * and changes nothing. main turns run's result into the exit status.
 */
package com.ibm.pdq.tools;

import com.ibm.pdq.runtime.internal.BuildVersion;
import com.ibm.pdq.runtime.internal.Configuration;
import com.ibm.pdq.runtime.internal.resources.Messages;
import com.ibm.pdq.tools.internal.optionsProcessing.Help;

import java.io.PrintWriter;

/**
 * Prints the product name and version of the runtime.
 */
public class DataVersion {

    /**
     * The arguments DataVersion accepts besides the help arguments.
     */
    public enum DataVersionPossibleArgs {
        VERSION("-version", "MSG_DATAVERSION_VERSION");

        private final String argument_;
        private final String helpMessageKey_;

        DataVersionPossibleArgs(String argument, String helpMessageKey) {
            argument_ = argument;
            helpMessageKey_ = helpMessageKey;
        }

        public String usageDescription() {
            return "[" + argument_ + "]";
        }

        public String helpMessage() {
            return Messages.getText(helpMessageKey_, argument_);
        }

        /**
         * Matching ignores case, so -VERSION is accepted; a null arg matches nothing and gives
         * null.
         */
        static DataVersionPossibleArgs fromArgument(String arg) {
            for (DataVersionPossibleArgs possibleArg : values()) {
                if (possibleArg.argument_.equalsIgnoreCase(arg)) {
                    return possibleArg;
                }
            }
            return null;
        }
    }

    /**
     * The product name, its version and the build, e.g. for the messages file's
     * MSG_PRODUCTNAME_PRODUCTVERSION_BUILD.
     */
    public static String getProductNameAndVersion() {
        return Messages.getText("MSG_PRODUCTNAME_PRODUCTVERSION_BUILD", Configuration.pureQueryProductName, Configuration.dataStudioVersion, BuildVersion.version);
    }

    public static void main(String[] args) {
        // The PrintWriter flushes on println, so the output is written before System.exit ends the
        // process.
        System.exit(run(args, new PrintWriter(System.out, true)));
    }

    /**
     * Runs DataVersion with args, writing to printWriter; returns the exit status, 0 on success.
     */
    static int run(String[] args, PrintWriter printWriter) {
        for (String arg : args) {
            if (Help.ARGS.isHelpRequest(arg)) {
                // Whichever comes first decides: for "-x -help" the unknown -x returns 1 before
                // help is reached.
                Help.displayHelp(Tool.DATA_VERSION, printWriter);
                return 0;
            }
            DataVersionPossibleArgs possibleArg = DataVersionPossibleArgs.fromArgument(arg);
            if (null == possibleArg) {
                printWriter.println(Messages.getText("ERR_OPTION_NOT_RECOGNIZED", arg));
                Help.displayHelp(Tool.DATA_VERSION, printWriter);
                return 1;
            }
        }
        printWriter.println(getProductNameAndVersion());
        return 0;
    }
}
