/*
 * Runs the generator as an Eclipse platform application: run appends the password option from the
 * platform command line to the given arguments, hands them to GeneratorImpl writing to standard
 * out, then shuts down the tools logger and returns EXIT_OK whatever mainImpl reports.
 */
package com.ibm.pdq.tools;

import com.ibm.pdq.tools.internal.PureQueryUtility;
import com.ibm.pdq.tools.internal.ToolsLogger;
import com.ibm.pdq.tools.internal.generator.GeneratorImpl;
import com.ibm.pdq.tools.internal.optionsProcessing.PossibleArgs;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IPlatformRunnable;
import org.eclipse.core.runtime.Platform;

/**
 *  Runtime class for PureQuery Generator.
 * 
 */
public class PDQGenerator implements IPlatformRunnable
{
  public Object run(Object argsObject)
  {
    PureQueryUtility.hidePasswordInSystemProps();

    ArrayList<String> argsList = new ArrayList<String>();
    String[] args = (String[])argsObject;
    argsList.addAll(Arrays.asList(args));
    // the password option and its value are taken from the platform command line
    List<String> platformArgs = Arrays.asList(Platform.getCommandLineArgs());
    // indexOf gives -1 when the option is absent, so nothing is added; if the option is the last
    // platform argument, only its name is appended, with no value.
    int pdqPwIdx = platformArgs.indexOf(PossibleArgs.PASSWORD.externalOptionName());
    if (0 <= pdqPwIdx) {
      argsList.add(platformArgs.get(pdqPwIdx));
      if (platformArgs.size() > pdqPwIdx + 1) {
        argsList.add(platformArgs.get(pdqPwIdx + 1));
      }
    }
    args = argsList.toArray(new String[argsList.size()]);

    PrintWriter outputPrinter = new PrintWriter(System.out, true);
    GeneratorImpl impl = new GeneratorImpl(outputPrinter);

    impl.mainImpl(args);

    try 
    {
      // Any throwable from logger cleanup is caught so run still returns.
      ToolsLogger.cleanupLogger();
    } 
    catch (Throwable t)
    {
    }
    
    return EXIT_OK;
  }  
}
