package com.ibm.pdq.tools.internal.generator;

import com.ibm.pdq.runtime.exception.DataRuntimeException;
import com.ibm.pdq.runtime.exception.ExceptionFactory;
import com.ibm.pdq.runtime.exception.PureQueryWarning;
import com.ibm.pdq.runtime.exception.WarningsCollector;
import com.ibm.pdq.runtime.internal.resources.Messages;
import com.ibm.pdq.tools.Tool;
import com.ibm.pdq.tools.internal.PureQueryUtility;
import com.ibm.pdq.tools.internal.ToolsLogger;
import com.ibm.pdq.tools.internal.generator.codegen.ClassGenerator;
import com.ibm.pdq.tools.internal.generator.jdt.ASTEnvironmentInitializer;
import com.ibm.pdq.tools.internal.generator.jdt.ASTProcessor;
import com.ibm.pdq.tools.internal.generator.metadata.ClassInfo;
import com.ibm.pdq.tools.internal.optionsProcessing.ArtifactOptionsSet;
import com.ibm.pdq.tools.internal.optionsProcessing.Help;
import com.ibm.pdq.tools.internal.optionsProcessing.OptionsProcessor;
import com.ibm.pdq.tools.internal.optionsProcessing.PossibleArgs;

import java.io.PrintWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

import org.eclipse.core.resources.IFile;
import org.eclipse.jdt.core.IJavaProject;

/**
 * Generator implementation
 */
public class GeneratorImpl extends PureQueryUtility implements WarningsCollector
{
	/** Eclipse object to hold all project data **/
	private IJavaProject javaProject_ = null; 
	/** Processor with static info and methods to assist with intialization of static env. Also to be used to cleanup static env **/
	private ASTEnvironmentInitializer processor_ = null;
	/** Name of the project**/
	private String projectLocation_ = null;
	
	// fields for simplified API Support
	/** Connection to override the connection created from the parameters passed to generate**/
	private Connection connection_ = null;
	/** Stream to write xml to for mdm runtime**/
	Writer metadataWriter_ = null;
	/** Eclipse file for handling xml and java opening**/
	IFile outputIFile_ = null;
	/** List of information about handlers that are implemented in the sourcecode directly **/
	private List<HandlerInfo> handlersToExtern_ = null;
	/** True if the static environment was set up by the Generator**/
	private boolean didPdqSetupEnvironment_ = false;

	/** Warnings collected for the current artifact **/
	private List<PureQueryWarning> pureQueryWarnings_ = null;
	
	/** True if the generator was called from the command line and false otherwise**/
	private boolean calledFromCommandLine_ = true;
	
	/**
	 * Creates the PureQuery Generator Tool.
	 * @param printWriter, PrintWriter the tool output is written to
	 */
	public GeneratorImpl(PrintWriter printWriter)
	{
		super(Tool.GENERATOR, printWriter);
	}
	
	/**
	 * @see com.ibm.pdq.tools.internal.PureQueryUtility#processAll(String[]))
	 */
	public UtilityResults processAll(String[] args)
	{
		// Always true on this path. It keeps generated code out of the result, is passed to
		// mergeAndWriteCode, and decides in the finally block whether the logger is torn down.
		calledFromCommandLine_ = true;
		
		/** Variable to hold the results for each class processed by the generator  **/
		UtilityResults utilityResults = new UtilityResults();
		
		/**get generator artifact options and configure logger based on those values**/
		ArtifactOptionsSet commandLineArtifactOptionsSet = null;
		/** Placeholder for the artifactOptions  **/
		ArtifactOptionsSet[] artifactOptionsSets = null;
		try
		{
			/**get generator artifact options and configure logger based on those values**/	
			commandLineArtifactOptionsSet = OptionsProcessor.getArtifactOptionsSetAndConfigureLogger(tool_, args, OptionsProcessor.TypeOfOptions.COMMAND_LINE, null, calledFromCommandLine_);
			if(commandLineArtifactOptionsSet.isHelpRequested())
			{
				/** Utility identifies help is requested from the command line, print out the corresponding help and exit  **/
				Help.displayHelp(tool_, printWriter_);
			}
			else if (!commandLineArtifactOptionsSet.checkIfOptionsAreValidAndLogWarningsForOptionsThatWillBeIgnored())
			{
				/** Generator does not have valid command line options set  **/
				utilityResults.generalFailure = true;
				// Invalid options are reported with no exception and no result. Nothing is
				// generated and the environment is never set up.
				super.printFailure((DataRuntimeException)null, (UtilityResult)null, commandLineArtifactOptionsSet);
			}
			else
			{
				/** Utilty has valid command line options set and it has not been asked to display help  **/
				artifactOptionsSets = OptionsProcessor.getAllArtifactOptionsSetsAndConfigureLogger(commandLineArtifactOptionsSet, calledFromCommandLine_, (List<String[]>)null);			

				/** setup the environment from the valid options provided  **/
				this.setupEnvironment(artifactOptionsSets);
							
				/** generate the code for each artifact **/
				for (ArtifactOptionsSet artifactOptionsSet : artifactOptionsSets)
				{
					UtilityResult utilityResult = this.processSingleArtifactAndPrintResult(artifactOptionsSet, false);
					utilityResults.addResult(utilityResult);	
				}
			}
		}
		catch (DataRuntimeException dre)
		{
			/** Generator caught a datatool exception, so flag a general failure of the tool and log appropriate messages into respting streams  **/
			utilityResults.generalFailure = true;
			// Returning from a catch still runs the finally block, so the environment is cleaned
			// up and the results are printed and flushed before the caller sees the failure.
			super.printFailure(dre, (UtilityResult)null, artifactOptionsSets);
			///TODO should 1 exit like this be here?
			return utilityResults;
			
		}
		catch (Throwable t)
		{
			/** Generator caught a non-datatool exception, so flag a general failure of the tool and log appropriate messages into respting streams  **/
			utilityResults.generalFailure = true;
			/**wrap the failure in a DataRuntimeException**/
			DataRuntimeException dre = ExceptionFactory.createDataRuntimeExceptionForToolsOnly(getMessageForFailure(artifactOptionsSets), t, 10788);
			super.printFailure(dre, (UtilityResult)null, artifactOptionsSets);
			/** TODO should exit 1 like this be here?  **/
			return utilityResults;
		}
		finally {
			// Each finally step has its own try, so a failing cleanup cannot stop the results from
			// being printed or the writer from being flushed.
			try {
				/**cleanup environment**/	
				this.cleanupEnvironment(artifactOptionsSets);
			}
			catch (Throwable t)
			{
				/** Non-datatool runtime exception caught per environment cleanup **/
				super.printHorizontalLine();
				printWriter_.println(Messages.getText("ERR_ENVIRONMENTCLEANUP"));
				t.printStackTrace(super.printWriter_);
			}

			try 
			{
				super.printResults(utilityResults, artifactOptionsSets);
			}
			catch(Throwable t) {
				printWriter_.println(getMessageForFailure(artifactOptionsSets));
				t.printStackTrace(super.printWriter_);
			}

			try {
				/**flush the print writer**/
				printWriter_.flush();
			}
			catch(Throwable t) {
				printWriter_.println(getMessageForFailure(artifactOptionsSets));
				t.printStackTrace(super.printWriter_);
			}
							
			if (!calledFromCommandLine_)
			{
				ToolsLogger.cleanupLogger();
			}
			
		}//end finally
		
		return utilityResults;
	}
	
	/**
	 * Process a single artifact
	 * @param artifactOptionsSet, ArtifactOptionsSet containing the single artifact to process's options 
	 */
	protected UtilityResult processSingleArtifact(ArtifactOptionsSet artifactOptionsSet) throws Exception
	{		
		String code = null;
		
		/** Make sure the type is interface. If the type is incorrect, give an error  **/
		if (!(PossibleArgs.INTERFACE == artifactOptionsSet.getArtifactType()))
		{
			// Only INTERFACE artifacts can be generated. Any other type fails here before any
			// state changes.
			throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_ARTIFACT_ILLEGAL_TYPE", artifactOptionsSet.getArtifactType(), 
					artifactOptionsSet.getArtifactName()), null, 10789);
		}
				
		ClassInfo ci = new ClassInfo();
		/** Get the project name, save off, for creating the output file  **/
		//TODO, I think this is needed for xml defaults, default output path, method signatures
		String projectLocation = projectLocation_;

		/** Clears any warning messages that are stored in memory from previous artifacts and set up empty collection, for the current artifact  **/
		clearWarningsAndInitialize();

		// On the tooling and MDM paths setupEnvironment never runs, so the root path is read from
		// each artifact's own options.
		if (!didPdqSetupEnvironment_)
		{
			setProjectLocation(artifactOptionsSet);
			projectLocation = projectLocation_;
		}
		
		// Null unless setEnvironmentInputFromTooling supplied a list.
		ci.setHandlerInfoListToExtern(handlersToExtern_);
		ci.setArtifactOptionsSet(artifactOptionsSet);
		//TODO, pass through project name or location and package name
		ci.getOriginInfo().setOutputFileRootLocation(projectLocation);
		
		long start = System.currentTimeMillis();
		// The order matters. The code is generated, then merged and written, and only then is
		// metadata printed, because the printer reads from the CodeDumper.
		code = generateCodeX(artifactOptionsSet, ci);
		CodeDumper cd = new CodeDumper(projectLocation, ci, javaProject_);
		/**TODO, plugin, needs to be able to handle confirm output file **/
		code = cd.mergeAndWriteCode(code, outputIFile_, calledFromCommandLine_);
		createMetaData(ci, cd, artifactOptionsSet);
		long end = System.currentTimeMillis();
		ToolsLogger.getLogger().log(Level.FINEST, "time to generate and dump code " + (end-start));
		
		UtilityResult utilityResult = new UtilityResult(UtilityResultType.SUCCESS);
		
		// Generated code is returned only to tooling and MDM callers. Command line runs leave it
		// null.
		if (!calledFromCommandLine_)
		{
			/**no need to store generated code from the command line **/
			utilityResult.generatedCode = code;
		}
		return utilityResult;
	}
	
	/**
	 * Setup the environment to generate the classes
	 */
	private void setupEnvironment(ArtifactOptionsSet[] artifactOptionsSets) throws Exception 
	{
		// An empty array sets nothing up. The flag stays false, so cleanupEnvironment does
		// nothing.
		if (0 < artifactOptionsSets.length)
		{
			// Marks the workspace as owned by this instance. On the tooling path the caller
			// supplies javaProject_, this flag is never set, and that project is never deleted.
			didPdqSetupEnvironment_ = true;
			/**get user classpath and project path from the first config file**/
			/**assumption is that user classpath and project path are same for all interfaces**/
			ArtifactOptionsSet artifactOptionsSet = artifactOptionsSets[0];
			ToolsLogger.getLogger().log(Level.FINEST, "starting to initilize workspace ");
			long start = System.currentTimeMillis();

			setProjectLocation(artifactOptionsSet);
			String userClasspath = artifactOptionsSet.getOptionOrArtifactSingleValue(PossibleArgs.USER_CLASSPATH);
			/**set up environment**/
			processor_ = new ASTEnvironmentInitializer();
			/** setup projects **/
			javaProject_ = processor_.getJavaProject(projectLocation_, userClasspath);
		
			long end = System.currentTimeMillis();
			ToolsLogger.getLogger().log(Level.FINEST, "time to initilize workspace " + (end-start));
		}
	}
	
	/**
	 * To be called from tooling to set the connection, output file and metadata writer from the ide
	 * @param connection
	 * @param outputIFile
	 * @param metadataWriter
	 * @param javaProject
	 * @param handlersToExtern
	 */
	protected void setEnvironmentInputFromTooling(Connection connection, IFile outputIFile, Writer metadataWriter, IJavaProject javaProject, List<HandlerInfo> handlersToExtern) {
		// A non-null connection here is used instead of opening one and is never closed by the
		// generator. A non-null metadataWriter takes priority over the PUREQUERY_XML_FILE option.
		this.connection_ = connection;
		this.outputIFile_ = outputIFile;
		this.metadataWriter_ = metadataWriter;
		this.javaProject_ = javaProject;
		this.handlersToExtern_ = handlersToExtern;
	}

	/**
	 * Set the project location to the input information, with a failsafe default
	 * @param artifactOptionsSet assumed not null
	 */
	private void setProjectLocation(ArtifactOptionsSet artifactOptionsSet) 
	{
		// A missing or empty ROOT_PATH falls back to ".", the current working directory.
		projectLocation_ = artifactOptionsSet.getOptionOrArtifactSingleValue(PossibleArgs.ROOT_PATH);
		if (null == projectLocation_ || 1 > projectLocation_.length())
		{
			//TODO ???? does this failsafe make sense, don't expect pat to be an issue
			projectLocation_ = ".";
		}
	}

	/**
	 * Cleanup the environments
	 * @throws Exception 
	 */
	private void cleanupEnvironment(ArtifactOptionsSet[] artifactOptionsSets) throws Exception 
	{
		if (this.didPdqSetupEnvironment_)
		{
			// Reset before cleanup runs, so a repeated call does nothing even if cleanup throws.
			// The flag can only be true after setupEnvironment ran on a non-null array.
			this.didPdqSetupEnvironment_ = false;

			long start = System.currentTimeMillis();

			/**see if no cleanup flag specified for the first config file**/			
			if ((0 == artifactOptionsSets.length) || (!artifactOptionsSets[0].getOptionValueBoolean(PossibleArgs.NO_CLEANUP)))
			{						
				/** delete all projects  **/
				processor_.cleanup(javaProject_);
			}
			
			long end = System.currentTimeMillis();
			ToolsLogger.getLogger().log(Level.FINEST, "time to delete project " + (end-start));
		}
	}
	
	/**
	 * Generate the class from the generator options (including any input from a connection if available)
	 * @param artifactOptionsSet, ArtifactOptionsSet, artifact information that controls the generated code 
	 * @return the generated class string
	 */
	private String generateCodeX(ArtifactOptionsSet artifactOptionsSet, ClassInfo ci) 
	{
		boolean createdConnection = false;
		String generatedClass = null;
				
		// Kept in a local so that a connection opened below never replaces connection_.
		Connection connection = connection_;
	
		//process artifact information here, including package, classname, interface information 
		ASTProcessor infoProcessor = new ASTProcessor();
		// The AST pass fills ci first. The XML, SQL, metadata and validation steps all build on
		// it.
		infoProcessor.processInfo(artifactOptionsSet.getArtifactName(), javaProject_, ci);
				
		/** get the xml file option if it is present  **/
		//TODO, process xml file   This should come from option specification, not the default output
		String xmlFile = artifactOptionsSet.getOptionOrArtifactSingleValue(PossibleArgs.XML_FILE_GENERATOR);
		/**process xml file**/
		if (xmlFile != null)
		{
			// This instance is passed as the WarningsCollector, so warnings land in
			// pureQueryWarnings_.
			XmlProcessor xmlProcessor = new XmlProcessor(xmlFile, ci, this);
			xmlProcessor.processXmlInformation();
		}
		
		// Process the SQL information.
	    SqlProcessor sqlProcessor = new SqlProcessor(ci, artifactOptionsSet);
	      
	    sqlProcessor.processSql();
				
	    String offlineGenerationMetadataFile = artifactOptionsSet.getOptionOrArtifactSingleValue(PossibleArgs.OFFLINE_GENERATION_METADATA);
	      
	    // Process the offline generation meta data.  If offline generation metadata is not present, process the information from the database
	    if (offlineGenerationMetadataFile != null)
	    {
	    	// Offline generation metadata replaces the database lookup completely. No connection
	    	// is opened.
	    	OfflineGenerationMetadataProcessor offlineGenerationMetadataProcessor = new OfflineGenerationMetadataProcessor(offlineGenerationMetadataFile, ci, artifactOptionsSet);
	    	offlineGenerationMetadataProcessor.processXmlInformation();
	    }
	    else
	    { 
	    	try {
	    		// A connection is opened only when none was supplied and ci is not marked
	    		// generate-for-QOC. Otherwise DatabaseProcessor may receive null.
	    		if ( (null == connection) && (!ci.isGenerateForQOC()))
	    		{
	    			createdConnection = true;
	    			connection = DatabaseProcessor.getConnection(artifactOptionsSet, this.getClass().getClassLoader());
	    		}

	    		DatabaseProcessor infoGetter = new DatabaseProcessor(ci, artifactOptionsSet, connection);
	    		infoGetter.processInfo();
	    	}
	    	finally {
	    		try {
					// Only a connection opened in this method is closed. A caller's connection is
					// left open.
					if (createdConnection && (null != connection) && (!connection.isClosed()))
					{
						connection.close();
					}
				}
	    		catch (SQLException sqle) {
	    			/**retain the contract and don't throw the exception**/
	    		}
	    	}
	    }
				
		// Class and method validation.
		Validator validator = new Validator(ci);
		// Validation runs after every source of class information has been applied and before any
		// code is produced.
		validator.classAndMethodValidation();
						
		// Generate the class code.
		ClassGenerator generator = new ClassGenerator(ci, this);
	    generatedClass = generator.generate();
				
		return generatedClass;
	}
		
	/**
	 * Create the metadata xml files for the java class 
	 * @param classInfo, ClassInfo, information about the generated class
	 * @param codeDumper, CodeDumper, the writer of the generated code
	 * @param artifactOptionsSet, ArtifactOptionsSet, artifact information that controls the generated code 
	 */
	private void createMetaData(ClassInfo classInfo, CodeDumper codeDumper, ArtifactOptionsSet artifactOptionsSet) 
	{
		/** Create one xml file per artifact passed in  **/
		MetadataPrinterImpl descriptorPrinter = new MetadataPrinterImpl();
		
		String newMetadataFile = null;
		
		// The file option is consulted only when no writer was supplied. If both are null, no
		// metadata is printed.
		if (this.metadataWriter_ == null)
		{
			newMetadataFile = artifactOptionsSet.getOptionOrArtifactSingleValue(PossibleArgs.PUREQUERY_XML_FILE);
		}
		
		// Only print metadata if someone requested it.
		if (!(metadataWriter_ == null && newMetadataFile == null ))
		{
			descriptorPrinter.print(classInfo, codeDumper, this.metadataWriter_, newMetadataFile);
		}
	}//end createMetaData
	
	/**
	 * Return warning messages that have been collected (if any)
	 * @return List<PureQueryWarning>, a reference to the list of warnings
	 */
	public List<PureQueryWarning> getWarnings()
	{
		// Returns the live list, not a copy. It is null until a warning is added or the list is
		// initialized.
		return this.pureQueryWarnings_;
	}
	
	/**
	 * Clear all warning messages that have been collected and initialize the warnings
	 */
	public void clearWarningsAndInitialize()
	{
		// Replaces the list rather than clearing it, so a list returned earlier keeps the previous
		// artifact's warnings.
		this.pureQueryWarnings_ = new ArrayList<PureQueryWarning>();
	}
	
	/**
	 * Add the warning to the warning messages
	 * @param pureQueryWarning, a PureQueryWarning
	 */
	public void addWarning(PureQueryWarning pureQueryWarning)
	{
		// Lazy creation lets warnings arrive before processSingleArtifact has initialized the
		// list.
		if (null == pureQueryWarnings_)
		{
			/** We have to initialize warnings list object somewhere, so do it here if not previously initialized  **/
			clearWarningsAndInitialize();
		}
		pureQueryWarnings_.add(pureQueryWarning);
	}

	/**
	 * This call is only for when you are delegating to the Generator for one artifact, do not do it this way, if you are generating more than one class
	 * @param optionsFileContents, List<String[]>, options specified for the generator
	 * @param artifactName, String, the name of the class
	 * @param connection, Connection, the connection to attach to the logger
	 * @return UtilityResults, collection of utility results for the class processed by the Generator 
	 */
	protected UtilityResults processArtifactForTooling(List<String[]> optionsFileContents, String artifactName, Connection connection)
	{
		// setupEnvironment is never called on this path. javaProject_ comes only from
		// setEnvironmentInputFromTooling.
		calledFromCommandLine_ = false;
		
		/** Variable to hold the results for each class processed by the generator  **/
		UtilityResults utilityResults = new UtilityResults();

		ArtifactOptionsSet[] artifactOptionsSets = null;
		
		/**Check if null input for the artifact to process**/
		if (null == artifactName)
		{
			// Thrown before the try, so it is neither printed through printFailure nor followed by
			// logger cleanup.
			throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_METHOD_NULL_ARG", "getArtifactOptionsSetAndConfigureLoggerForTooling", "artifactToProcessFromTools"), null, 10827);
		}
		
		/**Check for default options not specified as an artifact**/
		if("defaultOptions".equalsIgnoreCase(artifactName))
		{
			throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_TOOL_METHOD_INVOKED_FOR_DEFAULTOPTIONS", "defaultOptions"), null, 10790);
		}
		
		try
		{
			// Inside the try, so a missing options list is printed through printFailure before it
			// is rethrown.
			if (null == optionsFileContents)
			{
				throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_METHOD_NULL_ARG", "getArtifactOptionsSetAndConfigureLoggerForTooling", "optionsFileAsProperties"), null, 10830);
			}
			/**create a new artifact options set with single artifact specified **/
			ArtifactOptionsSet toolingArtifactOptionsSet = OptionsProcessor.getToolingArtifactOptionsSet(tool_, PossibleArgs.INTERFACE, artifactName, (String) null, (String) null, (String) null, (String) null, (List) null, false);
			/**get artifact options for this artifact**/	
			artifactOptionsSets = OptionsProcessor.getAllArtifactOptionsSetsAndConfigureLogger(toolingArtifactOptionsSet, false, optionsFileContents);
			
			/**attach the connection to the logger**/
			ToolsLogger.attachConnectionLog(connection);
			
			for (ArtifactOptionsSet artifactOptionsSet : artifactOptionsSets)
			{
				UtilityResult utilityResult = this.processSingleArtifactAndPrintResult(artifactOptionsSet, true);
				utilityResults.addResult(utilityResult);
			}
		}
		catch (DataRuntimeException dre)
		{
			/** Generator utility caught a datatool exception, so flag a general failure of the tool and log appropriate messages into respective streams  **/
			utilityResults.generalFailure = true;
			super.printFailure(dre, (UtilityResult)null, artifactOptionsSets);
			// Unlike processAll, failures are rethrown after printing and utilityResults is
			// discarded.
			throw dre;
		}
		catch (Throwable t)
		{
			/** Generator utility caught a non-datatool exception, so flag a general failure of the tool and log appropriate messages into respective streams  **/
			utilityResults.generalFailure = true;
			/**createDataRuntimeExceptionForToolsOnly**/
			DataRuntimeException dre = ExceptionFactory.createDataRuntimeExceptionForToolsOnly(getMessageForFailure(artifactOptionsSets), t, 10791);
			super.printFailure(dre, (UtilityResult)null, artifactOptionsSets);
			throw dre;
		}
		finally
		{
			//clean out anything from printWriter
			try 
			{
				// A failing flush is ignored so that the connection is still detached and the
				// logger cleaned up.
				printWriter_.flush();
			}
			catch(Throwable t) {
			}

			/**detach the connection to the logger**/
			ToolsLogger.detachConnectionLog(connection);
			ToolsLogger.cleanupLogger();
		}
		return utilityResults;
	}
	/**
	 * Process mdm artifact representing the SQL query Java method
	 * @param generationProperties, Properties containing the input from mdm to process for SQL query Java method
	 * @param artifactName, String representing the name of artifact being generated
	 */
	protected UtilityResults processArtifactForMDM(Properties generationProperties, String artifactName)
	{
		calledFromCommandLine_ = false;
		
		/** Variable to hold the results for each class processed by the generator  **/
		UtilityResults utilityResults = new UtilityResults();
		
		/** the generator artifact options for logger  **/
		ArtifactOptionsSet mdmArtifactOptionsSet = null;
		
		try
		{
			/** Get the artifact options and configure logger based on those values  **/
			mdmArtifactOptionsSet = OptionsProcessor.getMDMArtifactOptionsSetForGenerator(generationProperties, artifactName);
			// The logger is configured from the MDM properties' trace file and trace level before
			// any processing starts.
			ToolsLogger.configureLogger(mdmArtifactOptionsSet.getOptionOrArtifactSingleValue(PossibleArgs.TRACE_FILE), mdmArtifactOptionsSet.getOptionOrArtifactSingleValue(PossibleArgs.TRACE_LEVEL), false);
			/** Process the single artifact and print its output   **/
			UtilityResult utilityResult = processSingleArtifactAndPrintResult(mdmArtifactOptionsSet, true);
			utilityResults.addResult(utilityResult);
		}
		catch (DataRuntimeException dre)
		{
			/** Generator utility caught a datatool exception, so flag a general failure of the tool and log appropriate messages into respective streams  **/
			utilityResults.generalFailure = true;
			// mdmArtifactOptionsSet is still null if building it threw.
			printFailure(dre, (UtilityResult)null, mdmArtifactOptionsSet);
			throw dre;
		}
		catch (Throwable t)
		{
			/** Generator utility caught a non-datatool exception, so flag a general failure of the tool and log appropriate messages into respective streams  **/
			utilityResults.generalFailure = true;
			DataRuntimeException dre = ExceptionFactory.createDataRuntimeExceptionForToolsOnly(getMessageForFailure(mdmArtifactOptionsSet), t, 10792);
			printFailure(dre, (UtilityResult)null, mdmArtifactOptionsSet);
			throw dre;
		}
		finally
		{
			//clean out anything from printWriter
			try 
			{
				printWriter_.flush();
			}
			catch(Throwable t) {
			}

			/**cleanup the logger**/
			ToolsLogger.cleanupLogger();
		}
		return utilityResults;
	}
	
}
