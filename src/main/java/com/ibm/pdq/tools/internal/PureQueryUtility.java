/*
 * Shared driver for the command-line tools named by the Tool constants GENERATOR, CONFIGURE,
 * BINDER and MERGE: it runs a subclass's work per artifact, prints per-artifact outcome messages
 * and a closing summary, and turns the tally into a process exit code. mainImpl calls the abstract
 * processAll, which is expected to call processSingleArtifactAndPrintResult for each
 * ArtifactOptionsSet, feed each UtilityResult to UtilityResults.addResult, and then call
 * printResults. processSingleArtifactAndPrintResult validates the artifact, runs the abstract
 * processSingleArtifact and routes the outcome to one of the print helpers. The helpers pick
 * localized Messages text by switching on tool_ and on the artifact's options, and all of them
 * write to the shared printWriter_.
 */
package com.ibm.pdq.tools.internal;

import com.ibm.pdq.runtime.exception.DataRuntimeException;
import com.ibm.pdq.runtime.exception.ExceptionFactory;
import com.ibm.pdq.runtime.internal.Configuration;
import com.ibm.pdq.runtime.internal.db.XmlFileHelper;
import com.ibm.pdq.runtime.internal.resources.Messages;
import com.ibm.pdq.tools.Tool;
import com.ibm.pdq.tools.internal.optionsProcessing.ArtifactOptionsSet;
import com.ibm.pdq.tools.internal.optionsProcessing.Help;
import com.ibm.pdq.tools.internal.optionsProcessing.OptionsProcessor;
import com.ibm.pdq.tools.internal.optionsProcessing.PossibleArgs;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Pattern;

/**
 * Most print and log helpers switch on tool_ and throw a tools DataRuntimeException for a tool
 * they do not handle, while printSingleArtifactStart prints nothing for tools other than BINDER.
 * Subclasses supply processAll for the whole run and processSingleArtifact for one artifact.
 */
public abstract class PureQueryUtility {

    /**
     * Selects the message variant in every tool switch below; it is final, so one instance serves
     * exactly one tool for its whole life.
     */
    protected final Tool tool_;

    /**
     * Receives all console output, including stack traces printed in place of thrown errors; it is
     * final and is never null after construction.
     */
    protected final PrintWriter printWriter_;

    /**
     * A null writer is replaced by an auto-flushing writer on System.out, so each println reaches
     * the console at once and no helper has to check for null.
     */
    protected PureQueryUtility(Tool tool, PrintWriter printWriter) {
        tool_ = tool;
        printWriter_ = null != printWriter ? printWriter : new PrintWriter(System.out, true);
    }

    /**
     * Returns the process exit code and never lets an exception escape, because any Throwable,
     * including one from the banner or from a null result of processAll, is turned into code 255.
     */
    public int mainImpl(String[] args) {
    	int exitValue;
        try {
            // The banner is printed inside the try, so a failure while printing it is reported and
            // mapped to 255 like any other.
            Configuration.printProductNameAndCopyrightInformation(printWriter_);

            UtilityResults utilityResults = processAll(args);

            // Example: 2 SUCCESS and 1 SKIP give 0; 1 FAIL plus 1 COMPLETED_WITH_ERRORS give 127,
            // because the COMPLETED_WITH_ERRORS test runs before the fallback; only FAIL results,
            // or generalFailure with no COMPLETED_WITH_ERRORS, give 255.
            if (utilityResults.noFailures()) {
                exitValue = 0;
            }
            else if (0 != utilityResults.getNumber(UtilityResultType.COMPLETED_WITH_ERRORS)) {
                exitValue = 127;
            }
            else {
                exitValue = 255;
            }
        }
        catch (Throwable t) {
            // Logging is wrapped in its own try so that a logger that fails only prints its stack
            // trace and does not stop the message, the trace and the 255 code below.
            try {
                // The logger is checked for null here because this handler may run before logging
                // is ready.
                if (ToolsLogger.getLogger() != null) {
                    ToolsLogger.getLogger().log(Level.SEVERE, t.getMessage());
                }
            }
            catch (Exception ex) {
                ex.printStackTrace(printWriter_);
            }
            // The message is printed before the trace so the user sees the short text first;
            // getMessage may be null, in which case println prints the word null.
            printWriter_.println(t.getMessage());
            t.printStackTrace(printWriter_);
            exitValue = 255;
        }
        return exitValue;
    }
    
    /**
     * Masks the password option's value inside the JVM launcher's sun.java.command system
     * property, so code that later reads that property sees asterisks. It does nothing when the
     * property is missing or empty, or when the lowercased command does not contain the option's
     * external name.
     */
    public static void hidePasswordInSystemProps() {
    	String commandProp = System.getProperty("sun.java.command");
        if (commandProp != null && commandProp.length() > 0) {
        	// This indexOf on the lowercased command is only a quick pre-test; the
        	// case-insensitive regex below does the actual finding and replacing.
        	int start = commandProp.toLowerCase().indexOf(PossibleArgs.PASSWORD.externalOptionName());
        	if (start > -1) {
        		//buffer the command
        		commandProp = commandProp + " ";
        		//there are spaces around what we want...
        		String expr = PossibleArgs.PASSWORD.externalOptionNameWithoutDash() + "[ \t\n]*[^ ]*";
        		// Only the option name without its dash is matched and rewritten, so the leading
        		// dash in the command stays as it was, and the value is replaced by five asterisks
        		// whatever its length.
        		String substitute = PossibleArgs.PASSWORD.externalOptionNameWithoutDash() + " *****";
        		// replaceAll masks every occurrence, in any letter case. The pattern takes the
        		// name, then any run of spaces, tabs or newlines (possibly none), then everything
        		// up to the next space.
        		commandProp = Pattern.compile(expr, Pattern.CASE_INSENSITIVE).
        			matcher(commandProp).replaceAll(substitute);
        		// The masked command is written back over the original property value; the
        		// unmasked text is not kept anywhere in this class.
        		System.setProperty("sun.java.command", commandProp);
            }      		
        }
    }
    
    /**
     * Runs the whole tool for the given arguments. mainImpl calls noFailures and getNumber on the
     * returned object, so a null return ends in the catch-all handler and exit code 255.
     */
    public abstract UtilityResults processAll(String[] args);

    /**
     * Handles one artifact end to end: separator, start message, type and option checks,
     * processing, an outcome message chosen by result type, and optional show-details output. With
     * throwExceptions false it always returns a result and reports problems only as printed text.
     * With it true, it prints everything first and then throws for any failure.
     */
    protected UtilityResult processSingleArtifactAndPrintResult(ArtifactOptionsSet artifactOptionsSet,
                                                                boolean throwExceptions) {
        // Starts as FAIL so that, if printing the separator or start message throws, the catch
        // below marks this same object FAIL and the caller still gets a failed result.
        UtilityResult utilityResult = new UtilityResult(UtilityResultType.FAIL);
        // Holds the exception to print in the FAIL case and to rethrow when throwExceptions is
        // set. It stays null when the failure came from invalid options or from
        // processSingleArtifact returning FAIL itself.
        DataRuntimeException thrownDataRuntimeException = null;
        try {
            printHorizontalLine();

            // Print "starting generation/binding/merge/etc"
            printSingleArtifactStart(artifactOptionsSet);
            // A wrong artifact type is a SKIP, not a failure: it is never processed, its reason is
            // printed by printSkipped, and noFailures still counts it as success.
            if (!artifactOptionsSet.isArtifactToProcessValidForThisTool()) {
                // Skip artifact
                utilityResult = new UtilityResult(UtilityResultType.SKIP);
                String ignoreMessage = getMessageForWrongArtifactType(tool_);
                utilityResult.reason = ignoreMessage;
            }
            else if (!artifactOptionsSet.checkIfOptionsAreValidAndLogWarningsForOptionsThatWillBeIgnored()) {
                utilityResult = new UtilityResult(UtilityResultType.FAIL);
                utilityResult.reason = artifactOptionsSet.getToolsOptionsErrorMessages(false, false);
            }
            else {
                try {
                    // Start processing artifact
                    logSingleArtifactStartOrEnd(true, artifactOptionsSet);
                    utilityResult = processSingleArtifact(artifactOptionsSet);
                    logSingleArtifactStartOrEnd(false, artifactOptionsSet);
                }
                catch (DataRuntimeException dre) {
                    // A DataRuntimeException is kept unchanged so its own message and code reach
                    // printFailure and any rethrow.
                    utilityResult = new UtilityResult(UtilityResultType.FAIL);
                    thrownDataRuntimeException = dre;
                }
                catch (Throwable t) {
                    // Any other Throwable is wrapped with this artifact's failure text, so what is
                    // printed and rethrown is always a DataRuntimeException with the cause
                    // attached.
                    utilityResult = new UtilityResult(UtilityResultType.FAIL);
                    thrownDataRuntimeException =
                        ExceptionFactory.createDataRuntimeExceptionForToolsOnly(getMessageForFailure(artifactOptionsSet), t,
                                                                                10800);
                }
            }

            // Exactly one print helper runs per artifact, chosen by the final result type, whether
            // that type came from processSingleArtifact or from the checks above.
            switch (utilityResult.utilityResultType) {
                case SUCCESS:
                    printSuccess(artifactOptionsSet);
                    break;
                case COMPLETED_WITH_WARNINGS:
                    printCompletionWithWarnings(artifactOptionsSet, utilityResult);
                    break;
                case COMPLETED_WITH_ERRORS:
                    printCompletionWithError(artifactOptionsSet, utilityResult);
                    break;
                // The stored exception is passed on so printFailure can print and log its stack
                // trace after the failure message; for an options failure it is null and only text
                // is printed.
                case FAIL:
                    // Print "generation/binding/merge failed" with message and stack trace
                    printFailure(thrownDataRuntimeException, utilityResult, artifactOptionsSet);
                    break;
                case SKIP:
                    // Print "Skipped package or artifact" with reason
                    printSkipped(artifactOptionsSet, utilityResult);
                    break;
                // Each of the five UtilityResultType constants has a case above; this throw guards
                // against a constant that has none, and the outer catch turns it into FAIL.
                default:
                    throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_INVALID_SWITCH_CASE",
                                                                                                   tool_), null,
                                                                          10801);
            }

            // Show-details runs for every outcome when the option is set; printShowDetails itself
            // decides to print nothing for skipped artifacts and failed binds.
            if (artifactOptionsSet.getOptionValueBoolean(PossibleArgs.SHOW_DETAILS)) {
                printShowDetails(artifactOptionsSet, utilityResult);
            }
        }
        catch (Throwable t) {
            // Anything thrown while checking, printing or showing details marks the same result
            // object FAIL, even one that processSingleArtifact reported as SUCCESS, and its stack
            // trace is printed here instead of through printFailure.
            utilityResult.utilityResultType = UtilityResultType.FAIL;
            thrownDataRuntimeException =
                t instanceof DataRuntimeException ?
                    (DataRuntimeException) t :
                    ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_GENERAL_ERROR"), t,
                                                                            10812);
            printWriter_.println();
            thrownDataRuntimeException.printStackTrace(printWriter_);
        }

        // Rethrowing happens only after all output is printed, so a caller that stops at the first
        // failure still leaves the full report on the console.
        if (throwExceptions) {
            if (null != thrownDataRuntimeException) {
                throw thrownDataRuntimeException;
            }
            else if (!utilityResult.noFailures()) {
                String message = getMessageForFailure(artifactOptionsSet);
                // Example: message "X failed" with a null reason gives the text "X failed"
                // followed by two spaces, since the reason becomes an empty string.
                String reason = null != utilityResult.reason ? utilityResult.reason : "";
                throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(message + "  " + reason, null,
                                                                              10811);
            }
        }

        // The returned object is the one the print helpers saw, so the caller can pass it to
        // UtilityResults.addResult and count it.
        return utilityResult;
    }

    /**
     * May throw anything; processSingleArtifactAndPrintResult turns a throw into a FAIL result, so
     * an implementation needs no catch of its own just to report failure.
     */
    protected abstract UtilityResult processSingleArtifact(ArtifactOptionsSet artifactOptionsSet) throws Exception;

    /**
     * Writes a FINE log line before or after processing, chosen by tool_, the options and the
     * artifact type; the text goes only to the log, not to printWriter_.
     */
    private void logSingleArtifactStartOrEnd(boolean isStartMessage, ArtifactOptionsSet artifactOptionsSet) {
        String artifactName = null;
        PossibleArgs artifactType = null;
        String requestedBasePackageName = null;
        if (null != artifactOptionsSet) {
            artifactName = artifactOptionsSet.getArtifactName();
            artifactType = artifactOptionsSet.getArtifactType();
            requestedBasePackageName = artifactOptionsSet.getArtifactPackage();
        }
        String message;
        switch (tool_) {
            case GENERATOR:
                if (isStartMessage) {
                    message = "generating: " + artifactName;
                }
                else {
                    message = "generation complete: " + artifactName;
                }
                break;
            case CONFIGURE:
                if (isStartMessage) {
                    message = "configuring: " + artifactName;
                }
                else {
                    message = "configure complete: " + artifactName;
                }
                break;
            case BINDER:
                // For BINDER the verify test is the presence of any VERIFY_PACKAGES value, and
                // verifying wins over GENERATE_DBRM, which is forced false whenever verify is
                // present.
                boolean verifyPackages = null != artifactOptionsSet.getOptionOrArtifactMultipleValues(PossibleArgs.VERIFY_PACKAGES);
                boolean generateDBRM =
                    !verifyPackages && artifactOptionsSet.getOptionValueBoolean(PossibleArgs.GENERATE_DBRM);
                if (verifyPackages) {
                    if (isStartMessage) {
                        if (null != requestedBasePackageName) {
                            message = "begin verifying the package '" + requestedBasePackageName + "' in '" + artifactName + "'";
                        }
                        else {
                            message = "begin verifying packages: " + artifactName;
                        }
                    }
                    else {
                        if (null != requestedBasePackageName) {
                            message = "completed verifying the package '" + requestedBasePackageName + "' in '" + artifactName + "'";
                        }
                        else {
                            message = "completed verifying packages: " + artifactName;
                        }
                    }
                }
                else if (generateDBRM) {
                    if (isStartMessage) {
                        if (null != requestedBasePackageName) {
                            message = "begin generating DBRM: " + artifactName;
                        }
                        else {
                            message = "begin generating DBRM: " + artifactName;
                        }
                    }
                    else {
                        if (null != requestedBasePackageName) {
                            message = "completed generating DBRMs: " + artifactName;
                        }
                        else {
                            message = "completed generating DBRMs: " + artifactName;
                        }
                    }
                }
                else if (PossibleArgs.PUREQUERY_XML_FILE == artifactType) {
                    if (isStartMessage) {
                        if (null != requestedBasePackageName) {
                            message = Messages.getText("MSG_BEGIN_BIND_PACKAGE", requestedBasePackageName, artifactName);
                        }
                        else {
                            message = Messages.getText("MSG_BIND_XML_BEGIN", artifactName);
                        }
                    }
                    else {
                        if (null != requestedBasePackageName) {
                            message = Messages.getText("MSG_SUCCESS_BIND_PACKAGE", requestedBasePackageName, artifactName);
                        }
                        else {
                            message = Messages.getText("MSG_BIND_SUCC", artifactName);
                        }
                    }
                }
                else if (PossibleArgs.INTERFACE == artifactType) {
                    if (isStartMessage) {
                        message = Messages.getText("MSG_BIND_XML_BEGIN", artifactName);
                    }
                    else {
                        message = Messages.getText("MSG_BIND_SUCC", artifactName);
                    }
                }
                else {
                    // Any other artifact type gets plain untranslated text naming the artifact.
                    if (isStartMessage) {
                        message = "begin binding: " + artifactName;
                    }
                    else {
                        message = "completed binding: " + artifactName;
                    }
                }
                break;
            case MERGE:
                if (isStartMessage) {
                    message = "Merging the input files to create the output file: " + artifactName;
                }
                else {
                    message = "Merge complete. Merged file contents written to " + artifactName;
                }
                break;
            // Only the four tools above are handled; any other value throws, and the thrown error
            // propagates to the caller of processSingleArtifactAndPrintResult's inner try.
            default:
                throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_INVALID_SWITCH_CASE",
                                                                                               tool_), null,
                                                                              10802);
        }

        ToolsLogger.getLogger().log(Level.FINE, message);
    }

    /**
     * SUCCESS, COMPLETED_WITH_WARNINGS and SKIP count as no failure in both noFailures methods;
     * FAIL and COMPLETED_WITH_ERRORS are failures, and COMPLETED_WITH_ERRORS alone makes mainImpl
     * return 127 instead of 255.
     */
    public enum UtilityResultType {
        SUCCESS,
        FAIL,
        COMPLETED_WITH_ERRORS,
        COMPLETED_WITH_WARNINGS,
        SKIP
    }

    /**
     * Mutable outcome of one artifact. The print helpers read its reason, printShowDetails reads
     * its package count and XML helper, and UtilityResults counts its type and takes its generated
     * code.
     */
    public static class UtilityResult {

        /**
         * Public and mutable; processSingleArtifactAndPrintResult overwrites it with FAIL when
         * something throws after processing.
         */
        public UtilityResultType utilityResultType;

        public UtilityResult(UtilityResultType utilityResultType) {
            this.utilityResultType = utilityResultType;
        }

        /**
         * Explanation printed under the outcome message by printSkipped, printFailure and the
         * completion printers, and appended to the exception text when a failure is rethrown; null
         * means no extra line.
         */
        public String reason = null;
        /**
         * Collected by UtilityResults.addResult, which accepts generated code from at most one
         * result per run.
         */
        public String generatedCode = null;
        /**
         * When set, printShowDetails prints this as the input package count instead of asking the
         * XML helper.
         */
        public Integer inputPackageCount = null;
        /**
         * When set, printShowDetails reads counts from this helper instead of parsing the artifact
         * file again.
         */
        public XmlFileHelper xmlFileHelper = null;

        /**
         * Example: a SKIP result reports no failure, while COMPLETED_WITH_ERRORS reports a failure
         * even though processing finished.
         */
        public boolean noFailures() {
            switch (utilityResultType) {
                case SUCCESS:
                case COMPLETED_WITH_WARNINGS:
                case SKIP:
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * Prints a blank line, a rule of equals signs and another blank line; it separates artifacts
     * and comes before the summary block in printResults.
     */
    protected void printHorizontalLine() {
        String horizontalLine_ = "================================================================================";
        printWriter_.println();
        printWriter_.println(horizontalLine_);
        printWriter_.println();
    }

    /**
     * Prints the per-artifact start message, but only for BINDER; for other tools the message
     * stays null and nothing is printed. Verify mode is read as a predefined value, so DETAIL and
     * SUMMARY get their own texts.
     */
    private void printSingleArtifactStart(ArtifactOptionsSet artifactOptionsSet) {
        String artifactName = null;
        PossibleArgs artifactType = null;
        PossibleArgs.PredefinedOptionValues verifyPackages = null;
        boolean generateDBRM = false;
        String requestedBasePackageName = null;
        if (null != artifactOptionsSet) {
            artifactName = artifactOptionsSet.getArtifactName();
            artifactType = artifactOptionsSet.getArtifactType();
            verifyPackages =
                artifactOptionsSet.getOptionValueFromPredefinedOptionValues(PossibleArgs.VERIFY_PACKAGES);
            generateDBRM = artifactOptionsSet.getOptionValueBoolean(PossibleArgs.GENERATE_DBRM);
            requestedBasePackageName = artifactOptionsSet.getArtifactPackage();
        }
        String message;
        switch (tool_) {
            case BINDER:
                if (PossibleArgs.PredefinedOptionValues.DETAIL == verifyPackages) {
                    if (null != requestedBasePackageName) {
                        message =
                            Messages.getText("MSG_START_BIND_VERIFY_DETAIL_PACKAGE", requestedBasePackageName, artifactName);
                    }
                    else {
                        message = Messages.getText("MSG_VERIFY_PKG_DETAIL", artifactName);
                    }
                }
                else if (PossibleArgs.PredefinedOptionValues.SUMMARY == verifyPackages) {
                    if (null != requestedBasePackageName) {
                        message =
                            Messages.getText("MSG_START_BIND_VERIFY_SUMMARY_PACKAGE", requestedBasePackageName,
                                             artifactName);
                    }
                    else {
                        message = Messages.getText("MSG_VERIFY_PKG_SUMMARY", artifactName);
                    }
                }
                else if (null != verifyPackages) {
                    throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_INVALID_SWITCH_CASE",
                                                                                                   verifyPackages), null,
                                                                                  10803);
                }
                else if (generateDBRM) {
                    message = Messages.getText("MSG_DBRM_START");
                }
                else if (PossibleArgs.PUREQUERY_XML_FILE == artifactType) {
                    if (null != requestedBasePackageName) {
                        message = Messages.getText("MSG_BEGIN_BIND_PACKAGE", requestedBasePackageName, artifactName);
                    }
                    else {
                        message = Messages.getText("MSG_BIND_XML_BEGIN", artifactName);
                    }
                }
                else {
                    message = Messages.getText("MSG_BEGIN_BIND_ARTIFACT", artifactName);
                }
                break;
            default:
                message = null;
                break;
        }
        // A blank line follows the start message so processing output starts on a separate line.
        if (null != message) {
            printWriter_.println(message);
            printWriter_.println();
        }
    }

    /**
     * Prints why an artifact was skipped, using the tool-specific message key; a null reason is
     * passed as an empty string so the message text never shows null.
     */
    private void printSkipped(ArtifactOptionsSet artifactOptionsSet, UtilityResult utilityResult) {
        String artifactName = null;
        String requestedBasePackageName = null;
        if (null != artifactOptionsSet) {
            artifactName = artifactOptionsSet.getArtifactName();
            requestedBasePackageName = artifactOptionsSet.getArtifactPackage();
        }
        String reasonMessage = null != utilityResult.reason ? utilityResult.reason : "";
        String message;
        switch (tool_) {
            case GENERATOR:
                message = Messages.getText("MSG_SKIP_GENERATOR_ARTIFACT", artifactName, reasonMessage);
                break;
            case CONFIGURE:
                message = Messages.getText("MSG_SKIP_CONFIGURE_ARTIFACT", artifactName, reasonMessage);
                break;
            case BINDER:
                // BINDER names the requested package in the message when one was given.
                if (null != requestedBasePackageName) {
                    message =
                        Messages.getText("MSG_SKIP_BINDER_PACKAGE", requestedBasePackageName, artifactName, reasonMessage);
                }
                else {
                    message = Messages.getText("MSG_SKIP_BINDER_ARTIFACT", artifactName, reasonMessage);
                }
                break;
            case MERGE:
                message = Messages.getText("MSG_SKIP_MERGE_ARTIFACT", artifactName, reasonMessage);
                break;
            default:
                throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_INVALID_SWITCH_CASE",
                                                                                               tool_), null,
                                                                              10804);
        }
        printWriter_.println(message);
    }

    /**
     * Prints option warnings first and then the tool's success message, each after a blank line.
     * When the binder verified packages the message is empty, so only the warnings appear.
     */
    private void printSuccess(ArtifactOptionsSet artifactOptionsSet) {
        String artifactName = null;
        String requestedBasePackageName = null;
        PossibleArgs.PredefinedOptionValues verifyPackages = null;
        boolean generateDBRM = false;
        if (null != artifactOptionsSet) {
            artifactName = artifactOptionsSet.getArtifactName();
            verifyPackages =
                artifactOptionsSet.getOptionValueFromPredefinedOptionValues(PossibleArgs.VERIFY_PACKAGES);
            generateDBRM = artifactOptionsSet.getOptionValueBoolean(PossibleArgs.GENERATE_DBRM);
            requestedBasePackageName = artifactOptionsSet.getArtifactPackage();
        }
        String message;
        switch (tool_) {
            case GENERATOR:
                message = Messages.getText("MSG_GEN_SUCC", artifactName);
                break;
            case CONFIGURE:
                message = Messages.getText("MSG_CONFIGURE_SUCC", artifactName);
                break;
            case BINDER:
                // Verify output already reported the outcome, so the empty message makes the check
                // further down print nothing.
                if (null != verifyPackages) {
                    // Verify printed the summary or detail information - don't repeat "success" message
                    message = "";
                }
                else if (generateDBRM) {
                    if (null != requestedBasePackageName) {
                        message =
                            Messages.getText("MSG_SUCCESS_BIND_GENERATEDBRM_PACKAGE", requestedBasePackageName, artifactName);
                    }
                    else {
                        message = Messages.getText("MSG_SUCCESS_BIND_GENERATEDBRM_ARTIFACT", artifactName);
                    }
                }
                else {
                    if (null != requestedBasePackageName) {
                        message = Messages.getText("MSG_SUCCESS_BIND_PACKAGE", requestedBasePackageName, artifactName);
                    }
                    else {
                        message = Messages.getText("MSG_BIND_SUCC", artifactName);
                    }
                }
                break;
            case MERGE:
                message = Messages.getText("MSG_MERGE_SUCC");
                break;
            default:
                throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_INVALID_SWITCH_CASE",
                                                                                               tool_), null,
                                                                              10375);
        }
        // Print warnings for options that will be ignored ("option X will be ignored")
        String toolsOptionsErrorMessages = artifactOptionsSet.getToolsOptionsErrorMessages(true, false);
        // getToolsOptionsErrorMessages(true, false) yields the ignored-option warnings; null or
        // empty text prints nothing, not even a blank line.
        if ((null != toolsOptionsErrorMessages) && (0 < toolsOptionsErrorMessages.length())) {
            printWriter_.println();
            printWriter_.println(toolsOptionsErrorMessages);
        }

        // An empty message, as in the verify case, is skipped so no stray blank line is printed.
        if ((null != message) && (0 < message.length())) {
            printWriter_.println();
            printWriter_.println(message);
        }
    }

    /**
     * Only BINDER can finish with warnings, and any other tool throws. The message names the
     * package and artifact, only the artifact, or neither: an empty artifact name counts as
     * missing, and a package is named only together with an artifact. The output order is option
     * warnings, then the message, then the reason.
     */
    private void printCompletionWithWarnings(ArtifactOptionsSet artifactOptionsSet, UtilityResult utilityResult) {
        String artifactName = null;
        String requestedBasePackageName = null;
        if (null != artifactOptionsSet) {
            artifactName = artifactOptionsSet.getArtifactName();
            requestedBasePackageName = artifactOptionsSet.getArtifactPackage();
        }

        // A null result or a null reason both mean no reason line is printed.
        String reasonMessage = null != utilityResult ? utilityResult.reason : null;

        boolean includeArtifactName = (null != artifactName) && (0 < artifactName.length());
        String message = "";

        switch (tool_) {
            case BINDER:
                if (includeArtifactName && (null != requestedBasePackageName)) {
                    message =
                        Messages.getText("MSG_COMPLETED_WITH_WARNINGS_BIND_PACKAGE", requestedBasePackageName, artifactName);
                }
                else if (includeArtifactName) {
                    message = Messages.getText("MSG_COMPLETED_WITH_WARNINGS_BIND_ARTIFACT", artifactName);
                }
                else {
                    message = Messages.getText("MSG_COMPLETED_WITH_WARNINGS_BIND");
                }

                // Print warnings for options that will be ignored ("option X will be ignored")
                String toolsOptionsErrorMessages = artifactOptionsSet.getToolsOptionsErrorMessages(true, false);
                if ((null != toolsOptionsErrorMessages) && (0 < toolsOptionsErrorMessages.length())) {
                    printWriter_.println();
                    printWriter_.println(toolsOptionsErrorMessages);
                }

                printWriter_.println();
                printWriter_.println(message);
                if (null != reasonMessage) {
                    printWriter_.println();
                    printWriter_.println(reasonMessage);
                }
                break;
            default:
                throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_INVALID_SWITCH_CASE",
                                                                                               tool_), null,
                                                                              10822);
        }
    }

    /**
     * Same layout and rules as printCompletionWithWarnings, with the completed-with-errors message
     * keys; only BINDER is handled and any other tool throws.
     */
    private void printCompletionWithError(ArtifactOptionsSet artifactOptionsSet, UtilityResult utilityResult) {
        String artifactName = null;
        String requestedBasePackageName = null;
        if (null != artifactOptionsSet) {
            artifactName = artifactOptionsSet.getArtifactName();
            requestedBasePackageName = artifactOptionsSet.getArtifactPackage();
        }

        String reasonMessage = null != utilityResult ? utilityResult.reason : null;

        boolean includeArtifactName = (null != artifactName) && (0 < artifactName.length());
        String message = "";

        switch (tool_) {
            case BINDER:
                if (includeArtifactName && (null != requestedBasePackageName)) {
                    message =
                        Messages.getText("MSG_COMPLETED_WITH_ERRORS_BIND_PACKAGE", requestedBasePackageName, artifactName);
                }
                else if (includeArtifactName) {
                    message = Messages.getText("MSG_BIND_COMPLETED_WITH_ERRORS_FOR_ARTIFACT", artifactName);
                }
                else {
                    message = Messages.getText("MSG_BIND_COMPLETED_WITH_ERRORS");
                }

                // Print warnings for options that will be ignored ("option X will be ignored")
                String toolsOptionsErrorMessages = artifactOptionsSet.getToolsOptionsErrorMessages(true, false);
                if ((null != toolsOptionsErrorMessages) && (0 < toolsOptionsErrorMessages.length())) {
                    printWriter_.println();
                    printWriter_.println(toolsOptionsErrorMessages);
                }

                printWriter_.println();
                printWriter_.println(message);
                if (null != reasonMessage) {
                    printWriter_.println();
                    printWriter_.println(reasonMessage);
                }

                break;
            default:
                throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_INVALID_SWITCH_CASE",
                                                                                               tool_), null,
                                                                              10823);
        }
    }

    /**
     * Prints, in order: the reason, the option errors, the failure message, the stack trace and
     * finally the usage hint, each after a blank line. It accepts any number of option sets so it
     * can also report failures not tied to one artifact. Any error raised while reporting is
     * printed as a stack trace rather than thrown.
     */
    protected void printFailure(DataRuntimeException dre, UtilityResult utilityResult, ArtifactOptionsSet... artifactOptionsSets) {
    	try {
            String message = getMessageForFailure(artifactOptionsSets);
            // The single-artifact test picks both the failure text and the second argument of
            // getToolsOptionsErrorMessages, which is true only when the failure is not for one
            // named artifact.
            boolean isForSingleArtifact = isForSingleArtifact(artifactOptionsSets);
            String usageMessage = Messages.getText("MSG_USAGE", Help.ARGS.defaultArgumentName());
            String reasonMessage = null != utilityResult ? utilityResult.reason : null;

            String toolsOptionsErrorMessages;
            // Only the first option set is consulted for option errors, even when several are
            // passed.
            if ((null != artifactOptionsSets) && (0 < artifactOptionsSets.length)) {
                // Print errors for why the options are not valid ("option X is not supported", "option Y requires option Z", conflicting options, too many artifacts)
                toolsOptionsErrorMessages = artifactOptionsSets[0].getToolsOptionsErrorMessages(false, !isForSingleArtifact);
            }
            else {
                toolsOptionsErrorMessages = null;
            }
            boolean optionsErrorMessagesFound =
                (null != toolsOptionsErrorMessages) && (0 != toolsOptionsErrorMessages.length());

            // The reason is printed only when it differs from the option errors. Example: an
            // options failure from processSingleArtifactAndPrintResult stores exactly
            // getToolsOptionsErrorMessages(false, false) as the reason, so that text appears once,
            // not twice.
            if ((null != reasonMessage) && !reasonMessage.equals(toolsOptionsErrorMessages)) {
                printWriter_.println();
                printWriter_.println(reasonMessage);
            }
            if (optionsErrorMessagesFound) {
                printWriter_.println();
                printWriter_.println(toolsOptionsErrorMessages);
            }
            if ((null != message) && (0 != message.length())) {
                printWriter_.println();
                printWriter_.println(message);
            }
            // The exception is both printed with its trace and logged at FINE with the exception
            // attached, so the log keeps the trace as well.
            if (null != dre) {
                printWriter_.println();
                dre.printStackTrace(printWriter_);
                ToolsLogger.getLogger().log(Level.FINE, dre.getMessage(), dre);
            }
            // The usage hint comes last, and only when option errors were printed, since it is
            // advice about the command line.
            if (optionsErrorMessagesFound) {
                printWriter_.println();
                printWriter_.println(usageMessage);
            }
        }
        catch (Throwable t) {
            // Non-DataRuntimeException errors are wrapped so a uniform stack trace is printed;
            // nothing propagates to the caller.
            DataRuntimeException e =
                (t instanceof DataRuntimeException) ?
                    (DataRuntimeException) t :
                    ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_GENERAL_ERROR"), t,
                                                                            10813);
            printWriter_.println();
            e.printStackTrace(printWriter_);
        }
    }

    /**
     * Chooses the failure text by tool, by whether it is for one named artifact, and for BINDER by
     * verify mode, DBRM generation and requested package, reading options only from the first set.
     * It never returns null: if no text was chosen, or choosing it threw, the general error text
     * is returned.
     */
    protected String getMessageForFailure(ArtifactOptionsSet... artifactOptionsSets) {
        String message = null;
        try {
            PossibleArgs.PredefinedOptionValues verifyPackages = null;
            boolean generateDBRM = false;
            String artifactName = null;
            String requestedBasePackageName = null;
            boolean isForSingleArtifact = isForSingleArtifact(artifactOptionsSets);
            if ((null != artifactOptionsSets) && (0 < artifactOptionsSets.length)) {
                verifyPackages =
                    artifactOptionsSets[0].getOptionValueFromPredefinedOptionValues(PossibleArgs.VERIFY_PACKAGES);
                generateDBRM = artifactOptionsSets[0].getOptionValueBoolean(PossibleArgs.GENERATE_DBRM);
                artifactName = artifactOptionsSets[0].getArtifactName();
                requestedBasePackageName = artifactOptionsSets[0].getArtifactPackage();
            }
            switch (tool_) {
                case GENERATOR:
                    if (isForSingleArtifact) {
                        message = Messages.getText("MSG_GEN_FAIL", artifactName);
                    }
                    else {
                        message = Messages.getText("MSG_FAILURE_GENERATOR_NO_COLON");
                    }
                    break;
                case CONFIGURE:
                    if (isForSingleArtifact) {
                        message = Messages.getText("MSG_CONFIGURE_FAIL", artifactName);
                    }
                    else {
                        message = Messages.getText("ERR_PREBIND");
                    }
                    break;
                case BINDER:
                    // For one artifact, verify takes precedence over DBRM, and a requested package
                    // adds the package name to the text.
                    if (isForSingleArtifact) {
                        if (null != verifyPackages) {
                            if (null != requestedBasePackageName) {
                                message =
                                    Messages.getText("MSG_FAILURE_BIND_VERIFY_SINGLE_PACKAGE", requestedBasePackageName,
                                                     artifactName);
                            }
                            else {
                                message = Messages.getText("MSG_BIND_VERIFY_FAIL", artifactName);
                            }
                        }
                        else if (generateDBRM) {
                            if (null != requestedBasePackageName) {
                                message =
                                    Messages.getText("MSG_FAILURE_BIND_GENERATEDBRM_FAIL_PACKAGE",
                                                     requestedBasePackageName, artifactName);
                            }
                            else {
                                message = Messages.getText("MSG_FAILURE_BIND_GENERATEDBRM_FAIL_ARTIFACT", artifactName);
                            }
                        }
                        else {
                            if (null != requestedBasePackageName) {
                                message = Messages.getText("MSG_FAILURE_BIND_PACKAGE", requestedBasePackageName, artifactName);
                            }
                            else {
                                message = Messages.getText("MSG_BIND_FAIL", artifactName);
                            }
                        }
                    }
                    else {
                        // With zero or several option sets, or one without an artifact name, the
                        // generic texts are used, with the same verify-then-DBRM precedence.
                        if (null != verifyPackages) {
                            message = Messages.getText("MSG_BIND_VERIFY_FAIL2");
                        }
                        else if (generateDBRM) {
                            message = Messages.getText("MSG_FAILURE_BIND_GENERATEDBRM_FAIL");
                        }
                        else {
                            message = Messages.getText("MSG_FAILURE_BIND_NO_COLON");
                        }
                    }
                    break;
                case MERGE:
                    if (isForSingleArtifact) {
                        message = Messages.getText("MSG_FAILURE_MERGE_ARTIFACT", artifactName);
                    }
                    else {
                        message = Messages.getText("MSG_FAILURE_MERGE_NO_COLON");
                    }
                    break;
                default:
                    throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_INVALID_SWITCH_CASE",
                                                                                                   tool_), null,
                                                                                  10809);
            }
        }
        catch (Throwable t) {
            // An error here is printed as a stack trace and message stays null, so the fallback
            // below supplies the text.
            DataRuntimeException e =
                (t instanceof DataRuntimeException) ?
                    (DataRuntimeException) t :
                    ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_GENERAL_ERROR"), t,
                                                                            10814);
            printWriter_.println();
            e.printStackTrace(printWriter_);
        }
        // The fallback also covers a null returned by Messages.getText.
        if (null == message) {
            message = Messages.getText("ERR_GENERAL_ERROR");
        }
        return message;
    }

    /**
     * Example: one set with an artifact name gives true; one set without a name gives false; two
     * sets, an empty array or a null array give false.
     */
    private boolean isForSingleArtifact(ArtifactOptionsSet... artifactOptionsSets) {
        return (null != artifactOptionsSets) && (1 == artifactOptionsSets.length) &&
               (null != artifactOptionsSets[0].getArtifactName());
    }

    /**
     * Prints package and statement counts for a pureQuery XML artifact after CONFIGURE or BINDER.
     * A non-XML input prints an error line instead, and counts are limited to the requested
     * package when one is set. Every message is also logged at INFO, and any failure is rethrown
     * as a show-details error.
     */
    private void printShowDetails(ArtifactOptionsSet argManager, UtilityResult utilityResult) {
        String artifactName = null;
        String requestedBasePackageName = null;
        PossibleArgs artifactType = null;
        if (null != argManager) {
            artifactName = argManager.getArtifactName();
            requestedBasePackageName = argManager.getArtifactPackage();
            artifactType = argManager.getArtifactType();
        }
        try {
            // Skipped artifacts show nothing, and for BINDER a result with a failure shows nothing
            // either; other tools show details even after a failure.
            if (     UtilityResultType.SKIP == utilityResult.utilityResultType
            	  || (Tool.BINDER == tool_) && (Tool.BINDER == tool_ && !utilityResult.noFailures())) {
                // Nothing to show for skipped artifacts or failed binds
            } else if ((PossibleArgs.PUREQUERY_XML_FILE != artifactType) && (PossibleArgs.OUTPUT_PUREQUERY_XML != artifactType)) {
                // Only pureQuery XML input and output types carry counts, so other types get an
                // explanatory error line printed and logged instead.
                printWriter_.println();
                printMessageAndLog(Messages.getText("ERR_SHOW_DETAILS_SPECIFIED_WITH_INTERFACE_INPUT_TYPE", artifactName));
            }
            else {
                // The helper already built during processing is reused when the result carries
                // one, so the file is parsed only when it does not.
                XmlFileHelper xmlHelper = utilityResult.xmlFileHelper;
                if (null == xmlHelper) {
                    xmlHelper = new XmlFileHelper();
                    // Without a helper, the artifact name is treated as a file path and parsed
                    // here; the null stream makes the helper read from the file.
                    xmlHelper.initRootElementForXmlDocument(new File(artifactName), (InputStream)null);
                }

                // If there is more than one artifact, it is possible that the current one does not contain the
                // specified package. If the package is not in this artifact, skip it.
                if ((null == requestedBasePackageName) || xmlHelper.isPackageInPureQueryXml(requestedBasePackageName)) {
                    // The result's own input package count, when set, wins over a count read from
                    // the XML.
                    int inputPackageCount =
                        null != utilityResult.inputPackageCount ? utilityResult.inputPackageCount.intValue() :
                                                                  xmlHelper.getPackageCount(requestedBasePackageName);

                    printWriter_.println();
                    printMessageAndLog(Messages.getText("MSG_SHOW_DETAILS_START"));
                    printWriter_.println();

                    printMessageAndLog(Messages.getText("MSG_SHOW_DETAILS_PACKAGE_INPUT", inputPackageCount));
                    printMessageAndLog(Messages.getText("MSG_SHOW_DETAILS_STATEMENTS_INPUT",
                                                        xmlHelper.getStatementInputCount(requestedBasePackageName)));
                    printMessageAndLog(Messages.getText("MSG_SHOW_DETAILS_DDLCOUNT",
                                                        xmlHelper.getDDLStatementCount(requestedBasePackageName)));
                    printMessageAndLog(Messages.getText("MSG_SHOW_DETAILS_ISBINDABLE_FALSE_PACKAGES_OUTPUT",
                                                        xmlHelper.getIsBindableFalsePackagesCount(requestedBasePackageName)));
                    printMessageAndLog(Messages.getText("MSG_SHOW_DETAILS_ISBINDABLE_FALSE_STATEMENTS",
                                                        xmlHelper.getIsBindablefalseStatementsCount(requestedBasePackageName)));

                    // Bound counts are totals minus non-bindable ones. Example: 5 packages with 2
                    // marked not bindable print 3 bound packages, and 40 statements with 6 not
                    // bindable print 34 bound statements.
                    switch (tool_) {
                        case BINDER:
                            printMessageAndLog(Messages.getText("MSG_SHOW_DETAILS_ROOTPACKAGES_BOUND",
                                                                xmlHelper.getPackageCount(requestedBasePackageName) -
                                                                xmlHelper.getIsBindableFalsePackagesCount(requestedBasePackageName)));
                            printMessageAndLog(Messages.getText("MSG_SHOW_DETAILS_STATEMENT_BOUND_COUNT",
                                                                xmlHelper.getStatementInputCount(requestedBasePackageName) -
                                                                xmlHelper.getIsBindablefalseStatementsCount(requestedBasePackageName)));
                            break;
                        case CONFIGURE:
                            printMessageAndLog(Messages.getText("MSG_SHOW_DETAILS_PACKAGES_OUTPUT", xmlHelper.getPackageCount(requestedBasePackageName)));
                            break;
                        // GENERATOR and MERGE reach this throw, which the catch below wraps as a
                        // show-details failure for this artifact.
                        default:
                            throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_INVALID_SWITCH_CASE",
                                                                                                           tool_), null,
                                                                                          10805);
                    }

                    printMessageAndLog(Messages.getText("MSG_SHOW_DETAILS_STATEMENTS_EACH_PACKAGE_START"));

                    // A requested package gets a single statement-count line; otherwise there is
                    // one line per package, found by index.
                    if (null != requestedBasePackageName) {
                        printMessageAndLog(Messages.getText("MSG_SHOW_DETAILS_STATEMENTS_IN_EACH_PACKAGE",
                                                            requestedBasePackageName,
                                                            xmlHelper.getStatementCount(requestedBasePackageName)));
                    }
                    else {
                        // Indexes run from 0 up to the package count, and each index is used for
                        // both the name and the statement count.
                        int packageCount = xmlHelper.getPackageCount(requestedBasePackageName);
                        for (int i = 0; i < packageCount; i++) {
                            printMessageAndLog(Messages.getText("MSG_SHOW_DETAILS_STATEMENTS_IN_EACH_PACKAGE",
                                                                xmlHelper.getPackageNameForPackageIndex(i),
                                                                xmlHelper.getStatementCountForPackageIndex(i)));
                        }
                    }
                }
            }
        }
        catch (Throwable t) {
            // Every failure here, including the tool-switch throw, is wrapped with the artifact
            // name and rethrown; processSingleArtifactAndPrintResult then marks the artifact FAIL.
            DataRuntimeException dre = ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_SHOW_DETAILS_FAILED", artifactName), t,
            		10587);
            throw dre;
        }
    }

    /**
     * Tallies per-artifact outcomes for one run. mainImpl reads noFailures and the
     * COMPLETED_WITH_ERRORS count, and printResults reads every count.
     */
    public static class UtilityResults {

        /**
         * Holds one entry per UtilityResultType, filled with zero by the constructor, so lookups
         * never return null.
         */
        private Map<UtilityResultType, Integer> counts = new HashMap<UtilityResultType, Integer>();

        /**
         * Set for a failure not tied to any artifact: it makes noFailures false even when all
         * counts are zero, and when nothing was processed it suppresses the summary in
         * printResults.
         */
        public boolean generalFailure = false;

        /**
         * The single piece of generated code collected by addResult, or null if no result carried
         * any.
         */
        public String generatedCode = null;

        /**
         * Preloading a zero for every constant lets getNumber and addResult unbox without null
         * checks, and makes the map size equal the number of enum constants.
         */
        public UtilityResults() {
            for (UtilityResultType utilityResultType : UtilityResultType.values()) {
                counts.put(utilityResultType, 0);
            }
        }

        /**
         * Example: 3 SUCCESS and 1 SKIP give true; adding a single FAIL or COMPLETED_WITH_ERRORS
         * gives false, as does generalFailure with all counts zero.
         */
        public boolean noFailures() {
            if (generalFailure) {
                return false;
            }
            for (Map.Entry<UtilityResultType, Integer> result : counts.entrySet()) {
                switch (result.getKey()) {
                    case SUCCESS:
                    case COMPLETED_WITH_WARNINGS:
                    case SKIP:
                        break;
                    default:
                        if (0 < result.getValue()) {
                            return false;
                        }
                        break;
                }
            }
            return true;
        }

        /**
         * The count is incremented before the generated-code check, so a result that triggers the
         * throw is still counted. Example: a first result with code is stored, and a second result
         * with code throws while keeping the first.
         */
        public void addResult(UtilityResult utilityResult) {
            counts.put(utilityResult.utilityResultType, counts.get(utilityResult.utilityResultType) + 1);
            if (null != generatedCode && null != utilityResult.generatedCode) {
                // Only one result may carry generated code
                throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_GENERATED_CODE_NOT_RECORDED_CORRECTLY"), null,
                                                                              10810);
            }
            else if (null != utilityResult.generatedCode) {
                generatedCode = utilityResult.generatedCode;
            }
        }

        /**
         * Unboxing is safe here because the constructor put every constant in the map.
         */
        public int getNumber(UtilityResultType utilityResultType) {
            return counts.get(utilityResultType);
        }

        /**
         * Sums all five counts, so skipped artifacts count as processed; zero means no artifact
         * was handled at all.
         */
        public int getTotalItemsProcessed() {
            int sum = 0;
            for (Map.Entry<UtilityResultType, Integer> count : counts.entrySet()) {
                sum += count.getValue();
            }
            return sum;
        }

        /**
         * Equals the number of UtilityResultType constants, since the constructor adds one entry
         * per constant and addResult only replaces existing ones.
         */
        protected int getNumberOfTypesOfResults() {
            return counts.size();
        }
    }

    /**
     * Prints the end-of-run summary, with the title and one indented line per non-zero count, or a
     * nothing-specified line when the total is zero. It then checks that every count it has was
     * given a message. A null array of option sets prints nothing.
     */
    protected void printResults(UtilityResults utilityResults, ArtifactOptionsSet[] artifactOptionsSets) {
        // Shared string
        String skippedMessage = Messages.getText("MSG_TOTAL_SKIP", utilityResults.getNumber(UtilityResultType.SKIP));

        if (null != artifactOptionsSets) {
            String title;
            String successCountMessage;
            String failureCountMessage;
            String completionWithWarningsCountMessage;
            String completionWithErrorsCountMessage;
            String nothingSpecifiedMessage;

            int countSuccesses = utilityResults.getNumber(UtilityResultType.SUCCESS);
            int countFailures = utilityResults.getNumber(UtilityResultType.FAIL);
            int countCompletedWithWarnings = utilityResults.getNumber(UtilityResultType.COMPLETED_WITH_WARNINGS);
            int countCompletedWithErrors = utilityResults.getNumber(UtilityResultType.COMPLETED_WITH_ERRORS);
            int countSkipped = utilityResults.getNumber(UtilityResultType.SKIP);

            // The summary block is skipped when the binder verified packages, because verify
            // output already reported the outcome; this needs the option to be allowed for the
            // tool, at least one option set, and a value in the first set.
            boolean verifyPackagesSpecified =
                (PossibleArgs.VERIFY_PACKAGES.isAllowedForTool(tool_)) &&
                (0 != artifactOptionsSets.length) &&
                (null != artifactOptionsSets[0].getOptionOrArtifactMultipleValues(PossibleArgs.VERIFY_PACKAGES));

            // Only BINDER gets texts for completed-with-warnings and completed-with-errors counts;
            // the other tools leave them null, which the checks at the end rely on.
            switch (tool_) {
                case GENERATOR:
                    title = Messages.getText("MSG_GEN_RESULTS");
                    successCountMessage = Messages.getText("MSG_GEN_SUCC_COUNT", countSuccesses);
                    failureCountMessage = Messages.getText("MSG_GEN_FAIL_COUNT", countFailures);
                    completionWithWarningsCountMessage = null;
                    completionWithErrorsCountMessage = null;
                    nothingSpecifiedMessage = Messages.getText("MSG_TOTAL_NOTHING_SPECIFIED_GENERATOR");
                    break;
                case CONFIGURE:
                    title = Messages.getText("MSG_CONFIGURE_RESULTS");
                    successCountMessage = Messages.getText("MSG_CONFIGURE_SUCC_COUNT", countSuccesses);
                    failureCountMessage = Messages.getText("MSG_CONFIGURE_FAIL_COUNT", countFailures);
                    completionWithWarningsCountMessage = null;
                    completionWithErrorsCountMessage = null;
                    nothingSpecifiedMessage = Messages.getText("MSG_TOTAL_NOTHING_SPECIFIED_CONFIGURE_MERGE");
                    break;
                case BINDER:
                    title = Messages.getText("MSG_BIND_RESULTS");
                    successCountMessage = Messages.getText("MSG_TOTAL_SUCCESS_BIND", countSuccesses);
                    failureCountMessage = Messages.getText("MSG_TOTAL_FAILURE_BIND", countFailures);
                    completionWithWarningsCountMessage = Messages.getText("MSG_TOTAL_COMPLETED_WITH_WARNINGS_BIND", countCompletedWithWarnings);
                    completionWithErrorsCountMessage = Messages.getText("MSG_TOTAL_COMPLETED_WITH_ERRORS_BIND", countCompletedWithErrors);
                    nothingSpecifiedMessage = Messages.getText("MSG_TOTAL_NOTHING_SPECIFIED_BIND");
                    break;
                case MERGE:
                    title = Messages.getText("MSG_MERGE_RESULTS");
                    successCountMessage = Messages.getText("MSG_MERGE_SUCC_COUNT", countSuccesses);
                    failureCountMessage = Messages.getText("MSG_MERGE_FAIL_COUNT", countFailures);
                    completionWithWarningsCountMessage = null;
                    completionWithErrorsCountMessage = null;
                    nothingSpecifiedMessage = Messages.getText("MSG_TOTAL_NOTHING_SPECIFIED_CONFIGURE_MERGE");
                    break;
                default:
                    throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_INVALID_SWITCH_CASE",
                                                                                                   tool_), null,
                                                                                  10377);
            }

            // The summary is printed unless a general failure happened with nothing processed,
            // where counts of zero would only mislead.
            if (!utilityResults.generalFailure || (0 != utilityResults.getTotalItemsProcessed())) {
                printHorizontalLine();

                if (!verifyPackagesSpecified) {
                    printWriter_.println(title);
                    printWriter_.println();

                    String indent = "    ";

                    // A zero total means no artifacts were given, so the nothing-specified text
                    // replaces the count lines.
                    if (0 == utilityResults.getTotalItemsProcessed()) {
                        printWriter_.println(indent + nothingSpecifiedMessage);
                    }
                    else {
                        if (0 < countSuccesses) {
                            printWriter_.println(indent + successCountMessage);
                        }

                        if (0 < countFailures) {
                            printWriter_.println(indent + failureCountMessage);
                        }

                        if (0 < countCompletedWithWarnings) {
                            printWriter_.println(indent + completionWithWarningsCountMessage);
                        }

                        if (0 < countCompletedWithErrors) {
                            printWriter_.println(indent + completionWithErrorsCountMessage);
                        }

                        if (0 < countSkipped) {
                            printWriter_.println(indent + skippedMessage);
                        }

                        // Every result type must have been printed above
                        if (5 != utilityResults.getNumberOfTypesOfResults()) {
                            throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_NOT_SHOWING_ALL_RESULTS",
                                                                                                           tool_), null,
                                                                                          10821);
                        }
                    }

                    // Two blank lines end the summary block.
                    printWriter_.println();
                    printWriter_.println();
                }

                // These checks run even in verify mode. A non-BINDER tool that recorded warnings
                // or errors has no text for them, so the summary could not show them, and that
                // mismatch is raised as an error.
                if ((0 < countCompletedWithErrors) && (null == completionWithErrorsCountMessage)) {
                    throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_INVALID_SWITCH_CASE",
                                                                                                   UtilityResultType.COMPLETED_WITH_ERRORS),
                                                                                  null, 10806);
                }

                if ((0 < countCompletedWithWarnings) && (null == completionWithWarningsCountMessage)) {
                    throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_INVALID_SWITCH_CASE",
                                                                                                   UtilityResultType.COMPLETED_WITH_WARNINGS),
                                                                                  null, 10807);
                }
            }
        }
    }

    /**
     * Builds the reason stored for a SKIP result, naming the artifact types the tool accepts;
     * CONFIGURE and MERGE share one text, and every message also carries the options processor's
     * description of how types are determined.
     */
    public static String getMessageForWrongArtifactType(Tool tool) {
        String message;

        switch (tool) {
            case GENERATOR:
                message = Messages.getText("MSG_IGNORING_NOTINTERFACE", OptionsProcessor.descriptionOfHowArtifactTypesAreDetermined);
                break;
            case CONFIGURE:
            case MERGE:
                message = Messages.getText("MSG_IGNORING_NOTPUREQUERYXML", OptionsProcessor.descriptionOfHowArtifactTypesAreDetermined);
                break;
            case BINDER:
                message =
                    Messages.getText("MSG_IGNORING_NOTINTERFACE_NOTPUREQUERYXML",
                                     OptionsProcessor.descriptionOfHowArtifactTypesAreDetermined);
                break;
            default:
                throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_INVALID_SWITCH_CASE",
                                                                                               tool), null,
                                                                              10808);
        }

        return message;
    }

	/**
	 * Null or empty text is dropped; anything else is printed and also logged at INFO, so
	 * show-details output is kept in the log as well.
	 */
	private void printMessageAndLog(String msg) {
		if ((msg != null) && (msg.length() > 0)) {
			printWriter_.println(msg);
			ToolsLogger.getLogger().log(Level.INFO, msg);
		}
	}
}
