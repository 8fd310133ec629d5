/*
 * Merges pureQuery XML capture files, optionally on top of a configured base file, into one output
 * XML document. The command-line and tooling entry points expand options into artifact option
 * sets, and for each one processSingleArtifact resets the per-run fields and calls runMerge.
 * runMerge builds mergeDocument_ and keys statements with SqlStatementKey in
 * MergeStatementInfoMap_, which holds their attributes and trace elements. A repeated key has its
 * attributes reconciled and its traces merged into the existing element, while a new key goes into
 * one statement set whose package name is empty. Positioned update statements are held back until
 * every input is read, then matched to the statement they reference, and finally the capture
 * record indexes are set and the document is printed to the output file.
 */
package com.ibm.pdq.tools.internal.binder;

import com.ibm.pdq.runtime.exception.DataRuntimeException;
import com.ibm.pdq.runtime.exception.ExceptionFactory;
import com.ibm.pdq.runtime.exception.WarningFactory;
import com.ibm.pdq.runtime.internal.Configuration;
import com.ibm.pdq.runtime.internal.StaticProfileConstants;
import com.ibm.pdq.runtime.internal.db.SqlStatementKey;
import com.ibm.pdq.runtime.internal.db.XmlFileHelper;
import com.ibm.pdq.runtime.internal.metadata.StatementDescriptorImpl;
import com.ibm.pdq.runtime.internal.resources.Messages;
import com.ibm.pdq.runtime.internal.xml.XmlTags;
import com.ibm.pdq.tools.DataVersion;
import com.ibm.pdq.tools.Tool;
import com.ibm.pdq.tools.internal.PureQueryUtility;
import com.ibm.pdq.tools.internal.ToolsLogger;
import com.ibm.pdq.tools.internal.optionsProcessing.ArtifactOptionsSet;
import com.ibm.pdq.tools.internal.optionsProcessing.Help;
import com.ibm.pdq.tools.internal.optionsProcessing.OptionsProcessor;
import com.ibm.pdq.tools.internal.optionsProcessing.PossibleArgs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The fields below hold the state of a single merge. processSingleArtifact resets them before each
 * artifact, so a direct call to runMerge sees whatever an earlier run left, and it uses
 * baseFileGiven_ rather than testing its baseFile argument.
 */
public class MergeImpl extends PureQueryUtility {

	/**
	 * construct.
	 * 
	 * @param printWriter
	 *            write to this for output.
	 */
	public MergeImpl(PrintWriter printWriter) {
		super(Tool.MERGE, printWriter);
	}

	/**
	 * Set only from the BASE_FILE option in processSingleArtifact; runMerge, origin handling and
	 * the FINAL-status rule in replaceAttribute all branch on it.
	 */
	private boolean baseFileGiven_ = false;// Whether a base file was given
	/**
	 * Highest statement id handed out so far. It is seeded from the base file's captureRecord
	 * lastSqlIndex and incremented for each statement added to the unnamed set. Example: a base
	 * with lastSqlIndex 12 plus three new statements gives ids 13, 14 and 15, and 15 is written
	 * back to the output captureRecord.
	 */
	private int lastSqlIndex_ = 0;// id tag for statements in XML
	/**
	 * Must be null before a run, because initializeMergeDocument returns any existing document
	 * unchanged instead of building a new one.
	 */
	private Document mergeDocument_ = null;// Document being built by the merge
	/**
	 * One entry per distinct statement key in mergeDocument_. The attributes that merging replaces
	 * (parameterType, allowStaticRowsetCursors, isBindable, cursorName) and the traces are not
	 * part of the key, so recomputing an entry after a change overwrites it rather than adding a
	 * second one.
	 */
	private HashMap<SqlStatementKey, MergeStatementInfo> MergeStatementInfoMap_ = new HashMap<SqlStatementKey, MergeStatementInfo>();
	/**
	 * Holds positioned update elements from the input documents, not yet imported. They are
	 * resolved only after all inputs are read, so the statement they reference can come from any
	 * file in any order.
	 */
	private List<Element> positionedUpdateStmtList_ = new ArrayList<Element>();
	/**
	 * The statements element of the empty-name statementSet; it is created lazily when the first
	 * new statement arrives.
	 */
	private Element unnamedStatementsElement_ = null; // statements without a pkg
														// name
	// Statistics
	private int mergedUniqueStmtCount_ = 0;
	/**
	 * Counts input statements whose key already existed, including deferred positioned updates
	 * matched to an existing key; statements newly added are counted in mergedUniqueStmtCount_.
	 */
	private int mergedDupeStmtCount_ = 0;
	/**
	 * Counts positioned update statements dropped because no merged statement key's text equals
	 * their referencedQuery attribute.
	 */
	private int skippedStmtCount_ = 0;

	/**
	 * command-line entry point. Processes every artifact options set derived
	 * from the command-line arguments and prints the results.
	 * 
	 * @return the results of processing the artifacts
	 * 
	 */
	@Override
	public UtilityResults processAll(String argsArr[]) {
		// Returned on every path, and the finally block prints it even when help was shown or an
		// error was caught.
		UtilityResults allResults = new UtilityResults();
		ArtifactOptionsSet commandLineArtifactOptionsSet = null;
		ArtifactOptionsSet artifactOptionsSetArray[] = null;
		try {
			// Parses the raw arguments as command-line options and configures logging before
			// anything else runs.
			commandLineArtifactOptionsSet = OptionsProcessor.getArtifactOptionsSetAndConfigureLogger(tool_, argsArr,
					OptionsProcessor.TypeOfOptions.COMMAND_LINE, null, false);
			if (commandLineArtifactOptionsSet.isHelpRequested()) {
				Help.displayHelp(tool_, printWriter_);
				return allResults;
			}

			// With invalid options there is no artifact array yet, so the failure is printed
			// against the command-line option set.
			if (!commandLineArtifactOptionsSet.checkIfOptionsAreValidAndLogWarningsForOptionsThatWillBeIgnored()) {
				allResults.generalFailure = true;
				printFailure(null, null, commandLineArtifactOptionsSet);
				return allResults;
			}

			// Expands the command-line set into one option set per artifact; each artifact is
			// merged independently and its result is accumulated.
			artifactOptionsSetArray = OptionsProcessor.getAllArtifactOptionsSetsAndConfigureLogger(
					commandLineArtifactOptionsSet, false, null);
			for (ArtifactOptionsSet artifactOptionsSet : artifactOptionsSetArray) {
				UtilityResult oneResult = processSingleArtifactAndPrintResult(artifactOptionsSet, false);
				allResults.addResult(oneResult);
			}
			return allResults;
		}

		catch (DataRuntimeException dre) {
			// artifactOptionsSetArray is still null here if the failure happened before expansion,
			// and printFailure is handed that null.
			allResults.generalFailure = true;
			printFailure(dre, null, artifactOptionsSetArray); // may be
																// null
			return allResults;
		} catch (Throwable t) {
			allResults.generalFailure = true;
			// Any other throwable is wrapped in a DataRuntimeException whose message is built from
			// the option sets, so printFailure always receives the same exception type.
			DataRuntimeException dre = ExceptionFactory.createDataRuntimeExceptionForToolsOnly(getMessageForFailure(artifactOptionsSetArray),
					t, 10781);
			printFailure(dre, null, artifactOptionsSetArray); // may be
																// null
			return allResults;
		} finally {
			// print the results, then ensure flush of any extra output
			try {
				// Errors while printing are reported and swallowed, so they cannot replace the
				// result that the try or catch block already returned.
				printResults(allResults, artifactOptionsSetArray);
			} catch (Throwable t) {
				printWriter_.println(getMessageForFailure(artifactOptionsSetArray));
				t.printStackTrace(printWriter_);
			}
			// NO RETURN point. Otherwise definition of "finally" violated.
			try {
				// Flushed separately so that output still reaches the writer when printing the
				// results failed.
				printWriter_.flush();
			} catch (Throwable t) {
				printWriter_.println(getMessageForFailure(artifactOptionsSetArray));
				t.printStackTrace(printWriter_);
			}
		}
	} // processAll

	/**
	 * process a single artifact passed as part of the args. This routine does
	 * the actual work of the utility.
	 */
	@Override
	protected UtilityResult processSingleArtifact(ArtifactOptionsSet artifactOptionsSet) throws Exception {
		// For this tool the artifact name is the path of the merged output XML file.
		String outputXmlFile = artifactOptionsSet.getArtifactName();
		// Only output pureQuery XML artifacts are accepted; any other artifact type aborts with an
		// exception instead of a FAIL result.
		if (PossibleArgs.OUTPUT_PUREQUERY_XML != artifactOptionsSet.getArtifactType()) {
			throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(
					Messages.getText("ERR_ARTIFACT_ILLEGAL_TYPE", artifactOptionsSet.getArtifactType(), outputXmlFile),
					null, 10782);
		}

		List<String> inputPureQueryXml = artifactOptionsSet
				.getOptionOrArtifactMultipleValues(PossibleArgs.INPUT_PUREQUERY_XML);
		String inputGroupFileName = artifactOptionsSet.getOptionOrArtifactSingleValue(PossibleArgs.INPUT_PUREQUERY_XML_GROUP);
		String baseFile = artifactOptionsSet.getOptionOrArtifactSingleValue(PossibleArgs.BASE_FILE);
		// Resets every per-run field, because one instance can process several artifacts in turn
		// and runMerge builds on whatever these fields hold.
		baseFileGiven_ = (baseFile != null);
		lastSqlIndex_ = 0;
		mergeDocument_ = null;
		MergeStatementInfoMap_.clear();
		positionedUpdateStmtList_.clear();
		unnamedStatementsElement_ = null;
		mergedUniqueStmtCount_ = 0;
		mergedDupeStmtCount_ = 0;
		skippedStmtCount_ = 0;

		// A group file, when given, replaces the directly listed input files rather than adding to
		// them.
		if (null != inputGroupFileName) {
			inputPureQueryXml = parseInputGroupFile(inputGroupFileName);
		}

		XmlFileHelper outxmlFileHelper = null;
		// An empty input list prints an error and leaves the helper null. runMerge also returns
		// null when the base file's origin type is unsupported, and both cases become FAIL, while
		// exceptions propagate to the caller.
		if (!inputPureQueryXml.isEmpty()) {
			outxmlFileHelper = runMerge(inputPureQueryXml, baseFile, outputXmlFile);
		} else
			printWriter_.println(Messages.getText("ERR_INPUT_FILE_LIST_EMPTY"));

		UtilityResult res = null;
		if (outxmlFileHelper == null)
			res = new UtilityResult(UtilityResultType.FAIL);
		else
			res = new UtilityResult(UtilityResultType.SUCCESS);

		return res;
	} // processSingleArtifact

	/**
	 * This method is what processes the input files. It merges the statements
	 * of the given pureQuery XML files, optionally starting from a configured
	 * base file, and writes the merged document to the output file. Statements
	 * already present in the merged document get their attributes and traces
	 * merged; new statements are added to a statement set without a package
	 * name.
	 *
	 * @return XML file helper for the file that was output, or null on failure.
	 * @throws IOException
	 * @throws SQLException
	 */
	public XmlFileHelper runMerge(List<String> inputFileNames, String baseFile, String outputFile)
			throws IOException, SQLException
	{
		// Stays null when no base file is given, and that is what selects the fresh-document
		// branch below.
		XmlFileHelper startXmlFileHelper = null;
		int baseFileTotalStmts = 0;
		// process base pureQuery XML file
		if (baseFileGiven_) {
			// A base file must exist, have at least one statementSet whose package name is not
			// blank, and have a supported origin type; the first two failures throw, the third
			// returns null.
			printWriter_.println(Messages.getText("MSG_MERGE_START_PROCESSING", baseFile));
			File startXmlCapFile = new File(baseFile);
			if (!startXmlCapFile.exists())
				throw new FileNotFoundException(Messages.getText("ERR_FILE_NOTFND2", baseFile));

			// Parses the base file separately from startXmlFileHelper below, so the file is read
			// twice.
			boolean fileConfigured = checkIfFileConfigured(baseFile);
			if (!fileConfigured) {
				throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(
						Messages.getText("ERR_BASE_FILE_NOT_CONFIGURED", baseFile), null, 10690);
			}

			startXmlFileHelper = new XmlFileHelper();
			startXmlFileHelper.initRootElementForXmlDocument(startXmlCapFile, null);
			// Reads the first originType element; the code assumes one is present.
			String originType = startXmlFileHelper.getRootElement().getElementsByTagName("originType").item(0)
					.getTextContent();
			// Unlike an input file, an unsupported base origin stops the whole merge, and no
			// output file is written.
			if (!checkIfOriginTypeIsValid(originType)) {
				printWriter_.println(Messages.getText("ERR_XML_ORIGIN_IN_BASE_NOT_SUP", originType, baseFile));
				WarningFactory.createPureQueryWarningForToolsLogOnly(
						Messages.getText("ERR_XML_ORIGIN_IN_BASE_NOT_SUP", originType, baseFile), 10764, getClass(),
						"runMerge");
				return null;
			}
			// The compatibility check runs before migrateAndWriteToFile, which is given the base
			// file itself as its target.
			Configuration.checkCompatibilityOfXmlForClientOptmizer(startXmlFileHelper.getRootElement());
			startXmlFileHelper.migrateAndWriteToFile(startXmlCapFile, false, "Merge");
		}

		// create the merge document from the base file , if base file exists,  otherwise, create new merge doc
		if (startXmlFileHelper == null) // Base file not provided
		{
			// No base: an empty document gets the programSet root and origin from
			// setOriginElement. originEnvironment and captureRecord are added later from the first
			// accepted input file.
			startXmlFileHelper = new XmlFileHelper();
			startXmlFileHelper.createNewXmlDocument();
			mergeDocument_ = initializeMergeDocument(startXmlFileHelper);
			setOriginElement();
		} else {
			mergeDocument_ = initializeMergeDocument(startXmlFileHelper);
			// Statement ids continue from the base's lastSqlIndex, and every base statement is
			// keyed so that inputs repeating them are detected as duplicates.
			lastSqlIndex_ = getlastSqlIndex();
			createStmtKeysMapInMergeDocument();
			// The map size counts distinct keys, so base statements that share a key count once
			// here.
			baseFileTotalStmts = MergeStatementInfoMap_.size();
			printWriter_.println(Messages.getText("MSG_MERGE_TOTAL_STMT_IN_FILE", baseFileTotalStmts));
		}

		// Only the first accepted input file supplies originEnvironment, and only when there is no
		// base file.
		boolean originUpdateDone = false;

		for (int i = 0; i < inputFileNames.size(); i++) {
			int totalStmtCountForInputFile = 0;
			File ipxmlCapFile = new File(inputFileNames.get(i));
			// A missing input file is reported and skipped; the remaining files are still merged.
			if (!ipxmlCapFile.exists()) {
				printWriter_.println(Messages.getText("MSG_MERGE_INPUT_FILE_NOT_IN_PATH", inputFileNames.get(i)));
				WarningFactory.createPureQueryWarningForToolsLogOnly(
						Messages.getText("MSG_MERGE_INPUT_FILE_NOT_IN_PATH", inputFileNames.get(i)), 10691, getClass(),
						"runMerge");
				continue;
			}
			XmlFileHelper ipxmlFileHelper = new XmlFileHelper();
			ipxmlFileHelper.initRootElementForXmlDocument(ipxmlCapFile, null);

			// Inputs whose contents fail verifyFileContents are skipped with a warning.
			if (!ipxmlFileHelper.verifyFileContents()) {
				printWriter_.println(Messages.getText("ERR_ILLEGAL_FILE_CONTENTS", inputFileNames.get(i)));
				WarningFactory.createPureQueryWarningForToolsLogOnly(
						Messages.getText("ERR_ILLEGAL_FILE_CONTENTS", inputFileNames.get(i)), 10692, getClass(),
						"runMerge");
				continue;

			}
			// The same four origin types apply as for the base file, but an unsupported input is
			// only skipped.
			String originType = ipxmlFileHelper.getRootElement().getElementsByTagName("originType").item(0)
					.getTextContent();
			if (!checkIfOriginTypeIsValid(originType)) {
				printWriter_.println(Messages.getText("ERR_XML_ORIGIN_NOT_SUP_SKIPPED", originType,
						inputFileNames.get(i)));
				WarningFactory.createPureQueryWarningForToolsLogOnly(
						Messages.getText("ERR_XML_ORIGIN_NOT_SUP_SKIPPED", originType, inputFileNames.get(i)), 10763,
						getClass(), "runMerge");
				continue;
			}
			Configuration.checkCompatibilityOfXmlForClientOptmizer(ipxmlFileHelper.getRootElement());

			// Any exception from one input file, including the FINAL-status exception from
			// replaceAttribute, is printed with its stack trace and the loop moves to the next
			// file. Statements already merged from the failing file stay in the document.
			try {
				ipxmlFileHelper.migrateAndWriteToFile(ipxmlCapFile, false, "Merge");

				if (!originUpdateDone && !baseFileGiven_) {
					updateOriginEnvironmentInfo(ipxmlFileHelper);
					originUpdateDone = true;
				}

				// The NodeList is over the input document; statements are copied into
				// mergeDocument_ only when added as new.
				NodeList statementList = ipxmlFileHelper.getRootElement().getElementsByTagName("statement");
				totalStmtCountForInputFile = statementList.getLength();
				for (int j = 0; j < statementList.getLength(); j++){
					Element statement = (Element) statementList.item(j);
					// Positioned update statements are deferred rather than keyed now; they are
					// handled by processReferencedCursorStatements after the loop.
					String posUpdateCursor = ipxmlFileHelper.checkIfStmtHasPosUpdateCursor(statement);
					// positioned update statements are processed after all input files are read
					if (posUpdateCursor != null){
						positionedUpdateStmtList_.add(statement);
					} 
					else {
						SqlStatementKey inputStmtKey = getStmtKey(statement);
						// A known key has its attributes reconciled first and then its traces
						// merged, both on the element in mergeDocument_ found by that key; an
						// unknown key is appended to the unnamed statement set.
						if (MergeStatementInfoMap_.containsKey(inputStmtKey)) { // statement is already
							// present in mergeDocument
							boolean replaceDone = false;
							replaceDone |= replaceStmtAttributesIfNeeded(inputStmtKey, statement);
							replaceDone |= mergeTracesIfNeeded(inputStmtKey, statement);
							mergedDupeStmtCount_++;
						} else
							addStatementToUnnamedStmtSet(statement);
					}
				}
			} catch (Exception e) {
				printWriter_.println(Messages.getText("MSG_MERGE_FAIL2", inputFileNames.get(i)) + "  "
						+ Messages.getText("MSG_MERGE_ERR"));
				printWriter_.println();
				e.printStackTrace(printWriter_);
				printWriter_.println();
			}
			printWriter_.println(Messages.getText("MSG_MERGE_SUMMARY", ipxmlCapFile.getAbsolutePath()));
			printWriter_.println(Messages.getText("MSG_MERGE_TOTAL_STMT_IN_FILE", totalStmtCountForInputFile));
		}

		// process all positioned update statements against the merged declare cursor statements
		processReferencedCursorStatements();

		// The total line appears only with a base file. It equals the statements added during this
		// merge plus the base's distinct key count.
		printWriter_.println(Messages.getText("MSG_MERGE_SUMMARY2"));
		if (baseFileGiven_)
			printWriter_.println(Messages.getText("MSG_MERGE_TOTAL_STMTS",
					mergedUniqueStmtCount_ + baseFileTotalStmts));
		printWriter_.println(Messages.getText("MSG_MERGE_UNIQUE_STMT", mergedUniqueStmtCount_));
		printWriter_.println(Messages.getText("MSG_MERGE_DUPE_STMT", mergedDupeStmtCount_));
		printWriter_.println(Messages.getText("MSG_MERGE_SKIPPED_STMT", skippedStmtCount_));

		// The output file is created when missing; printToFile below writes the content.
		File outxmlCapFile = new File(outputFile);
		// create new document for output XML
		if (!outxmlCapFile.exists()) {
			outxmlCapFile.createNewFile();
		}
		// A fresh helper wraps mergeDocument_ so the capture record can be updated and printed
		// through the helper.
		XmlFileHelper outxmlFileHelper = new XmlFileHelper();
		outxmlFileHelper.createNewXmlDocument();
		outxmlFileHelper.initRootElementForXmlDocument((Document) mergeDocument_);

		// update the lastCursorIndex attribute in output for statements with
		// pos. clauses
		outxmlFileHelper = updateOutputCaptureRecord(outxmlFileHelper);

		// print XML to file
		outxmlFileHelper.printToFile((Document) outxmlFileHelper.getXmlDocument(), outxmlCapFile);

		// Finally total number of stmts in merged file
		int count = outxmlFileHelper.getXmlDocument().getElementsByTagName("statement").getLength();
		// Counts statement elements in the written document, so base statements sharing a key are
		// each counted, unlike the map-size total above.
		printWriter_.println(Messages.getText("MSG_MERGE_NUM_STMT_OUT", count));

		return (outxmlFileHelper);
	}

	/**
	 * Names beginning with either generated prefix count as not user-defined; every other name,
	 * including the empty default, counts as user-defined.
	 */
	private boolean isUserDefinedCursor(String cursorName) {
		if (cursorName.startsWith("DB_PDQ_SPC") || cursorName.startsWith("SQL_CUR"))
			return false;
		else
			return true;		
	}

	/**
	 * Exact, case-sensitive match against four origin types; a null originType yields false.
	 */
	private boolean checkIfOriginTypeIsValid(String originType) {
		if ("ClientOptimizer".equals(originType) || "pureQueryCapture".equals(originType)
				|| "pureQueryCaptureCLI".equals(originType) || "pureQueryCaptureDotNET".equals(originType))
			return true;
		return false;
	}

	/**
	 * Deep-copies the input's first originEnvironment into the merge origin and adds an empty
	 * captureRecord. updateOutputCaptureRecord needs that captureRecord, since without it no
	 * indexes would be written.
	 */
	private void updateOriginEnvironmentInfo(XmlFileHelper xmlFileHelper) {
		// retrieve origin environment and append it origin in mergeDocument
		Element originEnvironment = (Element) xmlFileHelper.getRootElement().getElementsByTagName("originEnvironment")
				.item(0);
		Element mergeOriginElement = (Element) mergeDocument_.getElementsByTagName("origin").item(0);
		mergeOriginElement.appendChild(mergeDocument_.importNode(originEnvironment, true));
		Element captureRecord = mergeDocument_.createElement("captureRecord");
		mergeOriginElement.appendChild(captureRecord);
	}

	/**
	 * Must run while the document has no root element, because it appends programSet as the
	 * document element and then attaches origin under it.
	 */
	private void setOriginElement() {
		Element programSetElement = mergeDocument_.createElement("programSet");
		programSetElement.setAttribute("version", "3");
		mergeDocument_.appendChild(programSetElement);

		Element originElement = mergeDocument_.createElement("origin");

		Element originType = mergeDocument_.createElement("originType");
		originType.setTextContent("pureQueryCapture");
		Element originVersion = mergeDocument_.createElement("originVersion");
		originVersion.setTextContent(DataVersion.getProductNameAndVersion());
		originElement.appendChild(originType);
		originElement.appendChild(originVersion);

		mergeDocument_.getDocumentElement().appendChild(originElement);

	}

	/*
	 * update cursor name in update statement wherein the cursor name if not
	 * matching
	 */
	private Element replaceCursorNameInWCOStmtIfNeeded(SqlStatementKey stmtKeyOfSelect, Element posStmt) {
		// Uses the cursor name stored for the referenced statement, which is its cursorName or,
		// when that is absent, its positionedUpdateCursor.
		String selectCursor = MergeStatementInfoMap_.get(stmtKeyOfSelect).getCursorName();
		// check positioned Update cursor
		Element posStmtAttr = (Element) posStmt.getElementsByTagName("statementAttributes").item(0);
		if (!posStmtAttr.getAttribute("positionedUpdateCursor").equals(selectCursor)) {
			posStmtAttr.setAttribute("positionedUpdateCursor", selectCursor);
		}

		// Only the first match of WCOPat_ in prepareSql is rewritten: the match becomes a space,
		// group 1, the select cursor name and a space, and appendTail copies the rest unchanged.
		String wcoStmt = posStmt.getElementsByTagName("prepareSql").item(0).getTextContent();
		Matcher m_WCO = StaticProfileConstants.WCOPat_.matcher(wcoStmt);
		StringBuffer tempSB = new StringBuffer();
		if (m_WCO.find()) {
			String posCurName = m_WCO.group(2);
			if (!posCurName.equals(selectCursor)) {
				m_WCO.appendReplacement(tempSB, " " + m_WCO.group(1) + selectCursor + " ");
				m_WCO.appendTail(tempSB);
				posStmt.getElementsByTagName("prepareSql").item(0).setTextContent(tempSB.toString());
				// processedSql is rewritten only when prepareSql had a differing name, and only
				// when processedSql is non-empty and matches the pattern.
				wcoStmt = posStmt.getElementsByTagName("processedSql").item(0).getTextContent();
				if (wcoStmt != null && wcoStmt.length() > 0) {
					m_WCO = StaticProfileConstants.WCOPat_.matcher(wcoStmt);
					tempSB = new StringBuffer();
					if (m_WCO.find()) {
						posCurName = m_WCO.group(2);
						if (!posCurName.equals(selectCursor)) {
							m_WCO.appendReplacement(tempSB, " " + m_WCO.group(1) + selectCursor + " ");
							m_WCO.appendTail(tempSB);
							posStmt.getElementsByTagName("processedSql").item(0).setTextContent(tempSB.toString());
						}
					}
				}
			}
		}
		return posStmt;
	}

	/**
	 * For each deferred statement the map keys are scanned in iteration order, and the first key
	 * whose text equals referencedQuery is used.
	 */
	private void processReferencedCursorStatements() {

		for (int i = 0; i < positionedUpdateStmtList_.size(); i++) {
			Element posStmt = (Element) positionedUpdateStmtList_.get(i);
			Element posStmtAttrElem = (Element) posStmt.getElementsByTagName("statementAttributes").item(0);
			String refQuery = posStmtAttrElem.getAttribute("referencedQuery");
			Iterator itr = MergeStatementInfoMap_.keySet().iterator();
			boolean declareCursorFound = false;

			while (!declareCursorFound && itr.hasNext()) {
				SqlStatementKey mergeStmtKey = (SqlStatementKey) itr.next();
				if (mergeStmtKey.toString().equals(refQuery)) {
					// update the cursor name in the update statement if it is not matching with declare cursor's cursor name
					posStmt = replaceCursorNameInWCOStmtIfNeeded(mergeStmtKey, posStmt);
					// check if update stmt is already present in the merge doc
					SqlStatementKey posStmtKey = getStmtKey(posStmt);
					// The key is computed after the cursor rename because prepareSql text is part
					// of the key; a renamed statement may then match an existing entry and merge
					// into it instead of being added.
					if (!MergeStatementInfoMap_.containsKey(posStmtKey)) { 
						// update stmt not present in merge document, add it to the statement set without a package name
						addStatementToUnnamedStmtSet(posStmt);	
					} else {
						// if stmt is already present in resultant then merge stmt attributes and traces
						boolean replaceDone = false;
						replaceDone |= replaceStmtAttributesIfNeeded(posStmtKey, posStmt);
						replaceDone |= mergeTracesIfNeeded(posStmtKey, posStmt);
						mergedDupeStmtCount_++;
					}
					declareCursorFound = true;
				}
			}
			// No referenced statement: the positioned update is left out of the output, reported
			// with its prepareSql and cursor name, and counted as skipped.
			if (!declareCursorFound) { // referenced query is not found in the merge document
				String stmtText = posStmt.getElementsByTagName("prepareSql").item(0).getTextContent();
				Element stmtAttr = (Element) posStmt.getElementsByTagName("statementAttributes").item(0);
				String posCursor = stmtAttr.getAttribute("positionedUpdateCursor");
				printWriter_.println(Messages.getText(
						"MSG_MERGE_CURSOR_DECLARATION_NOT_FOUND_IN_BASEFILE2", posCursor, null, stmtText));
				WarningFactory.createPureQueryWarningForToolsLogOnly(
						Messages.getText("MSG_MERGE_CURSOR_DECLARATION_NOT_FOUND_IN_BASEFILE2", posCursor, null,
								stmtText), 10712, getClass(), "runMerge");
				printWriter_.println();
				skippedStmtCount_++;
			}
		}
	}

	/**
	 * True as soon as any statementSet has a package name that is not empty or all whitespace.
	 * Each statementSet is expected to contain a package element.
	 */
	private boolean checkIfFileConfigured(String inputFile) throws SQLException
	{
		boolean nameFound = false;
		File xmlCapFile = new File(inputFile);
		XmlFileHelper xmlFileHelper = new XmlFileHelper();
		xmlFileHelper.initRootElementForXmlDocument(xmlCapFile, null);

		NodeList stmtSetList = xmlFileHelper.getRootElement().getElementsByTagName("statementSet");
		for (int i = 0; i < stmtSetList.getLength() && !nameFound; i++) {
			Node pkgNodeList = stmtSetList.item(i);
			Element elem = (Element) ((Element) pkgNodeList).getElementsByTagName("package").item(0);
			String pkgName = elem.getAttribute("name");
			if (pkgName != null && !pkgName.matches("\\s*"))
				nameFound = true;
		}
		return nameFound;
	}

	/**
	 * Returns mergeDocument_ unchanged when already set. Otherwise it builds a new document
	 * holding a deep copy of the helper's root, so later edits do not touch the helper's own
	 * document.
	 */
	private Document initializeMergeDocument(XmlFileHelper xmlFileHelper) {
		Document tempDocument = mergeDocument_;
		if (tempDocument == null) // not yet created
		{
			tempDocument = xmlFileHelper.getDocumentBuilder().newDocument();
			if (xmlFileHelper.getRootElement() != null) {
				tempDocument.appendChild(tempDocument.importNode(xmlFileHelper.getRootElement(), true));
			}
		}
		return tempDocument;
	}

	/**
	 * Returns -1 when there is no captureRecord, no lastCursorIndex attribute, or an empty one.
	 * Merging never changes this value; it is only carried from the base into the output.
	 */
	private int getBaseFileCursorIndex() {
		int retVal = -1;

		if (mergeDocument_ != null) {
			Element capRec = (Element) mergeDocument_.getDocumentElement()
					.getElementsByTagName("captureRecord").item(0);

			if (capRec != null && capRec.hasAttribute("lastCursorIndex")) {
				String cursorIndex = capRec.getAttribute("lastCursorIndex");
				if (!cursorIndex.equals("")) {
					return Integer.parseInt(cursorIndex);
				}
			}
		}
		return retVal;
	}

	/**
	 * Returns 0 when the merge document has no captureRecord or that record lacks lastSqlIndex, so
	 * numbering then starts at 1.
	 */
	private int getlastSqlIndex() {
		int retVal = 0;
		if (mergeDocument_ != null) {
			Element capRec = (Element) mergeDocument_.getDocumentElement()
					.getElementsByTagName("captureRecord").item(0);

			if (capRec != null && capRec.hasAttribute("lastSqlIndex")) {
				return Integer.parseInt(capRec.getAttribute("lastSqlIndex"));
			}

		}
		return retVal;
	}

	/**
	 * Writes both indexes into the first captureRecord of the output; when there is none, nothing
	 * is written and the helper is returned as is.
	 */
	private XmlFileHelper updateOutputCaptureRecord(XmlFileHelper xmlFileHelper) {
		Element capRec = (Element) xmlFileHelper.getRootElement().getElementsByTagName("captureRecord")
				.item(0);
		// cursor attribute
		if (capRec != null) {
			capRec.setAttribute("lastCursorIndex", Integer.toString(getBaseFileCursorIndex()));
			capRec.setAttribute("lastSqlIndex", Integer.toString(lastSqlIndex_));
		}
		return xmlFileHelper;
	}

	/**
	 * Every naming attribute is empty, which marks the set as unconfigured for
	 * checkIfFileConfigured and exempts it from the FINAL rule in replaceAttribute.
	 * consistencyToken comes from the current time, so it differs on each run.
	 */
	private Element createPkgLevelAttributes(Element pckgElem) {

		String prefix = "";
		pckgElem.setAttribute("name", prefix);
		pckgElem.setAttribute("isBindable", "true");
		pckgElem.setAttribute("consistencyToken",
				StatementDescriptorImpl.getTimestampAsString(System.currentTimeMillis()));
		pckgElem.setAttribute("version", prefix);
		pckgElem.setAttribute("collection", prefix);
		pckgElem.setAttribute("bindOptions", prefix);

		return pckgElem;

	}

	/**
	 * The set is marked REQUIRED and appended after everything already under the root, with
	 * statements placed before package.
	 */
	private void createUnnamedStmtSetElem() {
		Element stmtSetElement = mergeDocument_.createElement("statementSet");
		stmtSetElement.setAttribute("configureStatus", "REQUIRED");

		unnamedStatementsElement_ = mergeDocument_.createElement("statements");
		stmtSetElement.appendChild(unnamedStatementsElement_);

		// add package
		Element pckgElem = mergeDocument_.createElement("package");
		pckgElem = createPkgLevelAttributes(pckgElem);
		stmtSetElement.appendChild(pckgElem);

		mergeDocument_.getDocumentElement().appendChild(stmtSetElement);
	}

	/**
	 * The shared statement set is created on first use, so at most one empty-name set is added per
	 * run.
	 */
	private void addStatementToUnnamedStmtSet(Element stmt) {
		if (unnamedStatementsElement_ == null)
			createUnnamedStmtSetElem();

		// The counter advances for every added statement, but the id attribute is rewritten only
		// when the statement already has one. The input element itself is changed before being
		// deep-copied.
		lastSqlIndex_++;
		if (stmt.hasAttribute("id")) {
			stmt.setAttribute("id", Integer.toString(lastSqlIndex_));
		}

		unnamedStatementsElement_.appendChild(mergeDocument_.importNode(stmt, true)); 
		// The map entry is built from the input element, so its trace elements belong to the input
		// document; they are only compared, while edits go through findStmtInMergeDoc.
		computeStmtKeyAndPopulateStmtInfoMap(stmt);
		mergedUniqueStmtCount_++;
	}

	/**
	 * Each of the four attributes is compared separately; a replacement edits the merged element,
	 * and a conflict that is kept is only reported.
	 */
	private boolean replaceStmtAttributesIfNeeded(SqlStatementKey stmtKey, Element stmt) {
		// compare stmt object with stmt in mergeDocument_ and check for the following attributes
		// 1. paramType 2. allowRowSetCursors 3. cursorName 4. isBindable
		boolean replaceDone = false;

		MergeStatementInfo mergedStmtInfo = (MergeStatementInfo) MergeStatementInfoMap_.get(stmtKey);

		// get attributes of the merged stmt to compare
		String mergedFileParamType = mergedStmtInfo.getParamType();
		String mergedFileAllowRowSetCursor = mergedStmtInfo.getAllowStaticRowSetCursors();
		String mergedFileIsBindable = mergedStmtInfo.getIsBindable();
		String mergedFileCursorName = mergedStmtInfo.getCursorName();

		String paramType = "";
		String allowRowSetCursors = "";
		String isBindable = "";
		String cursorName = "";

		// Attributes missing from the input statement stay as empty strings, and the merged values
		// from the map also default to empty.
		Element stmtAttr = (Element) stmt.getElementsByTagName("statementAttributes").item(0);
		if (stmtAttr.hasAttribute("parameterType"))
			paramType = stmtAttr.getAttribute("parameterType");
		if (stmtAttr.hasAttribute("allowStaticRowsetCursors"))
			allowRowSetCursors = stmtAttr.getAttribute("allowStaticRowsetCursors");
		if (stmtAttr.hasAttribute("isBindable"))
			isBindable = stmtAttr.getAttribute("isBindable");
		if (stmtAttr.hasAttribute("cursorName"))
			cursorName = stmtAttr.getAttribute("cursorName");

		// parameter type
		if (mergedFileParamType.equals("SINGLE_ROW_PARAMETERS") && paramType.equals("MULTI_ROW_PARAMETERS")) {
			replaceDone |= replaceAttribute(stmtKey, "parameterType", paramType);
		} else {
			if (mergedFileParamType.equals("MULTI_ROW_PARAMETERS") && paramType.equals("SINGLE_ROW_PARAMETERS")) {
				logNoReplaceDone(stmtKey, "parameterType", mergedFileParamType, paramType);
			}
		}

		// allow static row set cursors
		if ((mergedFileAllowRowSetCursor.equals("false") && allowRowSetCursors.equals("true"))
				|| (mergedFileAllowRowSetCursor.equals("") && !allowRowSetCursors.equals(""))) {
			replaceDone |= replaceAttribute(stmtKey, "allowStaticRowsetCursors", allowRowSetCursors);
		} else {
			if (mergedFileAllowRowSetCursor.equals("true")
					&& (allowRowSetCursors.equals("false") || allowRowSetCursors.equals(""))) {
				logNoReplaceDone(stmtKey, "allowStaticRowsetCursors", mergedFileAllowRowSetCursor, allowRowSetCursors);
			}
		}

		// isBindable
		if (mergedFileIsBindable.equals("true") && isBindable.equals("false")) {
			// replace isBindable attribute in stmt from mergeDoc
			replaceDone |= replaceAttribute(stmtKey, "isBindable", isBindable);
		} else {
			if (mergedFileIsBindable.equals("false") && isBindable.equals("true")) {
				logNoReplaceDone(stmtKey, "isBindable", mergedFileIsBindable, isBindable);
			}
		}

		// A generated name is replaced by a user-defined one. Example: merged "SQL_CUR1" and input
		// "C1" replaces it with "C1"; merged "" and input "C1" reports a conflict, since an empty
		// name counts as user-defined.
		if (!isUserDefinedCursor(mergedFileCursorName) && isUserDefinedCursor(cursorName)) {
			// replace cursorName attribute in stmt from mergeDoc
			replaceDone |= replaceAttribute(stmtKey, "cursorName", cursorName);
		} else {
			if (isUserDefinedCursor(mergedFileCursorName)
					&& !mergedFileCursorName.equals(cursorName)) {
				// Duplicate cursor names exists
				logNoReplaceDone(stmtKey, "cursorName", mergedFileCursorName, cursorName);
			}
		}
		return replaceDone;
	}

	/**
	 * A statement's grandparent is its statementSet, whose package name goes into the message; the
	 * statement must be present in mergeDocument_.
	 */
	private void logNoReplaceDone(SqlStatementKey stmtKey, String attr, String mergedFileValue, String inputFileValue) {
		Element mergedStmt = findStmtInMergeDoc(stmtKey);
		Node pkgNode = ((Element) mergedStmt.getParentNode().getParentNode()).getElementsByTagName("package").item(0);
		String pkgName = ((Element) pkgNode).getAttribute("name");
		printWriter_.println(Messages.getText("MSG_MERGE_REPLACE_NOT_DONE",
				mergedStmt.getElementsByTagName("prepareSql").item(0).getTextContent(), pkgName, attr, mergedFileValue,
				inputFileValue, mergedFileValue));
		WarningFactory.createPureQueryWarningForToolsLogOnly(
				Messages.getText("MSG_MERGE_REPLACE_NOT_DONE",
						mergedStmt.getElementsByTagName("prepareSql").item(0).getTextContent(), pkgName, attr,
						mergedFileValue, inputFileValue, mergedFileValue), 10836, getClass(), "logNoReplaceDone");
	}

	/**
	 * Recomputes the key of every statement in document order on each call and returns the first
	 * match, or null when none matches.
	 */
	private Element findStmtInMergeDoc(SqlStatementKey stmtKey) {
		NodeList stmtList = mergeDocument_.getElementsByTagName("statement");
		Element mergedStmt = null;
		boolean stmtFound = false;
		int stmtListLength = stmtList.getLength();
		for (int k = 0; !stmtFound && k < stmtListLength; k++) {
			mergedStmt = (Element) stmtList.item(k);
			SqlStatementKey mergedStmtKey = getStmtKey(mergedStmt);
			if (mergedStmtKey.equals(stmtKey)) {
				stmtFound = true;
			}
		}
		if (stmtFound)
			return mergedStmt;
		else
			return null;
	}

	/**
	 * Either the attribute is replaced or an exception is thrown, never neither when the statement
	 * is found. The exception happens only with a base file, a FINAL statementSet and a package
	 * name that is not blank. Example: base FINAL set with package PKG1 throws; the same set with
	 * an empty name is updated.
	 */
	private boolean replaceAttribute(SqlStatementKey stmtKey, String attrToBeReplaced, String attrValue) {
		boolean attrReplaced = false;
		Element mergedStmt = findStmtInMergeDoc(stmtKey);
		if (mergedStmt != null) {
			String confStatusVal = mergedStmt.getParentNode().getParentNode().getAttributes()
					.getNamedItem("configureStatus").getNodeValue();
			/*
			 * If configure status is FINAL and the package name is non-empty
			 * then an exception is thrown; otherwise the attribute is replaced
			 * and a warning is issued. To be considered only if Base file is
			 * provided
			 */
			Node pkgNode = ((Element) mergedStmt.getParentNode().getParentNode())
					.getElementsByTagName("package").item(0);
			String pkgName = ((Element) pkgNode).getAttribute("name");

			if (!baseFileGiven_ || (baseFileGiven_ && !confStatusVal.equals("FINAL") || pkgName == null || pkgName.matches("\\s*"))){
	
				// After the replacement the statementSet is set to REQUIRED, so an edited set is
				// not left marked FINAL. The statementSet must carry a configureStatus attribute.
				Element stmtAttr = (Element) mergedStmt.getElementsByTagName("statementAttributes").item(0);
				stmtAttr.setAttribute(attrToBeReplaced, attrValue);
				printWriter_.println(Messages.getText("MSG_MERGE_STATUS_FINAL",
					mergedStmt.getElementsByTagName("prepareSql").item(0).getTextContent(), attrToBeReplaced));
				WarningFactory.createPureQueryWarningForToolsLogOnly(
						Messages.getText("MSG_MERGE_STATUS_FINAL",
								mergedStmt.getElementsByTagName("prepareSql").item(0).getTextContent(), attrToBeReplaced), 10835,
						getClass(), "replaceAttribute");
				attrReplaced = true;
				mergedStmt.getParentNode().getParentNode().getAttributes().getNamedItem("configureStatus")
						.setNodeValue("REQUIRED");
			}
			if (baseFileGiven_ && confStatusVal.equals("FINAL") && pkgName != null && !pkgName.matches("\\s*")) {
				throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_MERGE_STATUS_FINAL",
						pkgName, mergedStmt.getElementsByTagName("prepareSql").item(0).getTextContent(), attrToBeReplaced),
						null, 10834);
			}
		}
		// recompute statement key stmtKey in MergeStatementInfoMap_
		if (attrReplaced)
			computeStmtKeyAndPopulateStmtInfoMap(mergedStmt);
		return attrReplaced;
	}

	/**
	 * The merged trace elements are read from the map before any copying; after a whole traceInfo
	 * is copied, those values stay null, so the two comparisons below are skipped for the missing
	 * stack.
	 */
	private boolean mergeTracesIfNeeded(SqlStatementKey stmtKey, Element stmt) {
		boolean replaceDone = false;
		// get traceInfo elements to merge if needed
		MergeStatementInfo mergedStmtInfo = (MergeStatementInfo) MergeStatementInfoMap_.get(stmtKey);

		Element mergedFileDefTraceInfo = mergedStmtInfo.getDefTraceInfo();
		Element mergedFileExeTraceInfo = mergedStmtInfo.getExeTraceInfo();

		Element stmtMetaData = (Element) stmt.getElementsByTagName("statementMetadata").item(0);
		Element defTrace = (Element) stmtMetaData.getElementsByTagName("sqlDefinitionStackTraces").item(0);
		Element exeTrace = (Element) stmtMetaData.getElementsByTagName("sqlExecutionStackTraces").item(0);

		// When the merged statement lacks a stack the input has, the input's whole traceInfo is
		// copied.
		if ((mergedFileDefTraceInfo == null && defTrace != null)
				|| (mergedFileExeTraceInfo == null && exeTrace != null)) {
			copyTraceInfoToMergedFile(stmtKey, stmtMetaData);
			replaceDone = true;
		}

		// When both sides have a stack and they differ, only the traces missing from the merged
		// side are appended.
		if ((mergedFileDefTraceInfo != null && defTrace != null) && (!mergedFileDefTraceInfo.isEqualNode(defTrace))) {
			addTraceToMergedFile(stmtKey, defTrace);
			replaceDone = true;
		}

		if (mergedFileExeTraceInfo != null && exeTrace != null && (!mergedFileExeTraceInfo.isEqualNode(exeTrace))) {
			addTraceToMergedFile(stmtKey, exeTrace);
			replaceDone = true;

		}

		return replaceDone;
	}

	/**
	 * Copies only when the merged statement has no traceInfo at all; if one already exists,
	 * nothing is copied even though one of its stacks is missing.
	 */
	private void copyTraceInfoToMergedFile(SqlStatementKey stmtKey, Element metaData) {

		boolean traceAdded = false;
		Element mergedStmt = findStmtInMergeDoc(stmtKey);
		if (mergedStmt != null) {
			Element stmtMetaData = (Element) mergedStmt.getElementsByTagName("statementMetadata").item(0);
			Element traceInfo = (Element) stmtMetaData.getElementsByTagName("traceInfo").item(0);
			if (traceInfo == null) {
				Element inputFileTraceInfo = (Element) metaData.getElementsByTagName("traceInfo").item(0);
				stmtMetaData.appendChild(mergeDocument_.importNode(inputFileTraceInfo, true));
				traceAdded = true;
			}
		}
		if (traceAdded)
			computeStmtKeyAndPopulateStmtInfoMap(mergedStmt);
	}

	/**
	 * The tag name of the given element selects which stack in the merged traceInfo receives new
	 * traces; that stack must exist there.
	 */
	private void addTraceToMergedFile(SqlStatementKey stmtKey, Element traceInfo) {
		boolean traceAdded = false;

		NodeList traceList = null;
		Element mergedStmt = findStmtInMergeDoc(stmtKey);
		if (mergedStmt != null) {
			Element stmtMetaData = (Element) mergedStmt.getElementsByTagName("statementMetadata").item(0);
			Element traceInfoElem = (Element) stmtMetaData.getElementsByTagName("traceInfo").item(0);
			if (traceInfo.getTagName().equals("sqlDefinitionStackTraces")) {
				Element mergeDefTrace = (Element) traceInfoElem.getElementsByTagName("sqlDefinitionStackTraces")
						.item(0);

				NodeList mergedDefTraceList = mergeDefTrace.getElementsByTagName("trace");
				traceList = traceInfo.getElementsByTagName("trace");

traceAdded = traceCompareAndAddIfNeeded(mergeDefTrace, mergedDefTraceList, traceList);
}
if (traceInfo.getTagName().equals("sqlExecutionStackTraces")) {
	Element mergeExeTrace = (Element) traceInfoElem.getElementsByTagName("sqlExecutionStackTraces")
			.item(0);
	NodeList mergedExeTraceList = mergeExeTrace.getElementsByTagName("trace");
	traceList = traceInfo.getElementsByTagName("trace");
	traceAdded = traceCompareAndAddIfNeeded(mergeExeTrace, mergedExeTraceList, traceList);
}

}
if (traceAdded)
	computeStmtKeyAndPopulateStmtInfoMap(mergedStmt);
}

/**
 * Each input trace is appended unless a deeply equal trace is already present. mergedTraceList
 * comes from getElementsByTagName and is live, so traces appended here count for later
 * comparisons. Example: merged [A] and input [A, B, A] appends B once.
 */
private boolean traceCompareAndAddIfNeeded(Element traceEle, NodeList mergedTraceList, NodeList inputTraceList) {
boolean traceAdded = false;
for (int k = 0; k < inputTraceList.getLength(); k++) {
Element inputTrace = (Element) inputTraceList.item(k);
boolean thisTraceFound = false;
for (int j = 0; j < mergedTraceList.getLength(); j++) {
	if (inputTrace.isEqualNode(mergedTraceList.item(j))) {
		thisTraceFound = true;
	}
}
if (!thisTraceFound) {
	traceEle.appendChild(mergeDocument_.importNode(inputTrace,true)); // this needs deep = true for traces.
	traceAdded = true;
}
}
return traceAdded;
}

/**
 * Keys every statement of the base document. Later statements with the same key overwrite earlier
 * entries, so the map holds one entry per distinct key.
 */
private void createStmtKeysMapInMergeDocument() {
NodeList stmtList = mergeDocument_.getElementsByTagName("statement");

for (int k = 0; k < stmtList.getLength(); k++) {
Element stmt = (Element) stmtList.item(k);
computeStmtKeyAndPopulateStmtInfoMap(stmt);
}
}

/**
 * cursorName falls back to positionedUpdateCursor. Any attribute that is missing becomes an empty
 * string, and put replaces any earlier entry for the same key.
 */
private void computeStmtKeyAndPopulateStmtInfoMap(Element statement) {
SqlStatementKey stmtKey = getStmtKey(statement);
Element stmtMetaData = (Element) statement.getElementsByTagName("statementMetadata").item(0);
Element defTrace = (Element) stmtMetaData.getElementsByTagName("sqlDefinitionStackTraces").item(0);
Element exeTrace = (Element) stmtMetaData.getElementsByTagName("sqlExecutionStackTraces").item(0);

String cursorName = "";
String paramType = "";
String allowStaticRowSetCursors = "";
String isBindable = "";

Element stmtAttr = (Element) statement.getElementsByTagName("statementAttributes").item(0);
if (stmtAttr.hasAttribute("cursorName")) {
cursorName = stmtAttr.getAttribute("cursorName");
} else {
if (stmtAttr.hasAttribute("positionedUpdateCursor"))
	cursorName = stmtAttr.getAttribute("positionedUpdateCursor");
}
if (stmtAttr.hasAttribute("parameterType"))
paramType = stmtAttr.getAttribute("parameterType");
if (stmtAttr.hasAttribute("allowStaticRowsetCursors"))
allowStaticRowSetCursors = stmtAttr.getAttribute("allowStaticRowsetCursors");
if (stmtAttr.hasAttribute("isBindable"))
isBindable = stmtAttr.getAttribute("isBindable");

MergeStatementInfo stmtInfo = new MergeStatementInfo(cursorName, defTrace, exeTrace, paramType,
allowStaticRowSetCursors, isBindable);

MergeStatementInfoMap_.put(stmtKey, stmtInfo);

}

public static SqlStatementKey getStmtKey(Element statement) {

String sqlStr = null; // Will be used as key for statement
int resultSetType = 0; // 0 when the attribute is absent or empty
int resultSetCon = 0; // 0 when the attribute is absent or empty
int resultSetHold = 0; // 0 when the attribute is absent or empty

String[] autoGenKeyColNames = null;
int[] autoGenColIndexes = null;
int autoGenKeyIndicator = 0;
String tempStr = null;

Element stmtDesc = (Element) statement.getElementsByTagName("statementDescriptor").item(0);
Element statementAttribute = (Element) statement.getElementsByTagName("statementAttributes").item(0);
Element autoGeneratedColumns = (Element) statement.getElementsByTagName("autoGeneratedColumnNames")
.item(0);
Element autoGeneratedIndexes = (Element) statement.getElementsByTagName("autoGeneratedColumnIndexes").item(0);
Element autoGeneratedIndicator = (Element) statement.getElementsByTagName("autoGeneratedColumnIndicator")
.item(0);

sqlStr = stmtDesc.getElementsByTagName("prepareSql").item(0).getTextContent();

// An attribute that is missing or empty leaves its number at 0, so it matches a statement that
// sets nothing.
if (statementAttribute.hasAttribute("resultSetType"))
{
tempStr = statementAttribute.getAttribute("resultSetType");
if (!tempStr.equals(""))
resultSetType = XmlTags.getCursorTypeNumber(tempStr);
}
if (statementAttribute.hasAttribute("resultSetConcurrency"))
{
tempStr = statementAttribute.getAttribute("resultSetConcurrency");
if (!tempStr.equals(""))
resultSetCon = XmlTags.getConcurrencyNumber(tempStr);
}
if (statementAttribute.hasAttribute("resultSetHoldability"))
{
tempStr = statementAttribute.getAttribute("resultSetHoldability");
if (!tempStr.equals(""))
resultSetHold = XmlTags.getHoldabilityNumber(tempStr);
}

// The column-name array stays null when the element is absent, has no children, or has no
// columnName entries.
if (autoGeneratedColumns != null && autoGeneratedColumns.hasChildNodes()) {
NodeList columnList = autoGeneratedColumns.getElementsByTagName("columnName");

if (columnList != null) {
if (columnList.getLength() > 0) {
autoGenKeyColNames = new String[columnList.getLength()];

for (int k = 0; k < columnList.getLength(); k++) {
autoGenKeyColNames[k] = columnList.item(k).getTextContent();
}
}
}
}

// Every columnIndex text must parse as an integer, or parseInt throws.
if (autoGeneratedIndexes != null && autoGeneratedIndexes.hasChildNodes()) {
NodeList indexList = autoGeneratedIndexes.getElementsByTagName("columnIndex");
autoGenColIndexes = new int[indexList.getLength()];
for (int k = 0; k < indexList.getLength(); k++) {
autoGenColIndexes[k] = Integer.parseInt(indexList.item(k).getTextContent());
}
}

// An empty indicator leaves 0; any other text must parse as an integer.
if (autoGeneratedIndicator != null) {
tempStr = autoGeneratedIndicator.getTextContent();
if (!(tempStr.equals("") || tempStr == null))
autoGenKeyIndicator = Integer.parseInt(tempStr);
}

SqlStatementKey stmtKey = SqlStatementKey.generateStmtKey(sqlStr, resultSetType, resultSetCon, resultSetHold,
autoGenKeyColNames, autoGenColIndexes, autoGenKeyIndicator);
return stmtKey;

}

/**
 * Reads one path per line. Each line is trimmed and blank lines are skipped, then one leading and
 * one trailing double quote are removed independently. Example: a line holding dir/cap.xml in
 * quotes with spaces around it yields dir/cap.xml.
 */
public List<String> parseInputGroupFile(String inputGroupFileName) throws Exception {
List<String> inputFiles = new ArrayList<String>();
try {
BufferedReader fileReader = new BufferedReader(new FileReader(inputGroupFileName));
String inputFile;
while ((inputFile = fileReader.readLine()) != null) {
inputFile = inputFile.trim();
// blank lines are ignored
if (inputFile.equals(""))
continue;

StringBuilder sb = new StringBuilder(inputFile);

// If filename is double quotes remove them
if (sb.charAt(0) == '"') {
sb.deleteCharAt(0);
}
if (sb.charAt(sb.length() - 1) == '"') {
sb.deleteCharAt(sb.length() - 1);
}

// Make sure the file extension is valid for pureQuery XML
if (!OptionsProcessor.isPureQueryXmlFileExtensionValid(sb.toString())) {
// A bad extension throws a DataRuntimeException, which the IOException handler below does not
// catch, so it stops the whole list.
throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(
Messages.getText("ERR_ILLEGAL_FILE_EXTENSION", sb.toString(),
PossibleArgs.INPUT_PUREQUERY_XML.externalOptionName()),
null, 10709);
}

inputFiles.add(sb.toString());
}
fileReader.close();
return inputFiles;
} catch (IOException e) {
// Read failures are wrapped in a DataRuntimeException naming the group file.
throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(
Messages.getText("ERR_FAIL_TO_PROCESS_GROUP_FILE", inputGroupFileName), e, 10710);
}
}

/**
 * Entry point for tooling: it takes the input files and a base flag directly instead of parsing
 * arguments, then runs the same per-artifact loop as processAll.
 */
public UtilityResults processArtifactForTooling(String artifactName, List<String> mergeInputFiles, boolean mergeHasBase) {
UtilityResults allResults = new UtilityResults();
ArtifactOptionsSet artifactOptionsSetArray[] = null;
// These argument checks throw before the try block, so they are neither printed nor turned into a
// failure result.
if (null == artifactName) // a simple check to verify tooling isn't being silly
throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(
Messages.getText("ERR_METHOD_NULL_ARG", "getArtifactOptionsSetAndConfigureLoggerForTooling",
"artifactToProcessFromTools"),
null, 10824);
// The defaultOptions name is rejected in any letter case.
if ("defaultOptions".equalsIgnoreCase(artifactName)) {
throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(
Messages.getText("ERR_TOOL_METHOD_INVOKED_FOR_DEFAULTOPTIONS", "defaultOptions"), null, 10783);
}
try {
ArtifactOptionsSet toolingArtifactOptionsSet = OptionsProcessor.getToolingArtifactOptionsSet(tool_,
PossibleArgs.OUTPUT_PUREQUERY_XML, artifactName, null, null, null, null, mergeInputFiles, mergeHasBase);
artifactOptionsSetArray = OptionsProcessor
.getAllArtifactOptionsSetsAndConfigureLogger(toolingArtifactOptionsSet, false, null);
for (ArtifactOptionsSet artifactOptionsSet : artifactOptionsSetArray) {
UtilityResult oneResult = processSingleArtifactAndPrintResult(artifactOptionsSet, false);
allResults.addResult(oneResult);
}
return allResults;
} catch (DataRuntimeException dre) {
allResults.generalFailure = true;
printFailure(dre, null, artifactOptionsSetArray); // may be null
return allResults;
} catch (Throwable t) {
allResults.generalFailure = true;
DataRuntimeException dre = ExceptionFactory.createDataRuntimeExceptionForToolsOnly(getMessageForFailure(artifactOptionsSetArray), t,
10784);
printFailure(dre, null, artifactOptionsSetArray); // may be null
return allResults;
} finally {
// ensure flush of any extra output, then clean up loggers
try {
// Unlike processAll, the results are not printed here; output is only flushed and the logger is
// cleaned up.
printWriter_.flush();
} catch (Throwable t) {
// nothing has been tried to be printed in this portion, so don't printout
// the printfailure validation message again
}
ToolsLogger.cleanupLogger();
}
}
}
