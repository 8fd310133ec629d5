/*
 * Prints command-line usage for a tool in two parts: a short form listing each documented option's
 * usage, then a long form that pairs each usage with its help message, with all text wrapped to
 * the same width. The single enum constant holds the spellings that request help; isHelpRequest
 * matches against them and usageDescription joins them into a bracketed choice. The DATA_VERSION
 * tool takes its options from DataVersion's own argument enum, while every other tool uses
 * PossibleArgs filtered by documentInHelp. The command shown for each tool comes from a map filled
 * once when the class loads.
 */
package com.ibm.pdq.tools.internal.optionsProcessing;

import com.ibm.pdq.runtime.internal.resources.Messages;
import com.ibm.pdq.tools.DataVersion;
import com.ibm.pdq.tools.Tool;

import java.io.PrintWriter;
import java.util.EnumMap;

/*
 * Command line help for the tools.
 */
public enum Help {
  // The arguments that request help.
  ARGS("-help", "-h", "-?");

  /**
   * The spellings that request help, in display order; the first one serves as the default name.
   */
  private final String[] arguments;

  /**
   * Column width passed to Messages.getMultiLine for every wrapped help line.
   */
  private final static int lineLength_ = 90;

  /**
   * Return the default help argument.
   */
  public String defaultArgumentName()
  {
    // For ARGS this is "-help".
    return arguments[0];
  }

  private static final String usageInitialBeginning = Messages.getText("MSG_USAGE2");

  private static final String usageAlternateBeginning = Messages.getText("MSG_OR");

  private static final String javaCommand = "java ";

  private static final String indentForLongVersionUsageDescription = "    ";

  /**
   * The long form indents usages by four spaces and their help messages by eight, so each message
   * sits under its option.
   */
  private static final String indentForLongVersionHelpMessage = "        ";

  private static final String indentForCommand = "           ";

  /**
   * Short-form usages line up under the command text that follows the usage heading.
   */
  private static final String indentForShortVersionUsageDescription = "               ";

  /**
   * Created with autoflush on, so each println reaches standard output at once.
   */
  private static final PrintWriter defaultPrintWriter_ = new PrintWriter(System.out, true);

  private static final EnumMap<Tool, String> commandLineCommand = new EnumMap<Tool, String>(Tool.class);

  Help(String... arguments)
  {
    this.arguments = arguments;
  }

  public boolean isHelpRequest(String arg)
  {
    // Case is ignored, so "-HELP" and "-H" also count. A null argument matches nothing, because
    // equalsIgnoreCase returns false for null.
    for (int ii = 0; ii < arguments.length; ii++)
    {
      if (arguments[ii].equalsIgnoreCase(arg))
      {
        return true;
      }
    }

    return false;
  }

  private String usageDescription()
  {
    StringBuffer sb = new StringBuffer("[");
    // Appends every spelling but the last with " | ", then closes the bracket with the last one,
    // so ARGS gives "[-help | -h | -?]".
    for (int ii = 0; ii < arguments.length - 1; ii++)
    {
      sb.append(arguments[ii] + " | ");
    }
    sb.append(arguments[arguments.length - 1] + "]");

    return sb.toString();
  }

  // The command shown in the usage line for each tool.
  static
  {
    // The generator command contains a newline plus indentForCommand, so its application argument
    // prints on a second, aligned line.
    commandLineCommand.put(Tool.GENERATOR,
                           javaCommand + "org.eclipse.core.launcher.Main\n" + indentForCommand
                               + "-application com.ibm.pdq.tools.Generator");
    commandLineCommand.put(Tool.BINDER, javaCommand + "com.ibm.pdq.tools.StaticBinder");
    commandLineCommand.put(Tool.CONFIGURE, javaCommand + "com.ibm.pdq.tools.Configure");
    commandLineCommand.put(Tool.DATA_VERSION, javaCommand + "com.ibm.pdq.tools.DataVersion");
    commandLineCommand.put(Tool.MERGE, javaCommand + "com.ibm.pdq.tools.Merge");
  }

  /*
   * If the user passed in a printWriter, then write the output to that printwriter. Otherwise, write to standard output.
   */
  public static void displayHelp(Tool tool, PrintWriter printWriter)
  {
    if (printWriter == null)
    {
      printWriter = defaultPrintWriter_;
    }

    printWriter.println();

    /*
     * Short form of the usage: the options documented for the tool, followed by the help arguments.
     */
    printWriter.println(usageInitialBeginning + "  " + commandLineCommand.get(tool));

    // DataVersion's arguments take no tool parameter and are all listed, with no documentInHelp
    // filter.
    if (Tool.DATA_VERSION == tool)
    {
      for (DataVersion.DataVersionPossibleArgs toolsVersionPossibleArg : DataVersion.DataVersionPossibleArgs.values())
      {
        printWriter.print(helpOptionDescriptionShortVersion(toolsVersionPossibleArg.usageDescription()));
      }
    }
    else
    {
      for (PossibleArgs possibleArg : PossibleArgs.getValues(tool))
      {
        if (possibleArg.documentInHelp(tool))
        {
          printWriter.print(helpOptionDescriptionShortVersion(possibleArg.usageDescription(tool)));
        }
      }
    }

    // The alternate usage line shows the same command followed only by the help arguments.
    printWriter.println( usageAlternateBeginning + "  " + commandLineCommand.get(tool) );
    printWriter.println(Messages.getMultiLine(ARGS.usageDescription(), lineLength_, indentForShortVersionUsageDescription));

    printWriter.println();

    printWriter.println(Messages.getText("MSG_OPT_ARE"));

    if (Tool.DATA_VERSION == tool)
    {
      for (DataVersion.DataVersionPossibleArgs toolsVersionPossibleArg : DataVersion.DataVersionPossibleArgs.values())
      {
        printWriter.print(helpOptionDescriptionFullVersion(toolsVersionPossibleArg.usageDescription(),
                                                           toolsVersionPossibleArg.helpMessage()));
      }
    }
    else
    {
      for (PossibleArgs possibleArg : PossibleArgs.getValues(tool))
      {
        if (possibleArg.documentInHelp(tool))
        {
          printWriter.print(helpOptionDescriptionFullVersion(possibleArg.usageDescription(tool), possibleArg.helpMessage(tool)));
        }
      }
    }

    printWriter.println(Messages.getMultiLine(ARGS.usageDescription(), lineLength_, indentForLongVersionUsageDescription));

    printWriter.println(Messages.getMultiLine(Messages.getText("MSG_DISP_USAGE"),
                                              lineLength_,
                                              indentForLongVersionHelpMessage));

    printWriter.println();
  }

  /* Build part of help message to be displayed. */
  private static String helpOptionDescriptionShortVersion(String usageDescription)
  {
    // The trailing newline is added because the caller writes this with print rather than println.
    return Messages.getMultiLine(usageDescription, lineLength_, indentForShortVersionUsageDescription) + "\n";
  }

  /* Build part of help message to be displayed. */
  private static String helpOptionDescriptionFullVersion(String usageDescription, String helpMessage)
  {
    StringBuilder buffer = new StringBuilder();

    buffer.append( Messages.getMultiLine(usageDescription, lineLength_, indentForLongVersionUsageDescription) + "\n" );
    buffer.append( Messages.getMultiLine(helpMessage, lineLength_, indentForLongVersionHelpMessage) + "\n" );
    // A blank line separates each option's entry in the long form.
    buffer.append("\n");

    return buffer.toString();
  }
}
