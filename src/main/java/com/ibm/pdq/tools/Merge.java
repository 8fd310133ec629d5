/*
 * Runs the merge tool from the command line or from code, both through MergeImpl. The license
 * check sits in a static initializer, so it runs once before main or merge can run. Because it
 * throws an Error, class initialization rethrows it unwrapped, and later uses of the class fail
 * with NoClassDefFoundError.
 */
package com.ibm.pdq.tools;

import com.ibm.pdq.runtime.exception.ExceptionFactory;
import com.ibm.pdq.runtime.internal.Configuration;
import com.ibm.pdq.runtime.internal.resources.Messages;
import com.ibm.pdq.tools.internal.PureQueryUtility;
import com.ibm.pdq.tools.internal.binder.MergeImpl;

import java.io.PrintWriter;
import java.util.List;

/**
 * The Merge utility merges XML capture files into one output file.
 */
public class Merge
{
  //must run before anything else is init'd in this class
  static
  {
    // Without a license the class fails to load, and no merge entry point can run.
    if (!Configuration.isLicensed_)
      throw new Error(ExceptionFactory.createDataRuntimeExceptionForToolsOnlyNoLogging
        (Messages.getText("ERR_MERGE_LICENSE"), null, 10838));
  }

  /**
   * Main method invoked by command line.
   * 
   * Processes all command line arguments and invokes the implementation
   * of Merge.
   * 
   * @param args The command line arguments to pass to Merge.
   */
  public static void main(String args[])
  {
    // Autoflush on println makes messages reach the console before System.exit.
    PrintWriter outputPrinter = new PrintWriter(System.out, true);
    MergeImpl impl = new MergeImpl(outputPrinter);
    // The error count becomes the process exit status, and 0 means success.
    int errorCount = impl.mainImpl(args);
    System.exit(errorCount);
  }

  /**
   * Programmatic entry point that merges mergeInputFiles into outputPureQueryXml; with
   * mergeHasBase the first input file is the base file. Returns true when nothing failed.
   */
  public boolean merge(String outputPureQueryXml, List<String> mergeInputFiles, boolean mergeHasBase, PrintWriter outWriter)
  {
    MergeImpl impl = new MergeImpl(outWriter);
    // Unlike main, this reports success as a boolean and leaves the process running.
    PureQueryUtility.UtilityResults utilityResults = impl.processArtifactForTooling(outputPureQueryXml, mergeInputFiles, mergeHasBase);
    return utilityResults.noFailures();
  }
}
