package com.ibm.pdq.tools;

import com.ibm.pdq.runtime.exception.ExceptionFactory;
import com.ibm.pdq.runtime.internal.Configuration;
import com.ibm.pdq.runtime.internal.resources.Messages;
import com.ibm.pdq.tools.internal.PureQueryUtility;
import com.ibm.pdq.tools.internal.binder.StaticBinderImpl;
import com.ibm.pdq.tools.internal.optionsProcessing.OptionsProcessor;

import java.io.PrintWriter;
import java.util.List;

/**
 * Binder provides a method for binding the SQL statements of an artifact
 * into a DB2 package.
 */
public class StaticBinder
{
  public static final short PROFILER_PRE_BIND = 1;
  public static final short PROFILER_JCC_PROPERTIES = 2;

  //must run before anything else is init'd in this class
  static
  {
    // Checked before anything else in the class is initialized. Without a license the class fails
    // to load, and no bind entry point can run.
    if (!Configuration.isLicensed_)
      throw new Error(ExceptionFactory.createDataRuntimeExceptionForToolsOnlyNoLogging
        (Messages.getText("ERR_BINDER_LICENSE"), null, 10308));
  }

  /**
   * Main method invoked by command line.
   * 
   * Processes all command line arguments and invokes the implementation
   * of StaticBinder.
   * 
   * @param args The command line arguments to pass to StaticBinder.
   */
  public static void main(String args[])
  {
    PureQueryUtility.hidePasswordInSystemProps();

    PrintWriter outputPrinter = new PrintWriter(System.out, true);
    StaticBinderImpl impl = new StaticBinderImpl(outputPrinter);

    // The error count becomes the process exit status, and 0 means success.
    int errorCount = impl.mainImpl(args);
    
    System.exit(errorCount);
  }

  //-------------------------------------------------------------------------
  // bind API

  /** 
   * Programmatic entry point that allows a tool to call bind directly. Tooling, for example, should call bind
   * rather than the main method to avoid JVM exit. 
   */
  public boolean bind(String[] args, PrintWriter outWriter)
  {
    // Output goes to the caller's writer, and the JVM keeps running. The return value is true only
    // when no failures were recorded.
    StaticBinderImpl impl = new StaticBinderImpl(outWriter);
    PureQueryUtility.UtilityResults utilityResults = impl.processAll(args);
    return utilityResults.noFailures();
  }
  
  /** 
   * Programmatic entry point that binds a single artifact with the given connection details and options.
   */
  public boolean bind(String username, String password, String url, String artifactName, boolean isArtifactTypePureQueryXml, List<String[]> advBinderProperties, String packageName, PrintWriter outWriter)
  {
	  // Binds one artifact using the given credentials and URL rather than command-line arguments.
	  // It returns true only when no failures were recorded.
	  StaticBinderImpl impl = new StaticBinderImpl(outWriter);
	  PureQueryUtility.UtilityResults utilityResults = impl.processArtifactForTooling(advBinderProperties, artifactName, isArtifactTypePureQueryXml, packageName, username, password, url);
	  return utilityResults.noFailures();
  }
  

  //-------------------------------------------------------------------------
  /**
   * Parses an existing Binder utility options file, returning the options to supply on the bind method.
   * 
   * @param optionsFileName - the existing options file to be parsed.
   * @return A List of string arrays that details the options to be supplied to the bind method.
   */
  public List<String[]> parseOptionsFile(String optionsFileName)
  {
    return OptionsProcessor.parseOptionsFile(Tool.BINDER, optionsFileName);
  }


  
  
}
