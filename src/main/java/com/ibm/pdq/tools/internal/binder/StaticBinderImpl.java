/*
 * Runs the static bind tool. Both entry points build one effective option set per artifact and
 * pass each to the inherited processSingleArtifactAndPrintResult, which calls
 * processSingleArtifact here. That method connects, lets ProfilerBinderHelper load the capture
 * file into a BindMetaDataInfo, and, for each bindable package, reloads that object and calls
 * bindPackage. bindPackage does not report through exceptions: it adds errors and warnings to the
 * shared BindMetaDataInfo, and processSingleArtifact turns those lists into the result type and
 * reason. addErrorsAndWarningsFromBind records what the loading step found in the same lists.
 */
package com.ibm.pdq.tools.internal.binder;

import com.ibm.db2.jcc.DB2Connection;
import com.ibm.db2.jcc.SQLJPackage;
import com.ibm.pdq.runtime.exception.DataRuntimeException;
import com.ibm.pdq.runtime.exception.ExceptionFactory;
import com.ibm.pdq.runtime.internal.resources.Messages;
import com.ibm.pdq.tools.Tool;
import com.ibm.pdq.tools.internal.PureQueryUtility;
import com.ibm.pdq.tools.internal.ToolsLogger;
import com.ibm.pdq.tools.internal.optionsProcessing.ArtifactOptionsSet;
import com.ibm.pdq.tools.internal.optionsProcessing.Help;
import com.ibm.pdq.tools.internal.optionsProcessing.OptionsProcessor;
import com.ibm.pdq.tools.internal.optionsProcessing.PossibleArgs;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.List;

/**
 * Does the work for the StaticBinder class: binds the bindable packages of each capture file
 * through the database connection named by -url, -username and -password.
 */
public class StaticBinderImpl extends PureQueryUtility {

    public StaticBinderImpl(PrintWriter printWriter) {
        super(Tool.BINDER, printWriter);
    }

    @Override
    public PureQueryUtility.UtilityResults processAll(String[] args) {
        UtilityResults allResults = new UtilityResults();
        // Stays null until the options are expanded, so a failure during parsing reaches
        // printFailure and printResults with null.
        ArtifactOptionsSet[] effectiveOptionsForAllArtifacts = null;
        try {
            ArtifactOptionsSet commandLineOptions = OptionsProcessor.getArtifactOptionsSetAndConfigureLogger(tool_, args, OptionsProcessor.TypeOfOptions.COMMAND_LINE, null, true);
            // When help is requested, nothing is processed and allResults keeps its initial state.
            if (commandLineOptions.isHelpRequested()) {
                Help.displayHelp(tool_, printWriter_);
            }
            else if (!commandLineOptions.checkIfOptionsAreValidAndLogWarningsForOptionsThatWillBeIgnored()) {
                allResults.generalFailure = true;
                printFailure(null, (UtilityResult) null, commandLineOptions);
            }
            else {
                effectiveOptionsForAllArtifacts = OptionsProcessor.getAllArtifactOptionsSetsAndConfigureLogger(commandLineOptions, true, null);
                // Each artifact is processed in turn and its result added, so one run can hold the
                // results of several capture files.
                for (ArtifactOptionsSet effectiveOptionsForThisArtifact : effectiveOptionsForAllArtifacts) {
                    allResults.addResult(processSingleArtifactAndPrintResult(effectiveOptionsForThisArtifact, false));
                }
            }
        }
        catch (DataRuntimeException dre) {
            allResults.generalFailure = true;
            printFailure(dre, (UtilityResult) null, effectiveOptionsForAllArtifacts);
        }
        catch (Throwable t) {
            allResults.generalFailure = true;
            DataRuntimeException dre = ExceptionFactory.createDataRuntimeExceptionForToolsOnly(getMessageForFailure(effectiveOptionsForAllArtifacts), t, 10832);
            printFailure(dre, (UtilityResult) null, effectiveOptionsForAllArtifacts);
        }
        finally {
            // Runs after every path, including help and failures, so the summary is printed and
            // the output flushed each time.
            printResults(allResults, effectiveOptionsForAllArtifacts);
            printWriter_.flush();
        }
        return allResults;
    }

    /**
     * Used only by tooling: binds one artifact with the given connection details and the options
     * of an options file's contents.
     */
    public UtilityResults processArtifactForTooling(List<String[]> optionsFileContentsAsProperties, String artifactName, boolean isArtifactTypePureQueryXml,
                    String packageName, String username, String password, String url) {
        UtilityResults allResults = new UtilityResults();
        ArtifactOptionsSet[] effectiveOptionsForAllArtifacts = null;
        try {
            // The artifact type is set from the flag; an interface artifact passes this point, but
            // processSingleArtifact then rejects it with ERR_ARTIFACT_ILLEGAL_TYPE.
            ArtifactOptionsSet commandLineOptions = OptionsProcessor.getToolingArtifactOptionsSet(tool_, isArtifactTypePureQueryXml ? PossibleArgs.PUREQUERY_XML_FILE
                            : PossibleArgs.INTERFACE, artifactName, packageName, username, password, url, null, false);
            // The options file contents are given here, so they are combined with the tooling
            // arguments when the per-artifact option sets are built.
            effectiveOptionsForAllArtifacts = OptionsProcessor.getAllArtifactOptionsSetsAndConfigureLogger(commandLineOptions, true, optionsFileContentsAsProperties);
            for (ArtifactOptionsSet effectiveOptionsForThisArtifact : effectiveOptionsForAllArtifacts) {
                allResults.addResult(processSingleArtifactAndPrintResult(effectiveOptionsForThisArtifact, false));
            }
        }
        catch (DataRuntimeException dre) {
            allResults.generalFailure = true;
            printFailure(dre, (UtilityResult) null, effectiveOptionsForAllArtifacts);
        }
        catch (Throwable t) {
            allResults.generalFailure = true;
            DataRuntimeException dre = ExceptionFactory.createDataRuntimeExceptionForToolsOnly(getMessageForFailure(effectiveOptionsForAllArtifacts), t, 10833);
            printFailure(dre, (UtilityResult) null, effectiveOptionsForAllArtifacts);
        }
        finally {
            // Unlike processAll, no results summary is printed; the logger is cleaned up instead,
            // whether or not binding succeeded.
            printWriter_.flush();
            ToolsLogger.cleanupLogger();
        }
        return allResults;
    }

    /**
     * Binds the bindable packages of one capture file. A package the database rejects is an error
     * and the others are still bound; the database's warnings are reported too.
     */
    @Override
    protected UtilityResult processSingleArtifact(ArtifactOptionsSet effectiveOptions) throws Exception {
        String artifactName = effectiveOptions.getArtifactName();
        // Only capture files can be bound; any other artifact type fails the artifact before a
        // connection is opened.
        if (PossibleArgs.PUREQUERY_XML_FILE != effectiveOptions.getArtifactType()) {
            throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_ARTIFACT_ILLEGAL_TYPE", effectiveOptions.getArtifactType(), artifactName),
                            null, 10834);
        }
        String url = effectiveOptions.getOptionOrArtifactSingleValue(PossibleArgs.URL);
        // The url is required; username and password are passed to DriverManager as found, null
        // included.
        if (null == url) {
            throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(PossibleArgs.URL.errorMessage(tool_), null, 10835);
        }
        Connection connection;
        try {
            connection = DriverManager.getConnection(url, effectiveOptions.getOptionOrArtifactSingleValue(PossibleArgs.USERNAME),
                            effectiveOptions.getOptionOrArtifactSingleValue(PossibleArgs.PASSWORD));
        }
        catch (SQLException e) {
            throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_BIND_NOCONN", url), e, 10836);
        }
        // Everything after opening the connection sits in this try, so the connection is closed on
        // every path, including the non-DB2 case just below.
        try {
            // Binding relies on the DB2 driver's bindPackage, so a connection from any other
            // driver is reported as no connection.
            if (!(connection instanceof DB2Connection)) {
                throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_BIND_NOCONN", url), null, 10837);
            }
            DB2Connection db2Connection = (DB2Connection) connection;
            ToolsLogger.attachConnectionLog(db2Connection);
            ProfilerBinderHelper profilerBinderHelper = new ProfilerBinderHelper();
            profilerBinderHelper.setBindConnection(db2Connection);
            BindMetaDataInfo bindMetaDataInfo = new BindMetaDataInfo(connection.getMetaData());
            // Loading fills bindMetaDataInfo with the file's data and may already add errors or
            // warnings, which then count toward this artifact's result.
            profilerBinderHelper.loadData(effectiveOptions, bindMetaDataInfo);

            for (Object pkgIndex : profilerBinderHelper.getBindablePkgList()) {
                // Loads the package at this index into the same bindMetaDataInfo, replacing the
                // previous package's data; bindPackage reads that object, so the two calls must
                // stay paired and in this order.
                profilerBinderHelper.loadDataForNextPackage(bindMetaDataInfo, (Integer) pkgIndex);
                bindPackage(db2Connection, bindMetaDataInfo, effectiveOptions);
            }
            ToolsLogger.detachConnectionLog(db2Connection);

            UtilityResult result;
            // Errors outrank warnings: a run that has both ends as COMPLETED_WITH_ERRORS.
            if (!bindMetaDataInfo.getErrors().isEmpty()) {
                result = new UtilityResult(UtilityResultType.COMPLETED_WITH_ERRORS);
            }
            else if (!bindMetaDataInfo.getWarnings().isEmpty()) {
                result = new UtilityResult(UtilityResultType.COMPLETED_WITH_WARNINGS);
            }
            else {
                result = new UtilityResult(UtilityResultType.SUCCESS);
            }
            // The reason lists all errors, then all warnings, one per line; trimming drops the
            // final newline, and with no messages the reason is null. Example: one error E and one
            // warning W give "E\nW".
            StringBuilder reason = new StringBuilder();
            for (String message : bindMetaDataInfo.getErrors()) {
                reason.append(message).append('\n');
            }
            for (String message : bindMetaDataInfo.getWarnings()) {
                reason.append(message).append('\n');
            }
            result.reason = 0 == reason.length() ? null : reason.toString().trim();
            // The loaded capture file helper is handed on with the result.
            result.xmlFileHelper = profilerBinderHelper.getXmlHelper();
            return result;
        }
        finally {
            connection.close();
        }
    }

    /**
     * Binds the package held in bindMetaDataInfo: once for each isolation level, named root
     * package name plus isolation digit, or only at the -isolationLevel given; with
     * forceSingleBindIsolation once under the root package name.
     */
    private void bindPackage(DB2Connection connection, BindMetaDataInfo bindMetaDataInfo, ArtifactOptionsSet effectiveOptions) {
        int[] isolations;
        // An -isolationLevel option binds one package at that level; without it,
        // forceSingleBindIsolation binds one package at READ_COMMITTED, and otherwise four
        // packages are bound, one at each JDBC level from read uncommitted to serializable.
        PossibleArgs.PredefinedOptionValues isolationOption = effectiveOptions.getOptionValueFromPredefinedOptionValues(PossibleArgs.ISOLATION_LEVEL);
        if (null != isolationOption) {
            isolations = new int[] { getJdbcIsolation(isolationOption) };
        }
        else if (bindMetaDataInfo.isForceSingleBindIsolation()) {
            isolations = new int[] { Connection.TRANSACTION_READ_COMMITTED };
        }
        else {
            isolations = new int[] { Connection.TRANSACTION_READ_UNCOMMITTED, Connection.TRANSACTION_READ_COMMITTED, Connection.TRANSACTION_REPEATABLE_READ,
                            Connection.TRANSACTION_SERIALIZABLE };
        }
        // The capture file's own bind options string is handed to the option lookup together with
        // the BIND_OPTIONS key.
        String bindOptions = effectiveOptions.getOptionOrArtifactSingleValue(PossibleArgs.BIND_OPTIONS, bindMetaDataInfo.getBindOptionsStringFromPureQueryXml());
        String collection = bindMetaDataInfo.getCollectionName();
        // A null or empty collection name binds into NULLID.
        if (null == collection || 0 == collection.length()) {
            collection = "NULLID";
        }

        for (int isolation : isolations) {
            String packageName = bindMetaDataInfo.getRootPkgName();
            // Unless forceSingleBindIsolation is set, the package name gets the number SQLJPackage
            // gives for the level, so each isolation binds a distinct package; this holds even
            // when -isolationLevel picks a single level.
            if (!bindMetaDataInfo.isForceSingleBindIsolation()) {
                packageName = packageName + SQLJPackage.getPackageIsolationNumber(isolation);
            }
            String qualifiedName = collection + "." + packageName;
            // A new package object is built for each isolation, and all of them share the version
            // and consistency token from the capture file.
            SQLJPackage pkg = new SQLJPackage(collection, packageName, bindMetaDataInfo.getPkgVersion(), bindMetaDataInfo.getConsistencyToken());
            String[] statements = bindMetaDataInfo.getBindStatements();
            int[] sectionNumbers = bindMetaDataInfo.getSectionNumber();
            boolean sectionsValid = true;
            // Statements, section numbers, host variable info and SQL ids are parallel arrays read
            // with the same index.
            for (int i = 0; i < statements.length; i++) {
                // Every section is added even after one fails, so each rejected section gets its
                // own error naming its section number and SQL id.
                if (!pkg.addSection(sectionNumbers[i], statements[i], bindMetaDataInfo.getHostVariableInfo()[i])) {
                    bindMetaDataInfo.addError(Messages.getText("ERR_BIND_FAILX", qualifiedName, Messages.getText("ERR_BIND_FAIL", sectionNumbers[i], bindMetaDataInfo.getSqlIdArray()[i])));
                    sectionsValid = false;
                }
            }
            // A package with any rejected section is not sent to the database; the loop moves on
            // to the next isolation.
            if (!sectionsValid) {
                continue;
            }
            try {
                // The returned warning chain is walked through getNextWarning; each warning
                // becomes one warning message and does not stop the bind.
                for (SQLWarning warning = connection.bindPackage(pkg, isolation, bindOptions); null != warning; warning = warning.getNextWarning()) {
                    bindMetaDataInfo.addWarning(Messages.getText("MSG_BIND_ERR", qualifiedName, warning.getMessage()));
                }
                // Printed only when bindPackage returned without throwing, with or without
                // warnings.
                printWriter_.println(Messages.getText("MSG_BIND_PCK", qualifiedName));
            }
            catch (SQLException e) {
                // A database rejection is recorded as an error and the loop continues with the
                // next isolation, so the remaining packages are still bound.
                bindMetaDataInfo.addError(Messages.getText("ERR_BIND_FAILX", qualifiedName, e.getMessage()));
            }
        }
    }

    /**
     * Maps the -isolationLevel value to a JDBC isolation constant; any value not listed falls back
     * to READ_COMMITTED.
     */
    private static int getJdbcIsolation(PossibleArgs.PredefinedOptionValues isolationOption) {
        switch (isolationOption) {
            case UR: return Connection.TRANSACTION_READ_UNCOMMITTED;
            case RS: return Connection.TRANSACTION_REPEATABLE_READ;
            case RR: return Connection.TRANSACTION_SERIALIZABLE;
            case NC: return Connection.TRANSACTION_NONE;
            default: return Connection.TRANSACTION_READ_COMMITTED;
        }
    }

    /**
     * Records what loading a capture file found: an error when the package asked for is not in
     * the file, a warning when nothing in it can be bound.
     */
    public static void addErrorsAndWarningsFromBind(BindMetaDataInfo bindMetaDataInfo, String xmlFileName, String requestedBasePackageName, boolean foundBindablePackage,
                    boolean foundRequestedBasePackageName) {
        // The checks run in order and add at most one message: a requested package missing from
        // the file is an error, while a requested package that is present but not bindable, or no
        // bindable package when none was requested, is a warning. Example: a requested "P" that is
        // not found gives only the error, whatever foundBindablePackage says.
        if (null != requestedBasePackageName && !foundRequestedBasePackageName) {
            bindMetaDataInfo.addError(Messages.getText("ERR_PACKAGE_NOT_FOUND", requestedBasePackageName, xmlFileName));
        }
        else if (null != requestedBasePackageName && !foundBindablePackage) {
            bindMetaDataInfo.addWarning(Messages.getText("ERR_PACKAGE_NOT_BINDABLE", requestedBasePackageName, xmlFileName));
        }
        else if (!foundBindablePackage) {
            bindMetaDataInfo.addWarning(Messages.getText("ERR_NO_PACKAGES_BINDABLE", xmlFileName));
        }
    }
}
