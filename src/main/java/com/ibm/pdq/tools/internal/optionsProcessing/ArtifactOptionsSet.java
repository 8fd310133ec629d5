package com.ibm.pdq.tools.internal.optionsProcessing;

import com.ibm.pdq.runtime.exception.ExceptionFactory;
import com.ibm.pdq.runtime.internal.resources.Messages;
import com.ibm.pdq.tools.Tool;
import com.ibm.pdq.tools.internal.ToolsLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;

/**
 * Holds the options and artifacts set for one tool from one source of options, along with the
 * error messages found while processing them. Each option maps to the values given for it, in the
 * order they were added.
 */
public class ArtifactOptionsSet
{
  private final Tool tool_;

  /*
   * The source of these options. It is changed to MERGED_OPTIONS once the default options and the options for an artifact have been
   * combined.
   */
  private OptionsProcessor.TypeOfOptions typeOfOptions_;

  /**
   * Keys added through addOptionOrArtifact always map to at least one value, and the single-value
   * getters rely on that when they call get(0). EnumMap iterates in PossibleArgs declaration
   * order, so merges, deprecation checks and the ignored-options warning visit options in that
   * order.
   */
  private EnumMap<PossibleArgs, ArrayList<String>> optionsAndArtifacts_ = new EnumMap<PossibleArgs, ArrayList<String>>(
      PossibleArgs.class);

  private String artifactName_ = null;

  private String artifactPackageName_ = null;

  private PossibleArgs artifactType_ = null;

  private String artifactNameAndPackageNameAsProvidedByUser_ = null;

  private boolean isHelpRequested_ = false;

  /*
   * True when an error was recorded while processing the options that is not just an unexpected or deprecated argument.
   */
  private boolean toolsOptionsErrorsFoundOtherThanUnexpectedArgument = false;

  /*
   * The error messages found while processing the options, keyed by the source of the options: the command line, the default options
   * of the options file, the options for a particular artifact, or the merged options.
   * The messages are kept in a tree set, so each message is stored only once.
   */
  private EnumMap<OptionsProcessor.TypeOfOptions, TreeSet<String>> toolsOptionsErrorMessages_;

  /**
   * This is the value returned for generateDBRM when verifyPackages is also set. Arrays.asList
   * gives a fixed-size list, so callers cannot add values to it or remove them.
   */
  private final List<String> falseValue = Arrays.asList(new String[] { PossibleArgs.PredefinedOptionValues.FALSE.getOptionValue() });

  /**
   * The ignored-options warning text is built on the first call only; later calls log that same
   * text even if options were added since.
   */
  private boolean warningMessageHasBeenSet = false;

  private String warningMessageForOptionsBeingIgnored = null;

  /*
   * Creates an empty set of options for the given tool and source of options.
   */
  protected ArtifactOptionsSet(Tool tool, OptionsProcessor.TypeOfOptions type)
  {
    tool_ = tool;

    typeOfOptions_ = type;

    /*
     * Create the enum map for the error messages.
     */
    toolsOptionsErrorMessages_ = new EnumMap<OptionsProcessor.TypeOfOptions, TreeSet<String>>(OptionsProcessor.TypeOfOptions.class);
    // Every source of options gets an empty set here, so other methods call get(type) without a
    // null check.
    for (OptionsProcessor.TypeOfOptions typeOfOptions : OptionsProcessor.TypeOfOptions.values())
      toolsOptionsErrorMessages_.put(typeOfOptions, new TreeSet<String>());
  }

  /*
   * Copies the given set of options and sets the artifact to process.
   */
  protected ArtifactOptionsSet(ArtifactOptionsSet artifactOptionsSetToCopy, String artifactNameAndPackageName, PossibleArgs artifactToProcessType)
  {
    // The copy has to run first, because setArtifactToProcess then overwrites the artifact name,
    // package and type copied from the other set.
    this(artifactOptionsSetToCopy);
    setArtifactToProcess(artifactNameAndPackageName, artifactToProcessType);
  }

  /*
   * Copy constructor.
   */
  protected ArtifactOptionsSet(ArtifactOptionsSet artifactOptionsSetToCopy)
  {
    // Tool and source of the options.
    tool_ = artifactOptionsSetToCopy.tool_;
    typeOfOptions_ = artifactOptionsSetToCopy.typeOfOptions_;

    // Simple copies: artifact name, package, type; the artifact as given by the user; the help flag.
    artifactName_ = artifactOptionsSetToCopy.artifactName_;
    artifactPackageName_ = artifactOptionsSetToCopy.artifactPackageName_;
    artifactType_ = artifactOptionsSetToCopy.artifactType_;
    artifactNameAndPackageNameAsProvidedByUser_ = artifactOptionsSetToCopy.artifactNameAndPackageNameAsProvidedByUser_;
    isHelpRequested_ = artifactOptionsSetToCopy.isHelpRequested_;

    toolsOptionsErrorsFoundOtherThanUnexpectedArgument = artifactOptionsSetToCopy.toolsOptionsErrorsFoundOtherThanUnexpectedArgument;

    warningMessageHasBeenSet = artifactOptionsSetToCopy.warningMessageHasBeenSet;
    warningMessageForOptionsBeingIgnored = artifactOptionsSetToCopy.warningMessageForOptionsBeingIgnored;

    /*
     *  This artifact's options. Make a copy of the EnumMap as well as the ArrayList<String> contained in each entry in the map.
     */
    for (Map.Entry<PossibleArgs, ArrayList<String>> entry : artifactOptionsSetToCopy.optionsAndArtifacts_.entrySet() )
    {
      ArrayList<String> values = new ArrayList<String>();
      values.addAll(entry.getValue());
      // The lists are cloned so that adding values to this set leaves the set it was copied from
      // unchanged.
      optionsAndArtifacts_.put(entry.getKey(), (ArrayList<String>) entry.getValue().clone());
    }

    /*
     * The error messages.
     */
    toolsOptionsErrorMessages_ = new EnumMap<OptionsProcessor.TypeOfOptions, TreeSet<String>>(OptionsProcessor.TypeOfOptions.class);
    for (Map.Entry<OptionsProcessor.TypeOfOptions, TreeSet<String>> entry : artifactOptionsSetToCopy.toolsOptionsErrorMessages_.entrySet() )
    {
      TreeSet<String> values = new TreeSet<String>();
      values.addAll(entry.getValue());
      // The message sets are cloned for the same reason: errors added here don't appear in the
      // source set.
      toolsOptionsErrorMessages_.put(entry.getKey(), (TreeSet<String>) entry.getValue().clone());
    }
  }

  /*
   * Set the artifact to process from the artifact name and package as given by the user.
   */
  protected void setArtifactToProcess(String artifactNameAndPackageName, PossibleArgs artifactType)
  {
    artifactNameAndPackageNameAsProvidedByUser_ = artifactNameAndPackageName;

    // Split into the artifact name and the package name.
    String[] artifactNameAndPackageNameArray = OptionsProcessor.getArtifactNameAndPackageName(artifactNameAndPackageName);
    // Index 0 is taken as the artifact name and index 1 as the package name.
    artifactName_ = artifactNameAndPackageNameArray[0];
    artifactPackageName_ = artifactNameAndPackageNameArray[1];

    // Use the artifact type passed in; otherwise determine it from the artifact name.
    artifactType_ = (null != artifactType) ? artifactType
                                          : getArtifactType(artifactName_);
  }

  public String getArtifactName()
  {
    return artifactName_;
  }

  /*
   * Return the type of the artifact to process.
   */
  public PossibleArgs getArtifactType()
  {
    return artifactType_;
  }

  /*
   * Get the package name of the artifact.
   */
  public String getArtifactPackage()
  {
    return artifactPackageName_;
  }

  /*
   * Get the artifact name and package exactly as they were provided by the user.
   */
  protected String getArtifactNameAndPackageNameAsProvidedByUser()
  {
    return artifactNameAndPackageNameAsProvidedByUser_;
  }

  /*
   * Get the first value of an option or artifact that accepts a single value, or null if it isn't set. An exception is thrown if the
   * option accepts multiple values.
   */
  public String getOptionOrArtifactSingleValue(PossibleArgs possibleArg)
  {
    // Multi-valued options are refused so that a caller can't silently get only the first of
    // several values.
    if (possibleArg.acceptsMultipleValues(tool_))
      throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_ARGS_MULTIVALUE_AS_SINGLEVALUE"), null,
                                                                    10739);

    List<String> values = getOptionOrArtifactMultipleValues(possibleArg);
    // A non-null list is expected to hold at least one value; an empty list would throw
    // IndexOutOfBoundsException here.
    return (null == values) ? null
                            : values.get(0);
  }

  /**
   * Get the values for the option or artifact as a list. Returns null if the option is not set or is not allowed for the tool.
   */
  public List<String> getOptionOrArtifactMultipleValues(PossibleArgs possibleArg)
  {
    if (possibleArg.isAllowedForTool(tool_))
    {
      List<String> values = optionsAndArtifacts_.get(possibleArg);
      if (PossibleArgs.GENERATE_DBRM == possibleArg && null != values)
      {
        // generateDBRM reads as false when verifyPackages is also set

        if (0 < values.size())
        {
          // Only the returned value changes; the stored generateDBRM value stays as given, and the
          // ForErrorChecking getters still see it. Example: generateDBRM=TRUE with any
          // verifyPackages value reads as [false], while generateDBRM=False is returned as stored.
          List<String> verifyPackagesValue = optionsAndArtifacts_.get(PossibleArgs.VERIFY_PACKAGES);
          if (null != verifyPackagesValue && 0 < verifyPackagesValue.size()
              && !PossibleArgs.PredefinedOptionValues.FALSE.getOptionValue().equalsIgnoreCase(values.get(0))) values = falseValue;
        }
      }

      return values;
    }
    else
      return null;
  }

  /**
   * Return the single value of the option, or the default value if it is not set. Returns null if the option is not allowed for the
   * tool.
   */
  public String getOptionOrArtifactSingleValue(PossibleArgs possibleArg, String defaultValue)
  {
    // A disallowed option gives null rather than defaultValue. A multi-valued option still throws,
    // from the single-value getter.
    if (possibleArg.isAllowedForTool(tool_))
    {
      String setValue = getOptionOrArtifactSingleValue(possibleArg);
      if (null != setValue) return setValue;
      return defaultValue;
    }
    return null;
  }

  /*
   * Use this method only when checking which arguments were set.
   * Do NOT use this method to get values for arguments. Use getOptionOrArtifactSingleValue() or getOptionOrArtifactMultipleValues()
   * for that purpose.
   */
  protected String getOptionOrArtifactSingleValueForErrorChecking(PossibleArgs possibleArg)
  {
    // Reads the map directly, with no tool check and no multi-value check.
    List<String> values = optionsAndArtifacts_.get(possibleArg);

    return (null == values) ? null
                           : values.get(0);
  }

  /*
   * Use this method only when checking which arguments were set.
   * Do NOT use this method to get values for arguments. Use getOptionOrArtifactSingleValue() or getOptionOrArtifactMultipleValues()
   * for that purpose.
   *
   * Note that this method and the getOptionOrArtifactSingleValueForErrorChecking() method do not apply the special handling of
   * generateDBRM when verifyPackages is set.
   */
  protected List<String> getOptionOrArtifactMultipleValuesForErrorChecking(PossibleArgs possibleArg)
  {
    return optionsAndArtifacts_.get(possibleArg);
  }

  /*
   * Add the option name or the artifact name to the list maintained by this store.
   */
  protected void addOptionOrArtifact(PossibleArgs possibleArg, String optionValue)
  {
    // An interface implementation name is stored as the interface name without its "Impl" suffix.
    if ( (PossibleArgs.INTERFACE_IMPL == possibleArg) || (PossibleArgs.DEPRECATED_INTERFACE_IMPL == possibleArg))
      if ( (null != optionValue) && (optionValue.endsWith("Impl")))
      {
        // Example: "MyDataImpl" given for the interface implementation is stored under INTERFACE
        // as "MyData". A value without the suffix, or a null value, records a full error and is
        // still stored under the key it was given with.
        possibleArg = PossibleArgs.INTERFACE;
        optionValue = optionValue.substring(0, optionValue.length() - "Impl".length());
      }
      else
        addToolsOptionsError(Messages.getText("ERR_BIND_BAD_IMPL_NAME", optionValue, "Impl"), false);

    // Values accumulate: giving the same option twice keeps both values, in order.
    if (null == optionsAndArtifacts_.get(possibleArg))
    {
      optionsAndArtifacts_.put(possibleArg, new ArrayList<String>());
    }

    optionsAndArtifacts_.get(possibleArg).add(optionValue);
  }

  /*
   * Add the option name to the list maintained by this store, using the predefined value.
   */
  protected void addOptionOrArtifact(PossibleArgs possibleArg, PossibleArgs.PredefinedOptionValues optionValue)
  {
    addOptionOrArtifact(possibleArg, optionValue.getOptionValue());
  }

  /*
   * Replace any values of the option with the given value.
   */
  protected void replaceOptionOrArtifact(PossibleArgs possibleArg, String optionValue)
  {
    // Removing the key first makes addOptionOrArtifact start a fresh list, so only the new value
    // remains.
    optionsAndArtifacts_.remove(possibleArg);
    addOptionOrArtifact(possibleArg, optionValue);
  }

  /*
   * Returns true if the type of the artifact to process is an artifact for this tool and is allowed for this tool.
   */
  public boolean isArtifactToProcessValidForThisTool()
  {
    // artifactType_ is null until setArtifactToProcess has run with a non-null name; calling this
    // before that throws NullPointerException.
    return artifactType_.isArtifact(tool_) && artifactType_.isAllowedForTool(tool_);
  }

  /*
   * Returns true only if the value of the option is "true", ignoring case. Any other value, or no value, gives false.
   */
  public boolean getOptionValueBoolean(PossibleArgs possibleArg)
  {
    String optionValue = getOptionOrArtifactSingleValue(possibleArg);
    // Example: "TRUE" gives true, while "yes" or "1" gives false. A multi-valued option throws.
    if (null != optionValue && optionValue.equalsIgnoreCase(PossibleArgs.PredefinedOptionValues.TRUE.getOptionValue()))
      return true;
    else
      return false;
  }

  /*
   * Get the value for the option using a value from the PredefinedOptionValues enum.
   */
  public PossibleArgs.PredefinedOptionValues getOptionValueFromPredefinedOptionValues(PossibleArgs possibleArg)
  {
    String optionValue = getOptionOrArtifactSingleValue(possibleArg);
    return possibleArg.getOptionValueFromString(optionValue);
  }

  /*
   * Copy the options and errors from another ArtifactOptionsSet object to this instance.
   * Options already set in this instance are overwritten only if overwriteIfSet is true.
   */
  protected void copyOptionsAndErrorsFromOtherArtifactOptionsSet(ArtifactOptionsSet otherArtifactOptionsSet, boolean overwriteIfSet)
  {
    if (null != otherArtifactOptionsSet)
    {
      for (Map.Entry<PossibleArgs, ArrayList<String>> optionInOtherArtifactOptionsSet : otherArtifactOptionsSet.optionsAndArtifacts_.entrySet())
      {
        PossibleArgs otherKey = optionInOtherArtifactOptionsSet.getKey();
        // if this field was already set and we won't overwrite then skip
        // otherwise overwrite to set the other key
        if (overwriteIfSet || !optionsAndArtifacts_.containsKey(otherKey))
        {
          // The other set's list is put in as is, so both sets share it afterwards.
          optionsAndArtifacts_.put(otherKey, optionInOtherArtifactOptionsSet.getValue());
        }
      }

      /*
       * Take over the errors of the other artifact options set.
       */
      if (null != otherArtifactOptionsSet)
      {
        // Errors are taken over even for options that were skipped. The tree sets drop messages
        // that are already present.
        toolsOptionsErrorsFoundOtherThanUnexpectedArgument |= otherArtifactOptionsSet.toolsOptionsErrorsFoundOtherThanUnexpectedArgument;
        for (OptionsProcessor.TypeOfOptions typeOfOptions : OptionsProcessor.TypeOfOptions.values())
          toolsOptionsErrorMessages_.get(typeOfOptions).addAll(otherArtifactOptionsSet.toolsOptionsErrorMessages_.get(typeOfOptions));
      }
    }
  }

  /*
   * Set that the user has requested help for this tool.
   */
  protected void setHelpRequested(boolean isHelpRequested)
  {
    isHelpRequested_ = isHelpRequested;
  }

  /*
   * Returns true if the user has requested help for this tool.
   */
  public boolean isHelpRequested()
  {
    return isHelpRequested_;
  }

  /**
   * Replace each deprecated option that was set with its non-deprecated option and record a warning. If both the deprecated and the
   * non-deprecated option were set, an error is recorded instead.
   */
  protected void replaceDeprecatedOptions()
  {
    EnumMap<PossibleArgs, ArrayList<String>> optionsToAdd = null;
    EnumSet<PossibleArgs> optionsToRemove = null;

    // Additions and removals are collected and applied after the loop, so that the loop checks
    // only the options as the user gave them.
    for (Map.Entry<PossibleArgs, ArrayList<String>> userProvidedOption : this.optionsAndArtifacts_.entrySet())
    {
      PossibleArgs userProvidedOptionKey = userProvidedOption.getKey();

      ArrayList<String> userProvidedOptionValue = userProvidedOption.getValue();

      // If the user specified an option that is marked as deprecated, check if that deprecated option should be replaced with a
      // non-deprecated option.
      PossibleArgs notDeprecatedOption = PossibleArgs.getPossibleArgCheckForDeprecated(userProvidedOptionKey);
      // Getting the same key back means the option has no replacement.
      if (notDeprecatedOption != userProvidedOptionKey)
      {
        // Error if user specified both a deprecated and non-deprecated options.
        if (null != this.optionsAndArtifacts_.get(notDeprecatedOption))
        {
          // When both options are given, the deprecated one stays in the map, and this counts as a
          // full error rather than a warning.
          addToolsOptionsError(Messages.getText("ERR_OPTION_DEPRECATED_AND_NOTDEPRECATED_USED",
                                                userProvidedOptionKey.externalOptionName(),
                                                notDeprecatedOption.externalOptionName()),
                               false);
        }
        else
        {
          // Replace this deprecated option with the non-deprecated option.
          if (null == optionsToAdd)
            optionsToAdd = new EnumMap<PossibleArgs, ArrayList<String>>(PossibleArgs.class);
          // The value list moves to the non-deprecated key unchanged.
          optionsToAdd.put(notDeprecatedOption, userProvidedOptionValue);

          if (null == optionsToRemove)
            optionsToRemove = EnumSet.noneOf(PossibleArgs.class);
          optionsToRemove.add(userProvidedOptionKey);

          // Record a warning about using the deprecated option instead of the valid option.
          addToolsOptionsError(Messages.getText("WARN_OPTION_DEPRECATED",
                                                userProvidedOptionKey.externalOptionName(),
                                                notDeprecatedOption.externalOptionName()),
                               true);
        }
      }
    }

    // Remove the deprecated options.
    if (null != optionsToRemove)
      for (PossibleArgs key : optionsToRemove)
        this.optionsAndArtifacts_.remove(key);

    // Add the non-deprecated options.
    if (null != optionsToAdd)
      this.optionsAndArtifacts_.putAll(optionsToAdd);
  }

  /*
   * Add the error message passed in to the list of error messages associated with the type of options for this instance.
   * The argument errorIsUnexpectedOrDeprecatedArgument indicates that the error is only an unexpected or deprecated argument.
   */
  protected void addToolsOptionsError(String message, boolean errorIsUnexpectedOrDeprecatedArgument)
  {
    // Usually the type of options to use here is typeOfOptions_
    OptionsProcessor.TypeOfOptions typeOfOptionsToUse = this.typeOfOptions_;

    boolean errorAlreadyAdded = false;

    // Errors for merged options are filed under the artifact options, unless already recorded for any source.
    if (OptionsProcessor.TypeOfOptions.MERGED_OPTIONS == this.typeOfOptions_)
    {
      typeOfOptionsToUse = OptionsProcessor.TypeOfOptions.OPTIONS_FILE_ARTIFACT_OPTIONS;

      // If the error was already added, we're done.
      for (OptionsProcessor.TypeOfOptions type : OptionsProcessor.TypeOfOptions.values())
        if (this.toolsOptionsErrorMessages_.get(type).contains(message))
        {
          errorAlreadyAdded = true;
          break;
        }
    }

    if (!errorAlreadyAdded)
    {
      this.toolsOptionsErrorMessages_.get(typeOfOptionsToUse).add( message );

      // Once set, this flag is never cleared by this class; warnings do not set it.
      this.toolsOptionsErrorsFoundOtherThanUnexpectedArgument |= !errorIsUnexpectedOrDeprecatedArgument;
    }
  }

  /**
   * Log a warning listing the options that will be ignored because they are not valid for the tool that is running. The warning
   * message is built only once.
   * 
   * @return true if no errors other than unexpected or deprecated arguments were found
   */
  public boolean checkIfOptionsAreValidAndLogWarningsForOptionsThatWillBeIgnored()
  {
    // Options not allowed for the tool are collected in PossibleArgs order. Example: "...for this
    // tool: "a", "b"".
    if (!warningMessageHasBeenSet)
    {
      warningMessageHasBeenSet = true;

      StringBuilder messageToLog = null;

      for (PossibleArgs option : this.optionsAndArtifacts_.keySet())
      {
        if (!option.isAllowedForTool(tool_))
        {
          if (null == messageToLog)
            messageToLog = new StringBuilder(
                                            "In the options file, the following options will be ignored because they are not valid options for this tool: ");
          else messageToLog.append(", ");

          messageToLog.append("\"" + option.externalOptionName() + "\"");
        }
      }
      warningMessageForOptionsBeingIgnored = (null != messageToLog) ? messageToLog.toString()
                                                                   : null;
    }

    if (null != this.warningMessageForOptionsBeingIgnored && 0 != this.warningMessageForOptionsBeingIgnored.length())
      ToolsLogger.getLogger().log(Level.WARNING, this.warningMessageForOptionsBeingIgnored.toString());

    // Only errors other than unexpected or deprecated arguments make this false.
    return !this.toolsOptionsErrorsFoundOtherThanUnexpectedArgument;
  }

  /*
   * Return the error messages stored by this instance, grouped under a title for each source of options.
   * If warningMessage is true, each group is marked as a warning. If skipArtifactSpecific is true, the messages for the artifact
   * options and the merged options are left out.
   */
  public String getToolsOptionsErrorMessages(boolean warningMessage, boolean skipArtifactSpecific)
  {
    StringBuilder errorMessages = new StringBuilder();
    // Generate the error (or warning) message to return.

    for (OptionsProcessor.TypeOfOptions typeOfOptions : OptionsProcessor.TypeOfOptions.values())
    {
      Set<String> errorMessagesSet = toolsOptionsErrorMessages_.get(typeOfOptions);
      // Example: with skipArtifactSpecific true, only the command line and default options groups
      // are written.
      if (0 < errorMessagesSet.size() && (!skipArtifactSpecific || (OptionsProcessor.TypeOfOptions.OPTIONS_FILE_ARTIFACT_OPTIONS != typeOfOptions && OptionsProcessor.TypeOfOptions.MERGED_OPTIONS != typeOfOptions)))
      {
        String title = "MSG_OPTIONS_ERR";
        switch (typeOfOptions)
        {
          case COMMAND_LINE:
            title = Messages.getText("MSG_OPTIONS_ERR_CMDLINE");
            break;
          case OPTIONS_FILE_DEFAULT_OPTIONS:
            title = Messages.getText("MSG_OPTIONS_ERR_DEFAULTOPTIONS", "defaultOptions");
            break;
          // Artifact options and merged options share one title.
          case OPTIONS_FILE_ARTIFACT_OPTIONS:
          case MERGED_OPTIONS:
            title = Messages.getText("MSG_OPTIONS_ERR_ARTIFACT");
            break;
        }

        // A blank line separates groups; the first group has none in front of it.
        if (0 < errorMessages.length())
          errorMessages.append("\n\n");

        if (warningMessage)
          errorMessages.append(Messages.getText("MSG_WARN") + "  ");

        errorMessages.append(title);
        // Numbering restarts at 1 in each group, and the tree set gives the messages in sorted
        // order. Example: "title\n(1)  msgA\n(2)  msgB".
        int ii = 1;
        for (String errorMessage : errorMessagesSet)
          errorMessages.append("\n(" + ii++ + ")  " + errorMessage);
      }
    }

    // The result is an empty string when no group has messages.
    return errorMessages.toString();
  }

  /*
   * Method - getTypeOfOptions - return the type of options set for this instance.
   */
  protected OptionsProcessor.TypeOfOptions getTypeOfOptions()
  {
    return typeOfOptions_;
  }

  /*
   * Change the type of options to merged.
   */
  protected void changeTypeOfOptionsToMerged()
  {
    typeOfOptions_ = OptionsProcessor.TypeOfOptions.MERGED_OPTIONS;
  }

  /*
   * Get the tool for these options.
   */
  protected Tool getTool()
  {
    return tool_;
  }

  /*
   * Get the artifact type based on the artifact name.
   */
  private PossibleArgs getArtifactType(String name)
  {
    // A null name gives a null type.
    if (null == name) return null;
    // For the merge tool, the artifact is always the output pureQuery XML.
    if (Tool.MERGE == tool_)
      return PossibleArgs.OUTPUT_PUREQUERY_XML;
    else
      // For all other tools, return the artifact type used by the options processor.
      return OptionsProcessor.getArtifactTypeForOptionsFileLine(name);
  }
}
