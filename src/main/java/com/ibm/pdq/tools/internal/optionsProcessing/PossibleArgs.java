/*
 * Defines every option the pureQuery command-line tools accept, with each option's per-tool rules:
 * where it may appear in an options file, whether help lists it, whether it is offered in Data
 * Studio content assist, what value form it takes, and its help and error text. Each constant
 * calls one of three shorter constructors, each of which widens its shared values into the
 * per-tool arguments of the full constructor. That constructor fills one EnumMap per rule for
 * GENERATOR, CONFIGURE, BINDER, MERGE and the derived GENERATOR_OR_CONFIGURE entry. The static
 * getValues and getOptionsAllowedForTooling build lazily cached per-tool lists and arrays from
 * those maps on first use. getValues skips deprecated constants, and
 * getPossibleArgCheckForDeprecated maps each deprecated constant to its replacement.
 */
package com.ibm.pdq.tools.internal.optionsProcessing;

import com.ibm.pdq.runtime.exception.ExceptionFactory;
import com.ibm.pdq.runtime.internal.resources.Messages;
import com.ibm.pdq.tools.PureQueryOption;
import com.ibm.pdq.tools.Tool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.TreeMap;

public enum PossibleArgs
{
  /**
   * Positional form used by most constants: name, allowed in default options, allowed for an
   * artifact, documented in help, shown in content assist, allowed on the command line with an
   * options file, one-word example, expects boolean, tools, accepts multiple values, error key,
   * help key, predefined values. DATA is the only constant isRequiredOptionForHeadlessEclipse
   * accepts, so it comes first in the generator's getValues list and prints without brackets in
   * usageDescription.
   */
  DATA("data", true, false, true, false, true, "path", false, EnumSet.of(Tool.GENERATOR), false,
    "MSG_DATA_ERROR_MESSAGE", "MSG_DATA_HELP2", null),

    // The following args are not documented in the help
    ALLOW_GETTER_SETTER_METHOD_WITH_PUBLIC_FIELD("allowGetterSetterMethodWithPublicField", true, false, false, false, false, "TRUE|FALSE", true,
      EnumSet.of(Tool.GENERATOR), false, "MSG_TRUEFALSE", "NOT_DOCUMENTED_IN_HELP", null),
    IGNORE_ORPHAN_GETTER_SETTER_METHODS("ignoreOrphanGetterSetterMethods", true, false, false, false, false, "TRUE|FALSE", true,
      EnumSet.of(Tool.GENERATOR), false, "MSG_TRUEFALSE", "NOT_DOCUMENTED_IN_HELP", null),
    ALLOW_MDM_BEAN_RULES("allowMDMBeanRules", true, false, false, false, false, "TRUE|FALSE", true,
      EnumSet.of(Tool.GENERATOR), false, "MSG_TRUEFALSE", "NOT_DOCUMENTED_IN_HELP", null),

  /**
   * Uses the constructor with one error key and a help key per tool, in the order generator,
   * configure, binder, merge and generator-or-configure.
   */
  OPTIONS_FILE("optionsFile", false, false, true, false, true, "fileName", false, EnumSet.of(Tool.GENERATOR, Tool.CONFIGURE, Tool.BINDER), false,
    "MSG_OPTIONS_FILE_ERROR_MESSAGE", "MSG_OPTIONS_FILE_GEN_HELP", "MSG_OPTIONS_FILE_CONFIGURE_HELP", "MSG_OPTIONS_FILE_BINDER_HELP2",
    "NOT USED FOR MERGE", "NOT USED AS A GENERATOR_OR_CONFIGURE OPTION", null),
  USERNAME("username", true, true, true, false, true, "username", false, EnumSet.of(Tool.GENERATOR, Tool.BINDER), false,
    "MSG_USERNAME_ERROR_MESSAGE", "MSG_USERNAME_HELP", null),
  /**
   * Deprecated spelling for the binder; getPossibleArgCheckForDeprecated maps it to USERNAME, so
   * getValues and the help lists leave it out.
   */
  DEPRECATED_USERNAME_BINDER("user", true, true, true, false, true, "username", false, EnumSet.of(Tool.BINDER), false,
    "MSG_DEPRECATED_USERNAME_ERROR_MESSAGE", "MSG_DEPRECATED_USERNAME_HELP", null),
  PASSWORD("password", true, true, true, false, true, "password", false, EnumSet.of(Tool.GENERATOR, Tool.BINDER), false,
    "MSG_PASSWORD_ERROR_MESSAGE", "MSG_PASSWORD_HELP", null),
  /**
   * Deprecated spelling for the generator, mapped to PASSWORD by getPossibleArgCheckForDeprecated.
   */
  DEPRECATED_PASSWORD_GENERATOR("pass", true, true, true, false, true, "password", false, EnumSet.of(Tool.GENERATOR), false,
    "MSG_DEPRECATED_PASSWORD_ERROR_MESSAGE", "MSG_DEPRECATED_PASSWORD_HELP", null),
  /**
   * Uses the constructor that takes command-line permission, error key and help key per tool, so
   * the generator and the binder can get different texts.
   */
  URL("url", true, true, true, false, true, true, true, true, "URL", false, EnumSet.of(Tool.GENERATOR, Tool.BINDER), false,
    "MSG_URL_GEN_ERROR_MESSAGE", "NOT USED FOR CONFIGURE", "MSG_URL_BINDER_ERROR_MESSAGE", "NOT USED FOR MERGE",
    "NOT USED AS A GENERATOR_OR_CONFIGURE OPTION", "MSG_URL_GEN_HELP", "NOT USED FOR CONFIGURE", "MSG_URL_BINDER_HELP", "NOT USED FOR MERGE",
    "NOT USED AS A GENERATOR_OR_CONFIGURE OPTION", null),
  DRIVER_NAME("driverName", true, true, true, false, true, "driverName", false, EnumSet.of(Tool.GENERATOR), false,
    "MSG_DRIVERNAME_ERROR_MESSAGE", "MSG_DRIVERNAME_HELP", null),
  /**
   * Per-tool command-line flags are false, false, true, false, so with an options file this option
   * may be given on the command line only for the binder; it also accepts several values and
   * counts as an artifact for every tool.
   */
  INTERFACE("interface", false, false, true, false, false, false, true, false, "interfaceName", false, EnumSet.of(Tool.GENERATOR, Tool.BINDER), true,
    "MSG_INTERFACE_GEN_ERROR_MESSAGE", "NOT USED FOR CONFIGURE", "MSG_INTERFACE_BINDER_ERROR_MESSAGE", "NOT USED FOR MERGE",
    "NOT USED AS A GENERATOR_OR_CONFIGURE OPTION", "MSG_INTERFACE_GEN_HELP", "NOT USED FOR CONFIGURE", "MSG_INTERFACE_BINDER_HELP",
    "NOT USED FOR MERGE", "NOT USED AS A GENERATOR_OR_CONFIGURE OPTION", null),
  INTERFACE_IMPL("impl", false, false, false, false, false, "implName", false, EnumSet.of(Tool.BINDER), true, "MSG_INTERFACEIMPL_ERROR_MESSAGE",
    "MSG_INTERFACEIMPL_HELP", null),
  /**
   * The empty name makes externalOptionName_ just "-", which is why externalOptionName
   * special-cases this constant to "-impl" and usageDescription prints only the value.
   */
  DEPRECATED_INTERFACE_IMPL("", false, false, false, false, false, "implName", false, EnumSet.of(Tool.BINDER), true,
    "MSG_DEPRECATED_INTERFACEIMPL_ERROR_MESSAGE", "MSG_DEPRECATED_INTERFACEIMPL_ERROR_MESSAGE", null),
  /**
   * Uses the full constructor: it may be an artifact only for the generator, help and content
   * assist cover configure and binder, the command line with an options file is allowed only for
   * the binder, and the binder's example is "pureQueryXml" with multiple values.
   */
  PUREQUERY_XML_FILE("pureQueryXml", false, true, false, false, false, false, true, true, false, false, true, true, false, false, true, false,
    "fileName", "fileName", "pureQueryXml", "fileName", "fileName", false, EnumSet.of(Tool.GENERATOR, Tool.CONFIGURE, Tool.BINDER), false, false,
    true, false, "MSG_PUREQUERYXML_GEN_ERROR_MESSAGE", "MSG_PUREQUERYXML_CONFIGURE_ERROR_MESSAGE", "MSG_PUREQUERYXML_BINDER_ERROR_MESSAGE",
    "NOT USED FOR MERGE", "NOT USED AS A GENERATOR_OR_CONFIGURE OPTION", "MSG_PUREQUERYXML_GEN_HELP", "MSG_PUREQUERYXML_CONFIGURE_HELP2",
    "MSG_PUREQUERYXML_BINDER_HELP2", "NOT USED FOR MERGE", "NOT USED AS A GENERATOR_OR_CONFIGURE OPTION", null),
  ROOT_PATH("rootPath", true, false, true, false, true, "path", false, EnumSet.of(Tool.GENERATOR), false, "MSG_ROOTPATH_ERROR_MESSAGE2",
    "MSG_ROOTPATH_HELP2", null),
  USER_CLASSPATH("userClasspath", true, false, true, false, true, "classpath", false, EnumSet.of(Tool.GENERATOR), false,
    "MSG_USERCP_ERROR_MESSAGE", "MSG_USERCP_HELP2", null),
  NO_CLEANUP("noCleanup", true, false, true, false, true, "TRUE|FALSE", true, EnumSet.of(Tool.GENERATOR), false, "MSG_NOCLEANUP_ERROR_MESSAGE",
    "MSG_NOCLEANUP_HELP", null),
  /**
   * Allowed both in default options and for an artifact, and shown in content assist, so it
   * appears in both of the generator's Data Studio option arrays.
   */
  BASE_DATA_OVERRIDE("baseDataOverride", true, true, true, true, false, "className", false, EnumSet.of(Tool.GENERATOR), false,
    "MSG_BASEDATAOVERRIDE_ERROR_MESSAGE", "MSG_BASEDATAOVERRIDE_HELP", null),
  XML_FILE_GENERATOR("xmlFile", true, true, true, true, false, "fileName", false, EnumSet.of(Tool.GENERATOR), false, "MSG_XMLFILE_GEN_ERROR_MESSAGE",
    "MSG_XMLFILE_GEN_HELP", null),
  OFFLINE_GENERATION_METADATA("offlineGenerationMetadata", true, true, false, false, false, "fileName", false, EnumSet.of(Tool.GENERATOR), false,
    "MSG_OFFLINE_ERROR_MESSAGE", "MSG_OFFLINE_GEN_HELP", null),

  /**
   * Worked case for the content-assist arrays: allowed in default options and for an artifact, so
   * createArrayOfDataStudioUIOptions puts it in both the default and the artifact array for
   * GENERATOR and CONFIGURE.
   */
  COLLECTION("collection", true, true, true, true, false, "databaseCollection", false, EnumSet.of(Tool.GENERATOR, Tool.CONFIGURE), false,
    "MSG_COLLECTION_ERROR_MESSAGE", "MSG_COLLECTION_HELP", null),
  // ROOT_PKG_NAME is not allowed in the default options section of the options file, only for an artifact
  ROOT_PKG_NAME("rootPkgName", false, true, true, true, false, "rootPackageName", false, EnumSet.of(Tool.GENERATOR, Tool.CONFIGURE), false,
    "MSG_ROOTPKGNAME_ERROR_MESSAGE", "MSG_ROOTPKGNAME_GEN_HELP", "MSG_ROOTPKGNAME_CONFIGURE_HELP", "NOT USED FOR BINDER", "NOT USED FOR MERGE",
    "NOT USED AS A GENERATOR_OR_CONFIGURE OPTION", null),
  PACKAGE_VERSION("pkgVersion", true, true, true, true, false, "packageVersion", false, EnumSet.of(Tool.GENERATOR, Tool.CONFIGURE), false,
    "MSG_PACKAGEVERSION_ERROR_MESSAGE", "MSG_PACKAGEVERSION_HELP", null),
  /**
   * The error key passed here is replaced, because a non-null predefined set makes the constructor
   * build the error text from the listed values.
   */
  ALLOW_STATIC_ROWSET_CURSORS("allowStaticRowsetCursors", true, true, true, true, false,
    "READ_ONLY|READ_ONLY_FORWARD_ONLY|READ_ONLY_SCROLLABLE|NEVER", false, EnumSet.of(Tool.CONFIGURE), false,
    "ERRORMESSAGE IS SET AUTOMATICALLY BECAUSE THIS ARG HAS PREDEFINED VALUES", "MSG_ALLOWSTATICROWSETCURSORS_HELP2",
    EnumSet.of(PredefinedOptionValues.READ_ONLY, PredefinedOptionValues.READ_ONLY_FORWARD_ONLY, PredefinedOptionValues.READ_ONLY_SCROLLABLE,
      PredefinedOptionValues.NEVER)),
  SQL_LIMIT("sqlLimit", true, true, true, true, false, "sqlLimit", false, EnumSet.of(Tool.CONFIGURE), false, "MSG_SQLLIMIT_ERROR_MESSAGE2",
    "MSG_SQLLIMIT_HELP2", null),
  MARKDDLFORBIND("markDDLForBind", true, true, true, true, false, "TRUE|FALSE", true, EnumSet.of(Tool.CONFIGURE), false,
    "MSG_MARKDDLFORBIND_ERROR_MESSAGE", "MSG_MARKDDLFORBIND_HELP2", null),

  /**
   * The error text lists these values in PredefinedOptionValues declaration order, not in the
   * order given here: RR, RS, CS, UR, NC. usageDescription also shows "RR|RS|CS|UR|NC" in place of
   * the one-word example.
   */
  ISOLATION_LEVEL("isolationLevel", true, true, true, true, false, "CS|RS|RR|UR", false, EnumSet.of(Tool.BINDER), false,
    "MSG_ISOLATIONLEVEL_ERROR_MESSAGE", "MSG_ISOLATIONLEVEL_HELP", EnumSet.of(PredefinedOptionValues.CS, PredefinedOptionValues.NC,
      PredefinedOptionValues.RS, PredefinedOptionValues.RR, PredefinedOptionValues.UR)),

  /**
   * A boolean option, so the constructor swaps in TRUE and FALSE as the predefined values and
   * ERR_TRUEFALSE_OPTION as the error text, whatever key is passed here.
   */
  FORCE_SINGLE_BIND_ISOLATION("forceSingleBindIsolation", true, true, true, true, false, "TRUE|FALSE", true, EnumSet.of(Tool.GENERATOR,
    Tool.CONFIGURE), false, "ERRORMESSAGE IS SET AUTOMATICALLY BECAUSE THIS ARG HAS PREDEFINED VALUES", "MSG_SINGLE_ISOLATION_HELP2", null),
  /**
   * usageDescription special-cases this option by repeating the example inside quotes, giving
   * "[-bindOptions "<optionKey> <value> <optionKey> <value> ..."]".
   */
  BIND_OPTIONS("bindOptions", true, true, true, true, false, "<optionKey> <value>", false, EnumSet.of(Tool.BINDER), false,
    "MSG_BINDOPT_ERROR_MESSAGE", "MSG_BINDOPT_HELP", null),
  GENERATE_DBRM("generateDBRM", true, true, true, true, false, "TRUE|FALSE", true, EnumSet.of(Tool.BINDER), false, "MSG_GENERATEDBRM_ERROR_MESSAGE",
    "MSG_GENERATEDBRM_HELP", null),
  OUTPUT_DBRM_PATH("outputDBRMPath", true, true, true, true, false, "path", false, EnumSet.of(Tool.BINDER), false, "MSG_DBRMPATH_ERROR_MESSAGE",
    "MSG_DBRMPATH_HELP", null),
  CLEAN_CONFIGURE("cleanConfigure", true, true, true, true, false, "TRUE|FALSE", true, EnumSet.of(Tool.CONFIGURE), false,
    "MSG_CLEAN_CONFIGURE_ERROR", "MSG_CLEAN_CONFIGURE_HELP3", null),

  SHOW_DETAILS("showDetails", true, true, true, true, true, "TRUE|FALSE", true, EnumSet.of(Tool.CONFIGURE, Tool.BINDER), false,
    "MSG_SHOW_DETAILS_ERROR_MESSAGE", "MSG_SHOW_DETAILS_HELP2", null),

  BIND_FROM_ARCHIVE("archive", false, false, true, false, true, "fileName", false, EnumSet.of(Tool.BINDER), false, "MSG_ARCHIVE_ERROR_MESSAGE",
    "MSG_ARCHIVE_HELP", null),
  BIND_DIFF_ONLY("differenceOnly", true, true, true, true, true, "TRUE|FALSE", true, EnumSet.of(Tool.BINDER), false, "MSG_DIFFONLY_ERROR_MESSAGE",
    "MSG_DIFFONLY_HELP2", null),

  /**
   * usageDescription quotes this example as it stands instead of wrapping it in angle brackets.
   */
  GRANT_OPTIONS("grant", true, true, true, true, false, "grantees (user1, user2 ...)", false, EnumSet.of(Tool.BINDER), false,
    "MSG_GRANTOPT_ERROR_MESSAGE_NEW", "MSG_GRANTOPT_HELP_NEW", null),
  /**
   * Allowed in default options but not for an artifact, so among the binder's Data Studio arrays
   * it shows up only in the default-options one.
   */
  VERIFY_PACKAGES("verifyPackages", true, false, true, true, true, "DETAIL|SUMMARY", false, EnumSet.of(Tool.BINDER), false,
    "MSG_VERIFY_PKG_EXISTS_ERROR_MESSAGE", "MSG_VERIFY_PKG_EXISTS_HELP2", EnumSet.of(PredefinedOptionValues.DETAIL, PredefinedOptionValues.SUMMARY)),

  /**
   * Listed by isArtifact as an artifact for the merge tool.
   */
  OUTPUT_PUREQUERY_XML("outputPureQueryXml", false, false, true, false, false, "fileName", false, EnumSet.of(Tool.MERGE), false,
    "ERR_OUTPUT_PUREQUERY_XML_MERGE_ERROR_MESSAGE", "MSG_OUTPUT_PUREQUERY_XML_MERGE_HELP_MESSAGE2", null),
  BASE_FILE("baseFile", false, false, true, false, false, "fileName", false, EnumSet.of(Tool.MERGE), false, "ERR_SEED_FILE_ERROR_MESSAGE",
    "MSG_BASE_FILE_HELP_MESSAGE", null),
  /**
   * Allowed for an artifact in the options file, yet isArtifact does not list it, so
   * getAllArtifacts never returns it.
   */
  INPUT_PUREQUERY_XML("inputPureQueryXml", false, true, true, false, false, "fileName", false, EnumSet.of(Tool.MERGE), true,
    "ERR_INPUT_PUREQUERY_XML_MERGE_ERROR_MESSAGE", "MSG_INPUT_PUREQUERY_XML_MERGE_HELP_MESSAGE2", null),
  INPUT_PUREQUERY_XML_GROUP("inputPureQueryXmlGroup", false, true, true, false, false, "fileName", false, EnumSet.of(Tool.MERGE), false,
    "ERR_INPUT_PUREQUERY_XML_GROUP_MERGE_ERROR_MESSAGE", "MSG_INPUT_PUREQUERY_XML_GROUP_MERGE_HELP_MESSAGE2", null),

  TRACE_FILE("traceFile", true, false, true, true, true, "fileName", false, EnumSet.of(Tool.GENERATOR, Tool.CONFIGURE, Tool.BINDER, Tool.MERGE),
    false, "MSG_TRACEFILE_ERROR_MESSAGE", "MSG_TRACEFILE_HELP2", null),
  /**
   * Applies to all four tools, and GENERATOR_OR_CONFIGURE is added by the constructor;
   * usageDescription shows the predefined values in declaration order,
   * OFF|SEVERE|WARNING|INFO|CONFIG|FINE|FINER|FINEST|ALL.
   */
  TRACE_LEVEL(
    "traceLevel",
    true,
    false,
    true,
    true,
    true,
    "OFF|SEVERE|WARNING|INFO|CONFIG|FINE|FINER|FINEST|ALL",
    false,
    EnumSet.of(Tool.GENERATOR, Tool.CONFIGURE, Tool.BINDER, Tool.MERGE),
    false,
    "MSG_TRACELEVEL_ERROR_MESSAGE",
    "MSG_TRACELEVEL_HELP2",
    EnumSet.of(PredefinedOptionValues.ALL, PredefinedOptionValues.CONFIG, PredefinedOptionValues.INFO, PredefinedOptionValues.WARNING,
      PredefinedOptionValues.SEVERE, PredefinedOptionValues.OFF, PredefinedOptionValues.FINE, PredefinedOptionValues.FINER, PredefinedOptionValues.FINEST));

  public static final String defaultOptionsName = "defaultOptions";
  public static final char argumentFirstCharacter = '-';
  /**
   * Built once by populatePossibleArgsMaps. This explicit null initializer runs after every
   * constant has been built, so constructors must not fill this cache.
   */
  private static EnumMap<Tool, ArrayList<PossibleArgs>> possibleArgsByToolSortedForHelp = null;

  private final String externalOptionName_;

  /**
   * One value for all tools, unlike the per-tool maps below, which the full constructor fills for
   * the four tools and GENERATOR_OR_CONFIGURE only.
   */
  private final boolean isAllowedInDefaultOptionsInOptionsFile_;
  private final EnumMap<Tool, Boolean> isAllowedForAnArtifactInOptionsFile_ = new EnumMap<Tool, Boolean>(Tool.class);
  private final EnumMap<Tool, Boolean> documentInHelp_ = new EnumMap<Tool, Boolean>(Tool.class);
  private final EnumMap<Tool, Boolean> showInDataStudioContentAssist_ = new EnumMap<Tool, Boolean>(Tool.class);
  private final EnumMap<Tool, Boolean> isAllowedOnCommandLineWhenOptionsFileIsSpecified_ = new EnumMap<Tool, Boolean>(Tool.class);
  /**
   * Holds the one-word example per tool. usageDescription ignores it when the option has
   * predefined values.
   */
  private final EnumMap<Tool, String> usageDescriptionRepresentation_ = new EnumMap<Tool, String>(Tool.class);

  private final boolean expectsBoolean_;
  /**
   * The caller's EnumSet, with GENERATOR_OR_CONFIGURE added by the constructor when GENERATOR or
   * CONFIGURE is present.
   */
  private final EnumSet<Tool> toolsSet_;
  private final EnumMap<Tool, Boolean> acceptsMultipleValues_ = new EnumMap<Tool, Boolean>(Tool.class);

  private final EnumMap<Tool, String> errorMessage_ = new EnumMap<Tool, String>(Tool.class);
  private final EnumMap<Tool, String> helpMessage_ = new EnumMap<Tool, String>(Tool.class);
  // the set of values the option must take if this is populated (null means any value is allowed)
  private final EnumSet<PredefinedOptionValues> predefinedOptionValues_;

  // This enum is used to define the option values populated in allowStaticRowsetCursos.
  // It is also used to define the isolationLevel values. (used with predefinedOptionValues).
  // It is used to define the value of traceLevels.
  public enum PredefinedOptionValues
  {
    /**
     * Each stored value is upper-cased in the constructor, so TRUE and FALSE hold "TRUE" and
     * "FALSE". Descriptions are message text for the rowset values, literal text for the isolation
     * levels, and null from DETAIL onward. EnumSet iteration follows this declaration order, and
     * that order drives the error and usage lists.
     */
    READ_ONLY("READ_ONLY", Messages.getText("MSG_READONLY_VALUE")), READ_ONLY_FORWARD_ONLY("READ_ONLY_FORWARD_ONLY",
      Messages.getText("MSG_READONLYFORWARDONLY_VALUE")), READ_ONLY_SCROLLABLE("READ_ONLY_SCROLLABLE",
      Messages.getText("MSG_READONLYSCROLLABLE_VALUE")), NEVER("NEVER", Messages.getText("MSG_NEVER_VALUE")), RR("RR", "Repeatable read"), RS(
      "RS", "Read stability"), CS("CS", "Cursor stability"), UR("UR", "Uncommitted read"), NC("NC", "No commit"), DETAIL("DETAIL", null), SUMMARY(
      "SUMMARY", null), OFF("OFF", null), SEVERE("SEVERE", null), WARNING("WARNING", null), INFO("INFO", null), CONFIG("CONFIG", null), FINE(
      "FINE", null), FINER("FINER", null), FINEST("FINEST", null), ALL("ALL", null), TRUE("true", null), FALSE("false", null);

    private final String optionValue_;
    private final String description_;

    /**
     * Upper-casing here lets getOptionValueFromString and usageDescription treat the stored values
     * uniformly.
     */
    PredefinedOptionValues(String optionValue, String description)
    {
      // convert the option value to uppercase to simplify checking against the list of predefined values
      this.optionValue_ = optionValue.toUpperCase();
      description_ = description;
    }

    public String getOptionValue()
    {
      return optionValue_;
    }

    /**
     * Returns null for every constant from DETAIL through FALSE.
     */
    public String getDescription()
    {
      return description_;
    }

    @Override
    public String toString()
    {
      return this.optionValue_;
    }

  }

  /**
   * Matches case-insensitively against this option's predefined values; for a boolean option both
   * "true" and "TRUE" give TRUE, and an unknown string gives null. Only options with a non-null
   * predefined set can use it, because the loop cannot run over a null set.
   */
  public PredefinedOptionValues getOptionValueFromString(String stringOptionValue)
  {
    for (PredefinedOptionValues value : predefinedOptionValues_)
    {
      if (value.getOptionValue().equalsIgnoreCase(stringOptionValue))
        return value;
    }
    return null;
  }

  /*
   * Uses the same settings and messages for every tool
   */
  PossibleArgs(String argumentName, boolean isAllowedInDefaultOptionsInOptionsFile, boolean isAllowedForAnArtifactInOptionsFile,
    boolean documentInHelp, boolean showInDataStudioContentAssist, boolean isAllowedOnCommandLineWhenOptionsFileIsSpecified,
    String oneWordExample, boolean expectsBoolean, EnumSet<Tool> applicableTools, boolean acceptsMultipleValues, String errorMessage,
    String helpMessage, EnumSet<PredefinedOptionValues> predefinedOptionValues)
  {
    // Uses one value per rule for all tools: each boolean, the example, the error key and the help
    // key are repeated per tool into the full constructor, and only three content-assist flags are
    // passed because merge is fixed to false there.
    this(argumentName, isAllowedInDefaultOptionsInOptionsFile, isAllowedForAnArtifactInOptionsFile, isAllowedForAnArtifactInOptionsFile,
      isAllowedForAnArtifactInOptionsFile, isAllowedForAnArtifactInOptionsFile, documentInHelp, documentInHelp, documentInHelp, documentInHelp,
      showInDataStudioContentAssist, showInDataStudioContentAssist, showInDataStudioContentAssist, isAllowedOnCommandLineWhenOptionsFileIsSpecified,
      isAllowedOnCommandLineWhenOptionsFileIsSpecified, isAllowedOnCommandLineWhenOptionsFileIsSpecified,
      isAllowedOnCommandLineWhenOptionsFileIsSpecified, oneWordExample, oneWordExample, oneWordExample, oneWordExample, oneWordExample,
      expectsBoolean, applicableTools, acceptsMultipleValues, acceptsMultipleValues, acceptsMultipleValues, acceptsMultipleValues, errorMessage,
      errorMessage, errorMessage, errorMessage, errorMessage, helpMessage, helpMessage, helpMessage, helpMessage, helpMessage, predefinedOptionValues);
  }

  /*
   * Uses the same error message for every tool, with a help message per tool
   */
  PossibleArgs(String argumentName, boolean isAllowedInDefaultOptionsInOptionsFile, boolean isAllowedForAnArtifactInOptionsFile,
    boolean documentInHelp, boolean showInDataStudioContentAssist, boolean isAllowedOnCommandLineWhenOptionsFileIsSpecified,
    String oneWordExample, boolean expectsBoolean, EnumSet<Tool> applicableTools, boolean acceptsMultipleValues, String errorMessage,
    String helpMessageGenerator, String helpMessageConfigure, String helpMessageBinder, String helpMessageMerge,
    String helpMessageGeneratorOrConfigure, EnumSet<PredefinedOptionValues> predefinedOptionValues)
  {
    // Repeats the shared flags, example and error key per tool but passes the five help keys
    // through unchanged.
    this(argumentName, isAllowedInDefaultOptionsInOptionsFile, isAllowedForAnArtifactInOptionsFile, isAllowedForAnArtifactInOptionsFile,
      isAllowedForAnArtifactInOptionsFile, isAllowedForAnArtifactInOptionsFile, documentInHelp, documentInHelp, documentInHelp, documentInHelp,
      showInDataStudioContentAssist, showInDataStudioContentAssist, showInDataStudioContentAssist, isAllowedOnCommandLineWhenOptionsFileIsSpecified,
      isAllowedOnCommandLineWhenOptionsFileIsSpecified, isAllowedOnCommandLineWhenOptionsFileIsSpecified,
      isAllowedOnCommandLineWhenOptionsFileIsSpecified, oneWordExample, oneWordExample, oneWordExample, oneWordExample, oneWordExample,
      expectsBoolean, applicableTools, acceptsMultipleValues, acceptsMultipleValues, acceptsMultipleValues, acceptsMultipleValues, errorMessage,
      errorMessage, errorMessage, errorMessage, errorMessage, helpMessageGenerator, helpMessageConfigure, helpMessageBinder, helpMessageMerge,
      helpMessageGeneratorOrConfigure, predefinedOptionValues);
  }

  /*
   * Command line permission, error message and help message per tool
   */
  PossibleArgs(String argumentName, boolean isAllowedInDefaultOptionsInOptionsFile, boolean isAllowedForAnArtifactInOptionsFile,
    boolean documentInHelp, boolean showInDataStudioContentAssist, boolean isAllowedOnCommandLineWhenOptionsFileIsSpecifiedGenerator,
    boolean isAllowedOnCommandLineWhenOptionsFileIsSpecifiedConfigure, boolean isAllowedOnCommandLineWhenOptionsFileIsSpecifiedBinder,
    boolean isAllowedOnCommandLineWhenOptionsFileIsSpecifiedMerge, String oneWordExample, boolean expectsBoolean, EnumSet<Tool> applicableTools,
    boolean acceptsMultipleValues, String errorMessageGenerator, String errorMessageConfigure, String errorMessageBinder, String errorMessageMerge,
    String errorMessageGeneratorAndConfigure, String helpMessageGenerator, String helpMessageConfigure, String helpMessageBinder,
    String helpMessageMerge, String helpMessageGeneratorAndConfigure, EnumSet<PredefinedOptionValues> predefinedOptionValues)
  {

    // Repeats the artifact, help, content-assist, example and multiple-value settings per tool,
    // and passes the command-line flags and error and help keys per tool.
    this(argumentName, isAllowedInDefaultOptionsInOptionsFile, isAllowedForAnArtifactInOptionsFile, isAllowedForAnArtifactInOptionsFile,
      isAllowedForAnArtifactInOptionsFile, isAllowedForAnArtifactInOptionsFile, documentInHelp, documentInHelp, documentInHelp, documentInHelp,
      showInDataStudioContentAssist, showInDataStudioContentAssist, showInDataStudioContentAssist, isAllowedOnCommandLineWhenOptionsFileIsSpecifiedGenerator,
      isAllowedOnCommandLineWhenOptionsFileIsSpecifiedConfigure, isAllowedOnCommandLineWhenOptionsFileIsSpecifiedBinder,
      isAllowedOnCommandLineWhenOptionsFileIsSpecifiedMerge, oneWordExample, oneWordExample, oneWordExample, oneWordExample, oneWordExample,
      expectsBoolean, applicableTools, acceptsMultipleValues, acceptsMultipleValues, acceptsMultipleValues, acceptsMultipleValues,
      errorMessageGenerator, errorMessageConfigure, errorMessageBinder, errorMessageMerge, errorMessageGeneratorAndConfigure,
      helpMessageGenerator, helpMessageConfigure, helpMessageBinder, helpMessageMerge, helpMessageGeneratorAndConfigure, predefinedOptionValues);
  }

  PossibleArgs(String argumentName, boolean isAllowedInDefaultOptionsInOptionsFile, boolean isAllowedForAnArtifactInOptionsFileGenerator,
    boolean isAllowedForAnArtifactInOptionsFileConfigure, boolean isAllowedForAnArtifactInOptionsFileBinder,
    boolean isAllowedForAnArtifactInOptionsFileMerge, boolean documentInHelpGenerator, boolean documentInHelpConfigure,
    boolean documentInHelpBinder, boolean documentInHelpMerge, boolean showInDataStudioContentAssistGenerator,
    boolean showInDataStudioContentAssistConfigure, boolean showInDataStudioContentAssistBinder,
    boolean isAllowedOnCommandLineWhenOptionsFileIsSpecifiedGenerator, boolean isAllowedOnCommandLineWhenOptionsFileIsSpecifiedConfigure,
    boolean isAllowedOnCommandLineWhenOptionsFileIsSpecifiedBinder, boolean isAllowedOnCommandLineWhenOptionsFileIsSpecifiedMerge,
    String oneWordExampleGenerator, String oneWordExampleConfigure, String oneWordExampleBinder, String oneWordExampleMerge,
    String oneWordExampleGeneratorOrConfigure, boolean expectsBoolean, EnumSet<Tool> applicableTools,
    boolean acceptsMultipleValuesGenerator, boolean acceptsMultipleValuesConfigure, boolean acceptsMultipleValuesBinder,
    boolean acceptsMultipleValuesMerge, String errorMessageGenerator, String errorMessageConfigure, String errorMessageBinder,
    String errorMessageMerge, String errorMessageGeneratorOrConfigure, String helpMessageGenerator, String helpMessageConfigure,
    String helpMessageBinder, String helpMessageMerge, String helpMessageGeneratorOrConfigure, EnumSet<PredefinedOptionValues> predefinedOptionValues)
  {
    // Stores the name with its leading dash; an empty name yields just "-".
    this.externalOptionName_ = "-" + argumentName;
    this.isAllowedInDefaultOptionsInOptionsFile_ = isAllowedInDefaultOptionsInOptionsFile;

    this.isAllowedForAnArtifactInOptionsFile_.put(Tool.GENERATOR, isAllowedForAnArtifactInOptionsFileGenerator);
    this.isAllowedForAnArtifactInOptionsFile_.put(Tool.CONFIGURE, isAllowedForAnArtifactInOptionsFileConfigure);
    this.isAllowedForAnArtifactInOptionsFile_.put(Tool.BINDER, isAllowedForAnArtifactInOptionsFileBinder);
    this.isAllowedForAnArtifactInOptionsFile_.put(Tool.MERGE, isAllowedForAnArtifactInOptionsFileMerge);
    // The GENERATOR_OR_CONFIGURE entry is the OR of the generator and configure flags; for
    // PUREQUERY_XML_FILE, true OR false makes it true. The same rule applies to the help,
    // content-assist, command-line and multiple-value maps below.
    this.isAllowedForAnArtifactInOptionsFile_.put(Tool.GENERATOR_OR_CONFIGURE, isAllowedForAnArtifactInOptionsFileGenerator
      || isAllowedForAnArtifactInOptionsFileConfigure);

    this.documentInHelp_.put(Tool.GENERATOR, documentInHelpGenerator);
    this.documentInHelp_.put(Tool.CONFIGURE, documentInHelpConfigure);
    this.documentInHelp_.put(Tool.MERGE, documentInHelpMerge);
    this.documentInHelp_.put(Tool.BINDER, documentInHelpBinder);
    this.documentInHelp_.put(Tool.GENERATOR_OR_CONFIGURE, documentInHelpGenerator || documentInHelpConfigure);

    this.showInDataStudioContentAssist_.put(Tool.GENERATOR, showInDataStudioContentAssistGenerator);
    this.showInDataStudioContentAssist_.put(Tool.CONFIGURE, showInDataStudioContentAssistConfigure);
    this.showInDataStudioContentAssist_.put(Tool.BINDER, showInDataStudioContentAssistBinder);
    // No constructor takes a merge flag for content assist, so the merge tool's Data Studio arrays
    // are always empty.
    this.showInDataStudioContentAssist_.put(Tool.MERGE, false);
    this.showInDataStudioContentAssist_.put(Tool.GENERATOR_OR_CONFIGURE, showInDataStudioContentAssistGenerator
      || showInDataStudioContentAssistConfigure);

    this.isAllowedOnCommandLineWhenOptionsFileIsSpecified_.put(Tool.GENERATOR, isAllowedOnCommandLineWhenOptionsFileIsSpecifiedGenerator);
    this.isAllowedOnCommandLineWhenOptionsFileIsSpecified_.put(Tool.CONFIGURE, isAllowedOnCommandLineWhenOptionsFileIsSpecifiedConfigure);
    this.isAllowedOnCommandLineWhenOptionsFileIsSpecified_.put(Tool.BINDER, isAllowedOnCommandLineWhenOptionsFileIsSpecifiedBinder);
    this.isAllowedOnCommandLineWhenOptionsFileIsSpecified_.put(Tool.MERGE, isAllowedOnCommandLineWhenOptionsFileIsSpecifiedMerge);
    this.isAllowedOnCommandLineWhenOptionsFileIsSpecified_.put(Tool.GENERATOR_OR_CONFIGURE,
      isAllowedOnCommandLineWhenOptionsFileIsSpecifiedGenerator || isAllowedOnCommandLineWhenOptionsFileIsSpecifiedConfigure);

    this.usageDescriptionRepresentation_.put(Tool.GENERATOR, oneWordExampleGenerator);
    this.usageDescriptionRepresentation_.put(Tool.CONFIGURE, oneWordExampleConfigure);
    this.usageDescriptionRepresentation_.put(Tool.BINDER, oneWordExampleBinder);
    this.usageDescriptionRepresentation_.put(Tool.MERGE, oneWordExampleMerge);
    this.usageDescriptionRepresentation_.put(Tool.GENERATOR_OR_CONFIGURE, oneWordExampleGeneratorOrConfigure);

    this.expectsBoolean_ = expectsBoolean;

    this.acceptsMultipleValues_.put(Tool.GENERATOR, acceptsMultipleValuesGenerator);
    this.acceptsMultipleValues_.put(Tool.CONFIGURE, acceptsMultipleValuesConfigure);
    this.acceptsMultipleValues_.put(Tool.BINDER, acceptsMultipleValuesBinder);
    this.acceptsMultipleValues_.put(Tool.MERGE, acceptsMultipleValuesMerge);
    this.acceptsMultipleValues_.put(Tool.GENERATOR_OR_CONFIGURE, acceptsMultipleValuesGenerator || acceptsMultipleValuesConfigure);

    // Help text for all five entries is looked up at enum initialization with the dashed name as
    // argument, even for tools the option does not apply to.
    this.helpMessage_.put(Tool.GENERATOR, Messages.getText(helpMessageGenerator, this.externalOptionName_));
    this.helpMessage_.put(Tool.CONFIGURE, Messages.getText(helpMessageConfigure, this.externalOptionName_));
    this.helpMessage_.put(Tool.BINDER, Messages.getText(helpMessageBinder, this.externalOptionName_));
    this.helpMessage_.put(Tool.MERGE, Messages.getText(helpMessageMerge, this.externalOptionName_));
    this.helpMessage_.put(Tool.GENERATOR_OR_CONFIGURE, Messages.getText(helpMessageGeneratorOrConfigure, this.externalOptionName_));

    // Every constant passes its own EnumSet.of, so adding GENERATOR_OR_CONFIGURE here changes no
    // other constant's set. A MERGE-only set gets nothing added.
    this.toolsSet_ = applicableTools;
    if (this.toolsSet_.contains(Tool.GENERATOR) || this.toolsSet_.contains(Tool.CONFIGURE))
    {
      this.toolsSet_.add(Tool.GENERATOR_OR_CONFIGURE);
    }

    // A boolean option always gets TRUE and FALSE as its predefined values, and any set passed in
    // is dropped.
    if (expectsBoolean)
    {
      predefinedOptionValues_ = EnumSet.of(PredefinedOptionValues.TRUE, PredefinedOptionValues.FALSE);
    }
    else
    {
      predefinedOptionValues_ = predefinedOptionValues;
    }

    // With predefined values, one generated error text replaces all per-tool keys; without them,
    // each tool's key is looked up.
    if (null != predefinedOptionValues_)
    {
      String errorMessageToSet;
      if (expectsBoolean)
      {
        errorMessageToSet = Messages.getText("ERR_TRUEFALSE_OPTION", this.externalOptionName_, PredefinedOptionValues.TRUE.getOptionValue(),
          PredefinedOptionValues.FALSE.getOptionValue());
      }
      else
      {
        // Joins the values with ", " in declaration order; VERIFY_PACKAGES gives "DETAIL,
        // SUMMARY".
        StringBuilder optionValueList = new StringBuilder();
        boolean isFirstValue = true;
        for (PredefinedOptionValues value : predefinedOptionValues_)
        {
          if (isFirstValue)
          {
            isFirstValue = false;
          }
          else
          {
            optionValueList.append(", ");
          }
          optionValueList.append(value.getOptionValue());
        }
        errorMessageToSet = Messages.getText("ERR_OPTIONVALUE_NOT_IN_PREDEFINED_VALUES1", this.externalOptionName_, optionValueList.toString());

      }

      // Every tool except DATA_VERSION gets the shared text, so errorMessage(DATA_VERSION) returns
      // null for all options.
      for (Tool tool : Tool.values())
      {
        if (Tool.DATA_VERSION != tool)
        {
          errorMessage_.put(tool, errorMessageToSet);
        }
      }
    }
    else
    {
      // Only the four tools and GENERATOR_OR_CONFIGURE get a text here.
      this.errorMessage_.put(Tool.GENERATOR, Messages.getText(errorMessageGenerator, this.externalOptionName_));
      this.errorMessage_.put(Tool.CONFIGURE, Messages.getText(errorMessageConfigure, this.externalOptionName_));
      this.errorMessage_.put(Tool.BINDER, Messages.getText(errorMessageBinder, this.externalOptionName_));
      this.errorMessage_.put(Tool.MERGE, Messages.getText(errorMessageMerge, this.externalOptionName_));
      this.errorMessage_.put(Tool.GENERATOR_OR_CONFIGURE, Messages.getText(errorMessageGeneratorOrConfigure, this.externalOptionName_));
    }
  }

  private static EnumMap<Tool, PureQueryOption[]> dataStudioUIDefaultOptions_ = null;
  private static EnumMap<Tool, PureQueryOption[]> dataStudioUIArtifactOptions_ = null;

  /**
   * Callers must use this method rather than the field, since only this method supplies "-impl"
   * for DEPRECATED_INTERFACE_IMPL.
   */
  public String externalOptionName()
  {
    // special case handling for deprecated interface impl
    if (DEPRECATED_INTERFACE_IMPL == this)
    {
      return "-impl";
    }
    else
    {
      return this.externalOptionName_;
    }
  }

  public String toString()
  {
    return externalOptionName();
  }

  /**
   * Reads the raw field, so DEPRECATED_INTERFACE_IMPL yields an empty string here rather than
   * "impl".
   */
  public String externalOptionNameWithoutDash()
  {
    return this.externalOptionName_.substring(1);
  }

  /**
   * The map holds Boolean values that are unboxed on return; DATA_VERSION has no entry, so only
   * the five tools the constructor fills are valid arguments. The same holds for documentInHelp,
   * isAllowedOnCommandLineWhenOptionsFileIsSpecified and acceptsMultipleValues.
   */
  public boolean isAllowedForAnArtifactInOptionsFile(Tool tool)
  {
    return this.isAllowedForAnArtifactInOptionsFile_.get(tool);
  }

  public boolean isAllowedInDefaultOptionsInOptionsFile()
  {
    return this.isAllowedInDefaultOptionsInOptionsFile_;
  }

  public boolean isRequiredOptionForHeadlessEclipse()
  {
    return PossibleArgs.DATA == this;
  }

  public boolean expectsBoolean()
  {
    return this.expectsBoolean_;
  }

  public boolean documentInHelp(Tool tool)
  {
    return this.documentInHelp_.get(tool);
  }

  /**
   * Requires both the content-assist flag and tool membership, so a flag set for a tool outside
   * toolsSet_ has no effect.
   */
  private boolean showInDataStudioContentAssist(Tool tool)
  {
    return this.showInDataStudioContentAssist_.get(tool) && isAllowedForTool(tool);
  }

  // Usually the "one word example" is just a one word description (e.g.
  // fileName, classpath, etc.), but options that have predefined
  // values (e.g. isolationLevel) list those values instead.
  public String usageDescription(Tool tool)
  {
    // The branches are checked in order: the special cases for BIND_OPTIONS and GRANT_OPTIONS come
    // first, then predefined values, then multiple values, then a single placeholder.
    String value;
    String usageDescriptionRepresentation = this.usageDescriptionRepresentation_.get(tool);
    if (BIND_OPTIONS == this)
    {
      value = "\"" + usageDescriptionRepresentation + " " + usageDescriptionRepresentation + " ..." + "\"";
    }
    else if (GRANT_OPTIONS == this)
    {
      value = "\"" + usageDescriptionRepresentation + "\"";
    }
    else if (null != this.predefinedOptionValues())
    {
      value = "";
      // Builds a "|"-separated list of the upper-cased values; for a boolean option the result is
      // "TRUE|FALSE", giving "[-noCleanup TRUE|FALSE]".
      for (PossibleArgs.PredefinedOptionValues optionValue : this.predefinedOptionValues())
      {
        if (0 != value.length())
        {
          value += "|";
        }
        value += optionValue.getOptionValue();
      }
    }
    else if (this.acceptsMultipleValues(tool) && !(DEPRECATED_INTERFACE_IMPL == this))
    {
      // The leading space here plus the one added below gives two spaces, for example "[-interface
      // <interfaceName1> <interfaceName2> ...]".
      value = " <" + usageDescriptionRepresentation + "1> <" + usageDescriptionRepresentation + "2> ...";
    }
    else
    {
      value = "<" + usageDescriptionRepresentation + ">";
    }

    String returnValue;

    // The deprecated impl option returns the bare "<implName>" without an option name or brackets.
    if (DEPRECATED_INTERFACE_IMPL == this)
    {
      returnValue = value;
    }
    else
    {

      String argAndValue = externalOptionName() + " " + value;

      // Only DATA is shown unbracketed, as "-data <path>"; all others are bracketed as optional.
      if (!isRequiredOptionForHeadlessEclipse())
      {
        returnValue = "[" + argAndValue + "]";
      }
      else
      {
        returnValue = argAndValue;
      }
    }
    return returnValue;
  }

  /**
   * GENERATOR_OR_CONFIGURE counts as applicable whenever GENERATOR or CONFIGURE is, because the
   * constructor added it.
   */
  public boolean isAllowedForTool(Tool tool)
  {
    return this.toolsSet_.contains(tool);
  }

  public String errorMessage(Tool tool)
  {
    return errorMessage_.get(tool);
  }

  public String helpMessage(Tool tool)
  {
    return helpMessage_.get(tool);
  }

  public EnumSet<PredefinedOptionValues> predefinedOptionValues()
  {
    return predefinedOptionValues_;
  }

  /**
   * Of the four tools, only the generator treats pureQueryXml differently: INTERFACE is an
   * artifact there but PUREQUERY_XML_FILE is not, while for CONFIGURE, BINDER and MERGE the five
   * listed options all count.
   */
  public boolean isArtifact(Tool tool)
  {
    // the generator does not treat pureQueryXml as an artifact
    if (Tool.GENERATOR == tool && PUREQUERY_XML_FILE == this)
    {
      return false;
    }

    switch (tool)
    {
      case GENERATOR:
      case CONFIGURE:
      case BINDER:
      case MERGE:
        switch (this)
        {
          case INTERFACE:
          case INTERFACE_IMPL:
          case DEPRECATED_INTERFACE_IMPL:
          case PUREQUERY_XML_FILE:
          case OUTPUT_PUREQUERY_XML:
            return true;
          default:
            return false;
        }
      default:
        // GENERATOR_OR_CONFIGURE and DATA_VERSION reach this branch and throw.
        throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_INVALID_SWITCH_CASE", tool), null, 10382);
    }
  }

  /**
   * Draws on getValues, so deprecated constants are never returned even though isArtifact accepts
   * DEPRECATED_INTERFACE_IMPL. DATA_VERSION yields an empty list, while GENERATOR_OR_CONFIGURE has
   * members and so throws in isArtifact.
   */
  public static List<PossibleArgs> getAllArtifacts(Tool tool)
  {
    List<PossibleArgs> allArtifacts = new ArrayList<PossibleArgs>();
    for (PossibleArgs arg : getValues(tool))
    {
      if (arg.isArtifact(tool))
      {
        allArtifacts.add(arg);
      }
    }
    return allArtifacts;
  }

  public boolean isInterfaceOrImpl()
  {
    return (INTERFACE == this || INTERFACE_IMPL == this || DEPRECATED_INTERFACE_IMPL == this);
  }

  /* return a list of the non-deprecated PossibleArgs for the tool, required options first, followed by the optional options, each in declaration order */
  public static List<PossibleArgs> getValues(Tool tool)
  {

    // Builds every tool's list on the first call only; later calls return the same cached lists.
    if (null == possibleArgsByToolSortedForHelp)
    {
      populatePossibleArgsMaps();
    }

    return possibleArgsByToolSortedForHelp.get(tool);
  }

  /**
   * Two passes over the constants give the order: first the required option (only DATA), then the
   * rest, each in declaration order. Every Tool value gets a list, so DATA_VERSION maps to an
   * empty list rather than null.
   */
  private static void populatePossibleArgsMaps()
  {

    // allocate the maps
    possibleArgsByToolSortedForHelp = new EnumMap<Tool, ArrayList<PossibleArgs>>(Tool.class);

    for (Tool t : Tool.values())
    {
      ArrayList<PossibleArgs> allPossibleArgslist = new ArrayList<PossibleArgs>();
      possibleArgsByToolSortedForHelp.put(t, allPossibleArgslist);
    }

    // add the required parms for the help method
    for (PossibleArgs possibleArg : PossibleArgs.values())
    {
      // Deprecated constants are left out of both passes, so help never lists them and getValues
      // never returns them.
      if (!possibleArg.isDeprecated())
      {
        if (possibleArg.isRequiredOptionForHeadlessEclipse())
        {
          for (Tool t : possibleArg.toolsSet_)
            possibleArgsByToolSortedForHelp.get(t).add(possibleArg);
        }
      }
    }

    // add the optional parms for the help method
    for (PossibleArgs possibleArg : PossibleArgs.values())
    {
      if (!possibleArg.isDeprecated())
      {
        if (!possibleArg.isRequiredOptionForHeadlessEclipse())
        {
          for (Tool t : possibleArg.toolsSet_)
            possibleArgsByToolSortedForHelp.get(t).add(possibleArg);
        }
      }
    }
  }

  public boolean isAllowedOnCommandLineWhenOptionsFileIsSpecified(Tool tool)
  {
    return this.isAllowedOnCommandLineWhenOptionsFileIsSpecified_.get(tool);
  }

  public static PureQueryOption[] getOptionsAllowedForTooling(Tool tool, boolean isDefaultOptions)
  {
    // Safe to call on every request because the build runs only while either cache is null.
    populateDataStudioUIOptions();
    if (isDefaultOptions)
    {
      return dataStudioUIDefaultOptions_.get(tool);
    }
    else
    {
      return dataStudioUIArtifactOptions_.get(tool);
    }
  }

  private static void populateDataStudioUIOptions()
  {
    // Rebuilds both maps together if either one is still null.
    if ((null == dataStudioUIDefaultOptions_) || (null == dataStudioUIArtifactOptions_))
    {
      dataStudioUIDefaultOptions_ = new EnumMap<Tool, PureQueryOption[]>(Tool.class);
      dataStudioUIArtifactOptions_ = new EnumMap<Tool, PureQueryOption[]>(Tool.class);

      for (Tool tool : Tool.values())
      {
        // DATA_VERSION gets no entry, so getOptionsAllowedForTooling returns null for it.
        if (Tool.DATA_VERSION != tool)
        {
          PureQueryOption[] defaultOptions = createArrayOfDataStudioUIOptions(tool, true);
          dataStudioUIDefaultOptions_.put(tool, defaultOptions);
          PureQueryOption[] artifactOptions = createArrayOfDataStudioUIOptions(tool, false);
          dataStudioUIArtifactOptions_.put(tool, artifactOptions);
        }
      }
    }
  }

  /**
   * Keeps options shown in content assist for the tool that are also allowed where requested. For
   * CONFIGURE, ROOT_PKG_NAME lands only in the artifact array because it is not allowed in default
   * options. A TreeMap keyed by the dashed name returns the array sorted by name.
   */
  private static PureQueryOption[] createArrayOfDataStudioUIOptions(Tool tool, boolean isDefaultOptions)
  {
    TreeMap<String, PureQueryOptionImpl> dataStudioUIOptionsMap = new TreeMap<String, PureQueryOptionImpl>();

    for (PossibleArgs possibleArg : getValues(tool))
    {
      // get the data studio content assist options for the tool and whether it is default options or another artifact. Verify the possibleArg is allowed for that artifact
      if (possibleArg.showInDataStudioContentAssist(tool)
        && ((isDefaultOptions && possibleArg.isAllowedInDefaultOptionsInOptionsFile()) || (!isDefaultOptions && possibleArg
          .isAllowedForAnArtifactInOptionsFile(tool))))
      {
        PureQueryOptionImpl property = new PureQueryOptionImpl(possibleArg, tool);
        // keyed by option name, so the resulting array is sorted by name
        dataStudioUIOptionsMap.put(possibleArg.externalOptionName(), property);
      }
    }
    int size = dataStudioUIOptionsMap.size();
    Collection<PureQueryOptionImpl> collection = dataStudioUIOptionsMap.values();
    // The array is sized from the map, so toArray fills it exactly; an empty map gives an empty
    // array.
    return collection.toArray(new PureQueryOptionImpl[size]);
  }

  public boolean isDeprecated()
  {
    // an arg is deprecated if it maps to a different replacement arg
    return getPossibleArgCheckForDeprecated(this) != this;
  }

  /**
   * Maps each of the three deprecated constants to its replacement and returns any other constant
   * unchanged; isDeprecated depends on this mapping.
   */
  public static PossibleArgs getPossibleArgCheckForDeprecated(PossibleArgs possibleArg)
  {
    switch (possibleArg)
    {
      case DEPRECATED_INTERFACE_IMPL:
        return PossibleArgs.INTERFACE_IMPL;
      case DEPRECATED_USERNAME_BINDER:
        return PossibleArgs.USERNAME;
      case DEPRECATED_PASSWORD_GENERATOR:
        return PossibleArgs.PASSWORD;
      default:
        return possibleArg;
    }
  }

  public boolean acceptsMultipleValues(Tool tool)
  {
    return this.acceptsMultipleValues_.get(tool);
  }

}
