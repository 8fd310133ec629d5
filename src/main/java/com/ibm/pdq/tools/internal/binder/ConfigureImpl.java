package com.ibm.pdq.tools.internal.binder;

import com.ibm.pdq.runtime.exception.DataRuntimeException;
import com.ibm.pdq.runtime.exception.ExceptionFactory;
import com.ibm.pdq.runtime.exception.WarningFactory;
import com.ibm.pdq.runtime.internal.Configuration;
import com.ibm.pdq.runtime.internal.XmlFormatNotSupported;
import com.ibm.pdq.runtime.internal.db.XmlFileHelper;
import com.ibm.pdq.runtime.internal.resources.Messages;
import com.ibm.pdq.tools.Tool;
import com.ibm.pdq.tools.internal.PureQueryUtility;
import com.ibm.pdq.tools.internal.ToolsLogger;
import com.ibm.pdq.tools.internal.optionsProcessing.ArtifactOptionsSet;
import com.ibm.pdq.tools.internal.optionsProcessing.Help;
import com.ibm.pdq.tools.internal.optionsProcessing.OptionsProcessor;
import com.ibm.pdq.tools.internal.optionsProcessing.PossibleArgs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.channels.FileChannel;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Does the work for the Configure class.
 */
public class ConfigureImpl extends PureQueryUtility {

    public ConfigureImpl(PrintWriter printWriter) {
        super(Tool.CONFIGURE, printWriter);
    }

    @Override
    public PureQueryUtility.UtilityResults processAll(String[] args) {

        // This is a container for the 'success/fail' for each artifact that was processed.
        // This will drive the exit code (success/fail).
        UtilityResults allResults = new UtilityResults();

        ArtifactOptionsSet commandLineOptions = null;
        ArtifactOptionsSet[] effectiveOptionsForAllArtifacts = null;
        try {

            commandLineOptions = OptionsProcessor.getArtifactOptionsSetAndConfigureLogger(tool_, args, OptionsProcessor.TypeOfOptions.COMMAND_LINE, null, false);

            // When help is shown, no artifact is processed and no general failure is set.
            if (commandLineOptions.isHelpRequested()) {

                // User entered "-help"
                Help.displayHelp(tool_, printWriter_);
            }
            else if (!commandLineOptions.checkIfOptionsAreValidAndLogWarningsForOptionsThatWillBeIgnored()) {

                // Invalid command-line options fail the whole run before any artifact is looked
                // at.
                allResults.generalFailure = true;
                printFailure(null, (UtilityResult) null, commandLineOptions);
            }
            else {

                effectiveOptionsForAllArtifacts = OptionsProcessor.getAllArtifactOptionsSetsAndConfigureLogger(commandLineOptions, false, null);

                // Each artifact gets its own result. Together they decide the exit code.
                for (ArtifactOptionsSet effectiveOptionsForThisArtifact : effectiveOptionsForAllArtifacts) {

                    UtilityResult bindResult = processSingleArtifactAndPrintResult(effectiveOptionsForThisArtifact, false);

                    allResults.addResult(bindResult);
                }
            }
        }
        catch (DataRuntimeException dre) {

            // Reaching here means the failure was outside per-artifact handling, so the run as a
            // whole is marked failed.
            allResults.generalFailure = true;

            printFailure(dre, (UtilityResult) null, effectiveOptionsForAllArtifacts);
        }
        catch (Throwable t) {

            // Any unexpected error in this tool method means that we are done and we failed.
            allResults.generalFailure = true;

            // Any other throwable is wrapped so it is reported through the same printFailure path.
            DataRuntimeException dre = ExceptionFactory.createDataRuntimeExceptionForToolsOnly(getMessageForFailure(effectiveOptionsForAllArtifacts), t,
                                                                                               10777);
            printFailure(dre, (UtilityResult) null, effectiveOptionsForAllArtifacts);
        }
        finally {

            // The summary is printed in the finally block so it appears even after a failure. Each
            // step is guarded because a throwable escaping finally would replace the return value.
            try {
                printResults(allResults, effectiveOptionsForAllArtifacts);
            }
            catch (Throwable t2) {

                // This should never happen, but if it does do not let any error with these messages leave this
                // 'finally' block.
                printWriter_.println(getMessageForFailure(effectiveOptionsForAllArtifacts));
                t2.printStackTrace(printWriter_);
            }

            try {
                printWriter_.flush();
            }
            catch (Throwable t3) {

                // This should never happen, but if it does do not let any error with these messages leave this 'finally'
                // block.
                printWriter_.println(getMessageForFailure(effectiveOptionsForAllArtifacts));
                t3.printStackTrace(printWriter_);
            }
        }
        return allResults;
    }

    /**
     * Called internally for each artifact specified by the user. Does the real work of Configure.
     * 
     * @return A result that indicates whether things worked or the artifact was skipped. Errors are thrown as
     *         exceptions.
     */
    @Override
    protected UtilityResult processSingleArtifact(ArtifactOptionsSet effectiveOptions) throws Exception {
        String artifactName;

        artifactName = effectiveOptions.getArtifactName();

        // A wrong artifact type is an error that is thrown, unlike the SKIP results below.
        if (PossibleArgs.PUREQUERY_XML_FILE != effectiveOptions.getArtifactType()) {
            throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_ARTIFACT_ILLEGAL_TYPE",
                    effectiveOptions.getArtifactType(), artifactName), null, 10778);
        }
        try {

            File xmlCapFile = new File(artifactName);
            XmlFileHelper xmlHelper = new XmlFileHelper();
            Integer initialNumStatementsInFile = null; // If not null is the package count of the file before
                                                        // configuring.

            xmlHelper.initRootElementForXmlDocument(xmlCapFile, null);
            // The count is read before verification and migration, so it reflects the file as
            // given. It stays null unless show details was requested.
            if (isShowDetailSpecified(effectiveOptions)) {
                initialNumStatementsInFile = xmlHelper.getPackageCount(null);
            }
            // Invalid contents also give SKIP, not an exception, so the remaining artifacts are
            // still processed.
            if (!xmlHelper.verifyFileContents()) {
                WarningFactory.createPureQueryWarningForToolsLogOnly(Messages.getText("ERR_ILLEGAL_FILE_CONTENTS", artifactName),
                                                                      10770, this.getClass(), "runConfigure");
                UtilityResult rc = new UtilityResult(UtilityResultType.SKIP);
                rc.reason = Messages.getText("ERR_ILLEGAL_FILE_CONTENTS", artifactName);
                return rc;
            }
            // Get the origin type from the XML file
            String origin = xmlHelper.getRootElement().getElementsByTagName("originType").item(0).getTextContent();
            // Only these four origin types are configured. Any other origin gives a SKIP result
            // with a logged warning rather than a failure.
            if (!("ClientOptimizer".equals(origin) || "pureQueryCapture".equals(origin) 
            		  || "pureQueryCaptureCLI".equals(origin) || "pureQueryCaptureDotNET".equals(origin) )) { // Accept originType of ClientOptimizer or 
            	                                                                                  // pureQueryCapture or pureQueryCaptureCLI or pureQueryCaptureDotNET, 
            	                                                                                  // skip any other origin
                   WarningFactory.createPureQueryWarningForToolsLogOnly(Messages.getText("ERR_XML_ORIGIN_NOT_SUP_SKIPPED", 
            	                                                                         origin, artifactName), 10765, getClass(), "runConfigure");
            	   UtilityResult rc = new UtilityResult(UtilityResultType.SKIP);
                   rc.reason = (Messages.getText("ERR_XML_ORIGIN_NOT_SUP2", origin, artifactName));
                   return rc;
            }

            // Make sure that the XML format is supported for Configure
            Element rootElement = xmlHelper.getRootElement();
            // This throws XmlFormatNotSupported before any backup or rewrite, so a file in an
            // unsupported format is left untouched.
            Configuration.checkCompatibilityOfXmlForClientOptmizer(rootElement);

            StatementBinderHelper sbh = new StatementBinderHelper();

            // The copy has to be made before migrateAndWriteToFile rewrites the file in place, so
            // the ".org" file keeps the bytes as they were before this run.
            makeCopyOfOriginalFile(xmlCapFile);

            // This overwrites the original file. Every step after this works on the migrated
            // document held by xmlHelper.
            xmlHelper.migrateAndWriteToFile(xmlCapFile, true, "Configure");

            boolean cleanMode = effectiveOptions.getOptionValueBoolean(PossibleArgs.CLEAN_CONFIGURE);

            // resolve cursor names
            NodeList clist = xmlHelper.getRootElement().getElementsByTagName("statementSet");
            int len = clist.getLength();
            // The last argument is true only for the first statementSet.
            for (int i = 0; i < len; i++)
                sbh.resolveCursorNames(xmlHelper, clist.item(i), cleanMode, i == 0, printWriter_);

            // Positioned-update cursors are resolved only after the cursor names of every
            // statementSet have been resolved.
            sbh.resolvePositionUpdateCursors(xmlHelper, printWriter_, cleanMode);

            // Clean mode configures the packages. Otherwise the existing configuration is only
            // checked and validated. Both paths require a root package name, and the two error ids
            // tell them apart.
            if (cleanMode) {
                Object rootPkgName = effectiveOptions.getOptionOrArtifactSingleValue(PossibleArgs.ROOT_PKG_NAME);
                if (rootPkgName == null)
                    throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_ROOTPKGNAME_REQUIRED",
                            PossibleArgs.ROOT_PKG_NAME.externalOptionName()), null, 10688);
              sbh.configurePackages(xmlHelper, xmlCapFile, effectiveOptions, printWriter_);

            }
            else {
                Object rootPkgName = effectiveOptions.getOptionOrArtifactSingleValue(PossibleArgs.ROOT_PKG_NAME);
                if (rootPkgName == null)
                    throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_ROOTPKGNAME_REQUIRED",
                            PossibleArgs.ROOT_PKG_NAME.externalOptionName()), null, 10689);
                 sbh.checkConfigureStatusAndValidatePackages(xmlHelper, xmlCapFile, effectiveOptions, printWriter_);
            }

            UtilityResult rc = new UtilityResult(UtilityResultType.SUCCESS);
            // This is null unless show details was requested.
            rc.inputPackageCount = initialNumStatementsInFile;

            return rc;
        }
        catch (XmlFormatNotSupported xfns) {
            // The format of the XML file is not supported, properly report the exception
            printWriter_.println(xfns.getMessage());
            // The message is printed here, then rethrown so the caller still records this artifact
            // as failed.
            throw xfns;
        }
    }

    private void makeCopyOfOriginalFile(File xmlFile) throws IOException {
        // The backup name is the canonical path plus ".org", for example /a/cap.pdqxml becomes
        // /a/cap.pdqxml.org. An existing backup of that name is overwritten.
        File xmlFileSav = new File(xmlFile.getCanonicalPath() + ".org");
        FileInputStream fin = new FileInputStream(xmlFile);
        FileOutputStream fout = new FileOutputStream(xmlFileSav);
        FileChannel fcin = fin.getChannel();
        FileChannel fcout = fout.getChannel();
        fcin.transferTo(0, fcin.size(), fcout);
        fcin.close();
        fcout.close();
        fin.close();
        fout.close();
    }

    private boolean isShowDetailSpecified(ArtifactOptionsSet effectiveOptions) {
        return effectiveOptions.getOptionValueBoolean(PossibleArgs.SHOW_DETAILS);
    }

    /**
     * This method is used only by tooling when a user performs a tooling management action. Do not
     * use it for anything else!
     * 
     * @param optionsFileContentsAsProperties Strings that directly correspond to the contents of an options file (one
     *            string per line.
     * @param artifactToProcessFromTooling Non-null value that represents a single artifact to be processed by this tool.
     * @return UtilityResults that makes it clear whether things failed or not.
     */
    public UtilityResults processArtifactForTooling(List<String[]> optionsFileContentsAsProperties, String artifactToProcessFromTooling) {
        UtilityResults allResults = new UtilityResults();

        ArtifactOptionsSet[] effectiveOptionsForAllArtifacts = null;

        // If this happens, then tooling didn't figure out which artifact the user wants to process.
        if (null == artifactToProcessFromTooling)
            throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_METHOD_NULL_ARG",
                    "getArtifactOptionsSetAndConfigureLoggerForTooling", "artifactToProcessFromTools"), null,
                    10826);

        // Tooling should have translated "defaultOptions.properties" into a real artifact name by now!
        if ("defaultOptions".equalsIgnoreCase(artifactToProcessFromTooling))
            throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_TOOL_METHOD_INVOKED_FOR_DEFAULTOPTIONS",
                    "defaultOptions"), null, 10779);

        try {
            // The options file contents are required.
            if (null == optionsFileContentsAsProperties)
                throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_METHOD_NULL_ARG",
                        "getArtifactOptionsSetAndConfigureLoggerForTooling", "optionsFileAsProperties"), null,
                        10829);

            // Ultimately, these command line options we get here must be translated into effective options.
            ArtifactOptionsSet commandLineOptions = OptionsProcessor.getToolingArtifactOptionsSet(tool_, PossibleArgs.PUREQUERY_XML_FILE, artifactToProcessFromTooling, null,
                                                                                               null, null, null, null, false);

            // The options come from the supplied file contents rather than from a file on disk.
            effectiveOptionsForAllArtifacts = OptionsProcessor.getAllArtifactOptionsSetsAndConfigureLogger(commandLineOptions, false, optionsFileContentsAsProperties);

            for (ArtifactOptionsSet effectiveOptionsForThisArtifact : effectiveOptionsForAllArtifacts) {
                UtilityResult captureResult = processSingleArtifactAndPrintResult(effectiveOptionsForThisArtifact, false);

                allResults.addResult(captureResult);
            }
        }
        catch (DataRuntimeException dre) {

            allResults.generalFailure = true;

            printFailure(dre, (UtilityResult) null, effectiveOptionsForAllArtifacts);
        }
        catch (Throwable t) {

            // Any unexpected error in this tool method means that we are done and we failed.
            allResults.generalFailure = true;

            DataRuntimeException dre = ExceptionFactory.createDataRuntimeExceptionForToolsOnly(getMessageForFailure(effectiveOptionsForAllArtifacts), t,
                                                                                               10780);
            printFailure(dre, (UtilityResult) null, effectiveOptionsForAllArtifacts);
        }
        finally {

            // Flush errors are swallowed so that the logger cleanup below always runs.
            try {
                printWriter_.flush();
            }
            catch (Throwable t3) {
                // There's nothing that we can say that's productive.
            }
            // The logger is cleaned up on every exit from the try. Unlike processAll, no summary
            // is printed here.
            ToolsLogger.cleanupLogger();
        }

        return allResults;
    }
}
