package com.ibm.pdq.tools;

import com.ibm.pdq.runtime.exception.ExceptionFactory;
import com.ibm.pdq.runtime.internal.Configuration;
import com.ibm.pdq.runtime.internal.resources.Messages;
import com.ibm.pdq.tools.internal.PureQueryUtility;
import com.ibm.pdq.tools.internal.binder.ConfigureImpl;
import com.ibm.pdq.tools.internal.optionsProcessing.OptionsProcessor;
import com.ibm.pdq.tools.internal.optionsProcessing.PureQueryOptionImpl;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

/**
 * The Configure utility can be used to modify the settings specified in 
 * the pdq annotations that are stored in files that are in an archived format 
 * such as .JAR, .EAR, or .WAR files.
 */
public class Configure
{
  private static PureQueryOption[]	dataStudioUIpdqProperties_;

  //must run before anything else is init'd in this class
  static
  {
    // Runs before any other static setup, so an unlicensed runtime fails class initialization and
    // the class stays unusable. The Error is thrown as is, and later uses of the class get
    // NoClassDefFoundError.
    if (!Configuration.isLicensed_)
      throw new Error(ExceptionFactory.createDataRuntimeExceptionForToolsOnlyNoLogging
        (Messages.getText("ERR_CONFIGURE_LICENSE"), null, 10737));
    // Left null so the first call to getCaptureOptionsForJCCGlobalProperties builds the array.
    dataStudioUIpdqProperties_ = null;
  }

  /**
   * Main method invoked by command line.
   * 
   * Processes all command line arguments and invokes the implementation
   * of Configure.
   * 
   * @param args The command line arguments to pass to Configure.
   */
  public static void main(String args[])
  {
    PureQueryUtility.hidePasswordInSystemProps();

    // Autoflush is on, so each println reaches the console at once.
    PrintWriter outputPrinter = new PrintWriter(System.out, true);
    ConfigureImpl impl = new ConfigureImpl(outputPrinter);
    int errorCount = impl.mainImpl(args);
    // The exit status is the error count, so 0 means every artifact was processed without error.
    System.exit(errorCount);
  }
  
  //-------------------------------------------------------------------------
  // config API

  /**
   * Programmatic entry point that allows a tool to call config directly. Tooling, for example,
   * should call config rather than the main method to avoid JVM exit.
   */
  public boolean config(String xmlFileName, List<String[]> optionsFileContents, PrintWriter outWriter)
  {
    // Unlike main, this reports through the caller's writer and returns instead of exiting the
    // JVM.
    ConfigureImpl impl = new ConfigureImpl(outWriter);
    PureQueryUtility.UtilityResults utilityResults = impl.processArtifactForTooling(optionsFileContents, xmlFileName);
    // True only when processing recorded no failures.
    return utilityResults.noFailures();
  }

  /**
   * Parses an existing Configure utility options file, returning the options to supply on the config method.
   * 
   * @param optionsFileName - the existing options file to be parsed.
   * @return A List of string arrays that detail the options to be supplied to the config method.
   */
  public List<String[]> parseOptionsFile(String optionsFileName)
  {
    return OptionsProcessor.parseOptionsFile(Tool.CONFIGURE, optionsFileName);
  }
  
  //-------------------------------------------------------------------------
  // Options built once from PossibleProfilerPdqProperies, sorted by property name
  public static PureQueryOption [] getCaptureOptionsForJCCGlobalProperties()
  {
    // Built on the first call only. Every later call returns the same cached array instance.
    if (null == dataStudioUIpdqProperties_)
    {
      // The TreeMap orders entries by property name in case-sensitive String order. For example,
      // "captureMode" sorts before "captureStatementBatchSQL", which sorts before "capturedOnly",
      // because uppercase letters sort before lowercase. A repeated property name would replace
      // the earlier entry.
      TreeMap<String, PureQueryOptionImpl> dataStudioUIPropertiesMap = new TreeMap<String, PureQueryOptionImpl>();
      //first: figure out capture properties to send to UI
      for (PossibleProfilerPdqProperies pdqProperty : PossibleProfilerPdqProperies.values())
      {
        PureQueryOptionImpl option = new PureQueryOptionImpl(pdqProperty);
        dataStudioUIPropertiesMap.put(pdqProperty.propertyName(), option);
      }

      int size = dataStudioUIPropertiesMap.size();
      Collection<PureQueryOptionImpl> pureQueryOptions = dataStudioUIPropertiesMap.values();
      // The array is sized to the map, so toArray fills it in sorted order: 17 entries, one per
      // enum constant.
      dataStudioUIpdqProperties_ =  pureQueryOptions.toArray(new PureQueryOptionImpl[size]);
    }
    return dataStudioUIpdqProperties_;
  }
  
  //-------------------------------------------------------------------------
  //PossibleProfilerPdqProperties
  /**
   * The profiler pdq properties, each with its help text, usage text and allowed values.
   */
  public static enum PossibleProfilerPdqProperies
  {
    /**
     * Help texts are looked up once, when this enum is initialized. The usage strings are fixed
     * text. A null array of allowed values marks a free-form value such as a file name or a
     * number.
     */
    CAPTUREMODE("captureMode", Messages.getText("MSG_PROFILER_JCC_CAPTUREMODE"), "pdq.captureMode (ON|OFF)", new String [] {"ON", "OFF"}),
    EXECUTIONMODE("executionMode", Messages.getText("MSG_PROFILER_JCC_EXECMODE"), "pdq.executionMode (STATIC|DYNAMIC)", new String [] {"STATIC", "DYNAMIC"}),
    ALLOWDYNSQL("allowDynamicSQL", Messages.getText("MSG_PROFILER_JCC_ALLOW_DYNAMIC_SQL"), "pdq.allowDynamicSQL (TRUE|FALSE)", new String [] {"TRUE", "FALSE"}),
    PUREQUERYXML("pureQueryXml", Messages.getText("MSG_PDQPROPERTY_PUREQUERYXML", "outputPureQueryXml"), "pdq.pureQueryXml (<fileName>)", null),
    TRACEDEPTH("stackTraceDepth", Messages.getText("MSG_SQLINSIGHT_JCC_TRACEDEPTH"), "pdq.stackTraceDepth (<stackTraceDepth-Number>)", null),   
    MAXNONPARMSQL("maxNonParmSQL", Messages.getText("MSG_PROFILER_JCC_MAXNONPARMSQL"), "pdq.maxNonParmSQL (<maxNonParmSQL-Number>)", null),
    CAPTURESTMTBATCH("captureStatementBatchSQL", Messages.getText("MSG_PROFILER_JCC_CAPTURESTMTBATCH"), "pdq.captureStatementBatchSQL (ON|OFF)", new String [] {"ON", "OFF"}),
    PKGPREFIXEXCLUSIONS("packagePrefixExclusions", Messages.getText("MSG_PROFILER_JCC_PACKAGE_PREFIX_EXCLUSIONS"), "pdq.packagePrefixExclusions (<prefix1>|<prefix2>|...)", null),
    MAXSTACKTRACESCAPTURED("maxStackTracesCaptured", Messages.getText("MSG_PDQPROPERTY_MAX_STACK_TRACES_CAPTURED", "5"), "pdq.maxStackTracesCaptured (<maxStackTracesCaptured-Number>)", null),
    SQLSTMTLITERALSUBSTITUTION("sqlLiteralSubstitution", Messages.getText("MSG_PROFILER_SQL_STMT_LITERAL_SUBSTITUTION"), "pdq.sqlLiteralSubstitution (ENABLE|DISABLE|NOT_SET)", new String [] {"ENABLE", "DISABLE", "NOT_SET"}),
    OUTPUTPUREQUERYXML("outputPureQueryXml", Messages.getText("MSG_PROFILER_JCC_OUTPUTPUREQUERYXML"), "pdq.outputPureQueryXml (<fileName>)", null),
    CAPTUREDONLY("capturedOnly", Messages.getText("MSG_PDQPROPERTY_CAPTURED_ONLY"), "pdq.capturedOnly (TRUE|FALSE)", new String [] {"TRUE", "FALSE"}),
    ENABLEDYNAMICSQLREPLACEMENT("enableDynamicSQLReplacement", Messages.getText("MSG_PDQPROPERTY_ENABLE_DYNAMIC_SQL_REPLACEMENT"), "pdq.enableDynamicSQLReplacement (TRUE|FALSE)", new String [] {"TRUE", "FALSE"}),
    /**
     * The help for TRACEFILE and TRACELEVEL adds a second message after two spaces.
     */
    TRACEFILE("traceFile", Messages.getText("MSG_PDQPROPERTY_TRACE_FILE", "pdq.log") + "  " + Messages.getText("MSG_PDQPROPERTY_PROPERTY_IS_ONLY_GLOBAL"), "pdq.traceFile (<fileName>)", null),
    TRACELEVEL("traceLevel", Messages.getText("MSG_TRACELEVEL_HELP2", "OFF") + "  " + Messages.getText("MSG_PDQPROPERTY_PROPERTY_IS_ONLY_GLOBAL"), "pdq.traceLevel (ALL|FINEST|FINER|FINE|CONFIG|INFO|WARNING|SEVERE|OFF)", new String [] {"ALL", "FINEST", "FINER", "FINE", "CONFIG", "INFO", "WARNING", "SEVERE", "OFF"}),
    QUERYTIMEOUTINSECONDS("queryTimeoutInSeconds", Messages.getText("MSG_PDQPROPERTY_QUERY_TIMEOUT_IN_SECONDS"), "pdq.queryTimeoutInSeconds (<queryTimeout-Number>)", null),
    MAXRESULTROWS("maxResultRows", Messages.getText("MSG_PDQPROPERTY_MAX_RESULT_ROWS"), "pdq.maxResultRows (<maxResultRows-Number>)", null);

    private final String pn;   // property name  per PDQProperty object       
    private final String hm;   // help message    per PDQProperty object 
    private final String ud;   // usage description     per PDQProperty object 
    private final String [] pv; // predefined values   per PDQProperty object


    PossibleProfilerPdqProperies(String propertyName, String in_helpMessage, String in_usageDescription, String[] predefinedOptionValues)
    {
    	pn = propertyName;
    	hm = in_helpMessage;
    	ud = in_usageDescription;
    	pv = predefinedOptionValues;
    }
    /**
     * The help message text for this option.
     * @return String - The text.
     *
     */
    public String helpMessage()          {return hm;} 
    /**
     * The property name.
     * @return String - the name.
     *
     */
    public String propertyName()         {return pn;} 
    /**
     * The usage description.
     * @return String - the text.
     *
     */
    public String usageDescription()     {return ud;} 
    /**
     * The allowed values. Can be null
     * @return String[] - the string representing the allowed values, or null if none.
     *
     *
     */
    public String [] predefinedOptionValues()  {return pv;}   
  }
  
  
  
  
  
  
}
