package com.ibm.pdq.tools.internal.optionsProcessing;

import com.ibm.pdq.runtime.exception.DataRuntimeException;
import com.ibm.pdq.runtime.exception.ExceptionFactory;
import com.ibm.pdq.runtime.internal.DataProperties;
import com.ibm.pdq.runtime.internal.FileLoader;
import com.ibm.pdq.runtime.internal.parser.EscapeLexer;
import com.ibm.pdq.runtime.internal.resources.Messages;
import com.ibm.pdq.runtime.internal.trace.Log;
import com.ibm.pdq.tools.Tool;
import com.ibm.pdq.tools.internal.ToolsLogger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
* This class reads, parses, and validates input to tools.
* 
*/
public class OptionsProcessor {

    public static final char optionsFileCommentIndicator_    = '#';                                                                                                              //$NON-NLS-1$
    //What delimits the artifact names from the options
    public static final String optionsFileNameOptionsDelimiter_ = "="; //$NON-NLS-1$
    //What should be appended to the interface name to get the implementation class. 
    public static final String implSuffix_                      = "Impl";               //$NON-NLS-1$

    //the names of the suffixes for pure query xml files.
    protected static final String[] pureQueryXmlSuffixes        = {".pdqxml", ".xml"};  //$NON-NLS-1$ //$NON-NLS-2$
    //-if a pureQueryXml file name includes a package, it should be separated from the file name with this.  Also used when an artifact file 
    //includes a package.
    private static final Pattern pdqxmlPackagePat               = Pattern.compile("(\\.pdqxml|\\.xml)\\s*(:)", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$
    /**
     * Index of the "(:)" group in pdqxmlPackagePat; group 1 is the suffix. If the pattern's groups
     * change, this must change with it, or the split position will be wrong.
     */
    private static final int pdqXmlPackagePat_colonGroup        = 2;
    //What is displayed in error messages to explain how an artifact type is determined.
    public static final String descriptionOfHowArtifactTypesAreDetermined = Messages.getText("MSG_OPTIONS_FILE_HOW_ARTIFACT_TYPE_DETERMINED", //$NON-NLS-1$ 
                                                                                             pureQueryXmlSuffixes[0], pureQueryXmlSuffixes[1], "defaultOptions"); //$NON-NLS-1$
    /**
     * max(".pdqxml".length(), ".xml".length()) = max(7, 4) = 7, the longest tail
     * isPureQueryXmlFileExtensionValid has to look at.
     */
    private static final int maximumSuffixLength                = Math.max(pureQueryXmlSuffixes[0].length(), pureQueryXmlSuffixes[1].length());

    /**
     * The type decides which group of checks findErrorsInArtifactOptionsSets runs on a set.
     */
    public enum TypeOfOptions {
        COMMAND_LINE,                   //options specified on the command line
        OPTIONS_FILE_DEFAULT_OPTIONS,   //options specified on the options file in the defaultOptions line
        OPTIONS_FILE_ARTIFACT_OPTIONS,  //options specified on the options file in an artifact options line
        MERGED_OPTIONS                  //A set of options used to process a particular artifact.  The set will include options from the command line, defaultOptions line and the artifact line.
    }

    /**
    * This method parses the contents of an artifact options file.  It divides it into an array of artifacts names, one per line, and 
    * the options to be applied to that artifact.
    * 
    */
    public static List<String[]> parseOptionsFile(Tool tool, String optionsFileName) {
        List<String[]> optionsFileList = new ArrayList<String[]>();
        Set<String> optionsFileKeys = null;
        // Only the binder allows several lines for the same artifact. For the binder,
        // optionsFileKeys stays null, and the "!allowDuplicateKeys &&" test below keeps it from
        // being used.
        boolean allowDuplicateKeys = Tool.BINDER == tool;
        StringBuilder errorBuffer = new StringBuilder();

        if (!allowDuplicateKeys) {
            //since we do not allow duplicate keys, we will keep track of keys that we find.  bind is the exception, it allows multiple lines for the same key.
            optionsFileKeys = new HashSet<String>();
        }

        try {
            // InputStreamReader is built without a charset, so the file is decoded with the
            // platform default charset.
            BufferedReader fileReader = new BufferedReader(new InputStreamReader(getResourceOrFileAsBufferedInputStream(optionsFileName)));
            String line;
            boolean foundDefaultOptions = false;

            while (null != (line = fileReader.readLine())) {
                boolean foundErrorForThisLine = false;

                // The line is trimmed before the first character is tested, so an indented "#"
                // line is still a comment.
                line = line.trim();
                //skip over comments and blank lines
                if (0 == line.length() || optionsFileCommentIndicator_ == line.charAt(0)) {
                    continue;
                }

                String lineWithoutComment;
                EscapeLexer tokenizedLine = new EscapeLexer(line, true);
                if (tokenizedLine.hasMoreTokensRecognizeDoubleQuotedStrings(String.valueOf(optionsFileCommentIndicator_))) {
                    //there's a comment character in the line...lets remove it unless it is in a double quoted string. 
                    lineWithoutComment = tokenizedLine.getUpToNextNotInQuotedStringOrRemainder(optionsFileCommentIndicator_, optionsFileCommentIndicator_,
                                                                                               false, false);
                } else {
                    lineWithoutComment = line;
                }

                String trimmedLineWithoutComment = lineWithoutComment.trim();
                //If the line is blank, there is nothing to do with it, we can skip it.
                //We've already skipped the skiplines, no need to worry about them again.
                if (0 < trimmedLineWithoutComment.length()) {
                    //find the equal sign that divides the artifact from the options.  This integer will indicate the position of the equal sign.
                    int indexOfDelimiter = trimmedLineWithoutComment.indexOf(optionsFileNameOptionsDelimiter_);
                    //The delimiter cannot be first, we must have an artifact name
                    if (0 == indexOfDelimiter) {
                        // The error is recorded and parsing goes on, so every badly formed line is
                        // reported in one message.
                        errorBuffer.append("\n" + Messages.getText("ERR_ARTIFACT_OPTIONS_FILE_LINE_STARTS_WITH_DELIMITER", optionsFileNameOptionsDelimiter_)); //$NON-NLS-1$ //$NON-NLS-2$
                    }

                    String notTrimmedArtifactName;
                    if (0 < indexOfDelimiter) {
                        //we have an correctly formated line, the artifact name is everything up to the delimiter.
                        notTrimmedArtifactName = trimmedLineWithoutComment.substring(0, indexOfDelimiter);
                    } else {
                        // With no delimiter the whole line is the artifact name and the options
                        // stay "", so "Foo" gives {"Foo", ""}.
                        notTrimmedArtifactName = trimmedLineWithoutComment;
                    }
                    String artifactName = notTrimmedArtifactName.trim();

                    String notTrimmedArtifactOptions = ""; //$NON-NLS-1$
                    boolean isDefaultOptions = "defaultOptions".equalsIgnoreCase(artifactName); //$NON-NLS-1$
                    //If there are multiple default lines or duplicate lines are not allowed and we have a case of duplicates, then print an error
                    if ((foundDefaultOptions && isDefaultOptions) || (!allowDuplicateKeys && !optionsFileKeys.add(artifactName))) {
                        errorBuffer.append("\n" //$NON-NLS-1$
                                           + Messages.getText("ERR_DUPLICATE_KEYS_IN_ARTIFACT_OPTIONS_FILE", artifactName,                      //$NON-NLS-1$
                                                              optionsFileCommentIndicator_));
                    }

                    //If we have an error, no need to do the largest remaining chunk of work for this line, we are done.
                    if (!foundErrorForThisLine) {
                        foundDefaultOptions |= isDefaultOptions;
                        // The delimiter is one character, so indexAfterDelimiter is
                        // indexOfDelimiter + 1. The "-1 <" test is needed because a missing
                        // delimiter makes this 0. For "Foo=" (length 4, delimiter at 3), 4 > 3, so
                        // the options stay "".
                        int indexAfterDelimiter = indexOfDelimiter + optionsFileNameOptionsDelimiter_.length();
                        int length = trimmedLineWithoutComment.length();
                        if (-1 < indexOfDelimiter && indexAfterDelimiter <= length - 1) {
                            //the artifact options are everything after the delimiter.
                            notTrimmedArtifactOptions = trimmedLineWithoutComment.substring(indexAfterDelimiter);
                        }
                        String artifactOptions = notTrimmedArtifactOptions.trim();
                        // Each entry is {artifactName, options}. Neither is null, and the name may
                        // still carry a ":package" suffix.
                        optionsFileList.add(new String[] {artifactName, artifactOptions});
                    }
                }
            }
            //Some exception occurred.  Our messages are good.  rethrow it.
        } catch (DataRuntimeException e) {
            // The DataRuntimeException clause comes first so messages already built are not
            // wrapped again by the generic Exception clause. FileNotFoundException must also stay
            // before IOException, since a subclass caught after its superclass does not compile.
            throw e;
            //File not found, we have a known message.
        } catch (FileNotFoundException e) {
            throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_FAIL_TO_PROCESS_ARTIFACT_OPTIONS_FILE", optionsFileName), e, 10347); //$NON-NLS-1$
            //Some other I/O error.  Print the name of the file and the error message which should show the problem.
        } catch (IOException e) {
            throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_FAIL_TO_PROCESS_ARTIFACT_OPTIONS_FILE", optionsFileName), e, 10348); //$NON-NLS-1$
            //Something went wrong!  Print the name of the file to begin to try to determine why, but genericize it a bit so we do 
            //not print exception names in the message
        } catch (Exception e) {
            throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_FAIL_TO_PROCESS_ARTIFACT_OPTIONS_FILE", optionsFileName), e, 10481); //$NON-NLS-1$
        }

        //At this point we can use the size of the error buffer to tell if there were errors with the file.  If there are errors, the error messages will be in the
        //error buffer, we will put a format message on the front and throw them.
        if (0 != errorBuffer.length()) {
            errorBuffer.insert(0, "The options file is not in the correct format:"); //$NON-NLS-1$
            throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(errorBuffer.toString(), null, 10793);
        }
        //finally, here we have a set of artifacts from the artifact options file, and the options that should be applied to those artifacts.
        return optionsFileList;
    }

    /**
    * This method determines the number of artifact options sets that will be created.  There 
    * will be an artifact options set for every artifact and every combination of artifact and
    * package if a package was specified.  If an options file was specified and no artifacts
    * were found on the command line, the artifact options sets from the options file are used.
    * 
    */
    public static ArtifactOptionsSet[] getAllArtifactOptionsSetsAndConfigureLogger(final ArtifactOptionsSet commandLineArtifactOptionsSet,
                                                                                   boolean attachDriverManagerLog,
                                                                                   List<String[]> optionsFileAsListOfArrays) {
        Tool tool = commandLineArtifactOptionsSet.getTool();
        List<PossibleArgs> allArtifacts = PossibleArgs.getAllArtifacts(tool);
        List<ArtifactOptionsSet> artifactOptionsSetsToProcessList = new ArrayList<ArtifactOptionsSet>();

        //This gets the options file as a list of artifact options sets.  This method will also update the command line options
        //set with the default options from the options file.
        List<ArtifactOptionsSet> optionsFileAsListOfArtifactOptionsSets = getOptionsFileAsListOfArtifactOptionsSetsAndUpdateCommandLine(commandLineArtifactOptionsSet,
                                                                                                                                          optionsFileAsListOfArrays,
                                                                                                                                          attachDriverManagerLog);

        //if the command line had deprecated options, replace them with the new ones.
        commandLineArtifactOptionsSet.replaceDeprecatedOptions();

        // Null means no options file. Each artifact value on the command line then becomes its own
        // set, so "-interface A B" gives two sets with the same options.
        if (null == optionsFileAsListOfArtifactOptionsSets) {
            for (PossibleArgs possibleArg : allArtifacts) {
                List<String> allArtifactNames = commandLineArtifactOptionsSet.getOptionOrArtifactMultipleValues(possibleArg);
                if (null != allArtifactNames) {
                    //we create one artifact options set per artifact.  Each artifact options set has the same properties, but
                    //A different artifact to process.
                    for (String artifactName : allArtifactNames) {
                        ArtifactOptionsSet artifactOptionsSet = new ArtifactOptionsSet(commandLineArtifactOptionsSet, artifactName, possibleArg);
                        artifactOptionsSetsToProcessList.add(artifactOptionsSet);
                    }
                }
            }
        } else {
            //When an options file has been provided, the options specified on the command line have already been merged into the options file
            //artifact options sets.  For each artifact on the command line, find the matching lines in the options file.
            for (PossibleArgs possibleArg : allArtifacts) {
                List<String> allArtifactsOnCommandLine = commandLineArtifactOptionsSet.getOptionOrArtifactMultipleValues(possibleArg);
                if (null != allArtifactsOnCommandLine) {
                    for (String artifactNameAndPackageOnCommandLine : allArtifactsOnCommandLine) {
                        List<ArtifactOptionsSet> artifactOptionsSetsForThisArtifact = new ArrayList<ArtifactOptionsSet>();
                        String[] artifactNameAndPackageOnCommandLineArray = getArtifactNameAndPackageName(artifactNameAndPackageOnCommandLine);
                        String artifactNameOnCommandLine = artifactNameAndPackageOnCommandLineArray[0];
                        String packageNameOnCommandLine = artifactNameAndPackageOnCommandLineArray[1];

                        boolean optionsFileContainsAnEntryForArtifact = false;

                        for (ArtifactOptionsSet artifactOptionsSetForLineInOptionsFile : optionsFileAsListOfArtifactOptionsSets) {
                            String artifactNameInOptionsFile = artifactOptionsSetForLineInOptionsFile.getArtifactName();
                            String packageNameInOptionsFile = artifactOptionsSetForLineInOptionsFile.getArtifactPackage();

                            // Names are compared with their exact case. The package was already
                            // split from the command-line value.
                            if (artifactNameInOptionsFile.equals(artifactNameOnCommandLine)) {
                                if (null == packageNameOnCommandLine) {
                                    //we have no package specified on the command line, so every options file line for this artifact is used.
                                    artifactOptionsSetsForThisArtifact.add(artifactOptionsSetForLineInOptionsFile);
                                    //only a line without a package counts as an entry for the artifact itself.
                                    optionsFileContainsAnEntryForArtifact |= null == packageNameInOptionsFile;
                                } else if (packageNameOnCommandLine.equals(packageNameInOptionsFile)) {
                                    //The package on the command line matches the package of the options file line, so use that line as it is.
                                    artifactOptionsSetsForThisArtifact.add(artifactOptionsSetForLineInOptionsFile);
                                    optionsFileContainsAnEntryForArtifact = true;
                                } else if (null == packageNameInOptionsFile) {
                                    //The options file line has no package, but the command line does.  Reuse the options of the line, but with
                                    //the package from the command line.  The other lines with a DIFFERENT package will be ignored and not included.
                                    artifactOptionsSetsForThisArtifact.add(new ArtifactOptionsSet(artifactOptionsSetForLineInOptionsFile,
                                                                                                  artifactNameAndPackageOnCommandLine, possibleArg));
                                    optionsFileContainsAnEntryForArtifact = true;
                                }

                            }
                        }

                        // True only if a line without a package matched, or a line whose package
                        // equals the command-line package matched. Otherwise the command-line
                        // options set is used as well, placed first so it is processed before any
                        // matched options-file lines. For example, with only "a.pdqxml:P1" in the
                        // file and "a.pdqxml" on the command line, the result is the command-line
                        // set for a.pdqxml followed by the P1 line.
                        if (!optionsFileContainsAnEntryForArtifact) {
                            //The options file does not include an entry for the particular artifact and package found on the command line.
                            //Therefore, we need to pass in the command line options, including the package.
                            ArtifactOptionsSet artifactOptionsSet = new ArtifactOptionsSet(commandLineArtifactOptionsSet, artifactNameAndPackageOnCommandLine,
                                                                                           possibleArg);
                            //always insert it into the first element, set to the front of list
                            artifactOptionsSetsForThisArtifact.add(0, artifactOptionsSet);
                        }
                        //copy into the correct order.
                        artifactOptionsSetsToProcessList.addAll(artifactOptionsSetsForThisArtifact);
                    }
                }
            }
            // Each command-line artifact adds at least one set, either matched lines or the
            // command-line fallback. So the list is empty only when the command line named no
            // artifacts. The whole options file list is then used in file order, without the
            // defaultOptions line.
            if (artifactOptionsSetsToProcessList.isEmpty()) {
                //no artifacts on the command line, so process everything in the options file
                artifactOptionsSetsToProcessList = optionsFileAsListOfArtifactOptionsSets;
            }
        }

        //convert the list into an array
        ArtifactOptionsSet[] artifactOptionsSetsToProcessArray = artifactOptionsSetsToProcessList.toArray(new ArtifactOptionsSet[artifactOptionsSetsToProcessList.size()]);

        //every artifact options set needs an artifact name and type
        for (ArtifactOptionsSet artifactOptionsSet : artifactOptionsSetsToProcessArray) {
            // Every set returned must have both a name and a type; otherwise an exception is
            // thrown, not an options error.
            if ((null == artifactOptionsSet.getArtifactName()) || (null == artifactOptionsSet.getArtifactType())) {
                throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_ARTIFACTNAME_AND_TYPE_NOT_SPECIFIED",  //$NON-NLS-1$
                                                                                               artifactOptionsSet.getArtifactName(),
                                                                                               artifactOptionsSet.getArtifactType()),
                                                                              null, 10794);
            }
        }

        //if we get here, everything was fine.  Return results.
        return artifactOptionsSetsToProcessArray;
    }

    /**
    * This method returns ArtifactOptionsSet and configures the logging.  It is static and public so it can be used by other parts of our tools code.  
    * String artifactNameFromOptionsFile is null for command line (or options file without an artifactOptionsLine)
    * 
    */
    public static ArtifactOptionsSet getArtifactOptionsSetAndConfigureLogger(Tool tool, String[] args, TypeOfOptions typeOfOptions, String artifactNameFromOptionsFile,
                                                                             boolean attachDriverManagerLog) {
        //initialize ArtifactOptionsSet add command line options, but don't process artifact options yet, that happens later.
        ArtifactOptionsSet artifactOptionsSet = new ArtifactOptionsSet(tool, typeOfOptions);

        if (null != artifactNameFromOptionsFile) {
            //if an artifact was passed in, it was because it came from an options file, so the package name will have already been separated out.
            artifactOptionsSet.setArtifactToProcess(artifactNameFromOptionsFile, (PossibleArgs)null);
        }

        // An empty or null args array counts as a help request, but unlike a help option it still
        // goes through the checks and logger setup below.
        if ((null != args) && (0 != args.length)) {
            //build an Enum Set to determine if an option is a duplicate.
            EnumSet<PossibleArgs> foundToolsOptions = EnumSet.noneOf(PossibleArgs.class);

            // The index is moved on only at the end of the loop body: one for the option plus the
            // number of values it took.
            for (int argIndex = 0; argIndex < args.length;) /*no argIndex++ here*/{
                int additionalAmountToBeAddedToLocationInArgs;

                //check for help
                if (Help.ARGS.isHelpRequest(args[argIndex])) {
                    // A help request on the command line returns at once. It skips
                    // findErrorsInArtifactOptionsSets and the logger setup below, so nothing else
                    // on the line is checked. Inside an options file it is recorded as an error
                    // and parsing continues.
                    if (TypeOfOptions.COMMAND_LINE == typeOfOptions) {
                        //update ArtifactOptionsSet
                        artifactOptionsSet.setHelpRequested(true);
                        //we're done, we can quit parsing the other args
                        return artifactOptionsSet;
                    } else {
                        artifactOptionsSet.addToolsOptionsError(Messages.getText("ERR_OPTION_NOT_RECOGNIZED", args[argIndex]), true); //$NON-NLS-1$
                    }
                }

                boolean argumentFound = false;
                String nextArg;
                additionalAmountToBeAddedToLocationInArgs = 0;
                if ((argIndex + 1) < args.length) {
                    nextArg = args[argIndex + 1];
                } else {
                    nextArg = null;
                }

                // Any string that does not start with '-' is a value, the empty string included. A
                // value that begins with '-', such as "-1", is always read as an option name. A
                // null nextArg, past the end of args, is never a value.
                boolean thisArgIsAValue = isArgAValue(args[argIndex]);
                boolean nextArgIsAValue = isArgAValue(nextArg);

                //Check if the next parameter is an option
                for (PossibleArgs possibleArg : PossibleArgs.values()) {
                    //the deprecated interface impl option is never matched by its name.
                    boolean isDeprecatedInterfaceImpl = PossibleArgs.DEPRECATED_INTERFACE_IMPL == possibleArg;
                    // Option names match ignoring case. DEPRECATED_INTERFACE_IMPL is never matched
                    // by name; it is only filled from bare values for the binder further down.
                    if (!isDeprecatedInterfaceImpl && possibleArg.externalOptionName().equalsIgnoreCase(args[argIndex])) {
                        argumentFound = true;

                        //if it was previously in the enum set, it is a duplicate option.  Interfaces and interface impls may
                        //be given more than once, so no error is added for them.
                        boolean firstInstanceOfArgument = foundToolsOptions.add(possibleArg);
                        if (!firstInstanceOfArgument) {
                            switch (possibleArg) {
                                case INTERFACE:
                                case INTERFACE_IMPL:
                                case DEPRECATED_INTERFACE_IMPL:
                                    break;
                                default:
                                    artifactOptionsSet.addToolsOptionsError(Messages.getText("ERR_ARG_ONCE", possibleArg.externalOptionName()), //$NON-NLS-1$                                                  
                                                                            false);
                            }
                        }

                        //Check if the next parameter is a value
                        if (PossibleArgs.NO_CLEANUP == possibleArg && !nextArgIsAValue) {
                            //we have the special case of noCleanup without a boolean, set noCleanup to true.
                            artifactOptionsSet.addOptionOrArtifact(possibleArg, PossibleArgs.PredefinedOptionValues.TRUE);
                        } else if (!nextArgIsAValue) {
                            // An option without a value takes nothing extra, so the next option is
                            // parsed normally.
                            artifactOptionsSet.addToolsOptionsError(possibleArg.errorMessage(tool), false);
                        } else {
                            // The not-allowed error is added once, before the loop. The values are
                            // still taken even when they are not stored, so they are not misread
                            // as artifacts or unknown options.
                            boolean isOptionAllowedToBeAddedForThisTool = isOptionAllowedToBeAdded(artifactOptionsSet, possibleArg);
                            //there is a value for the next argument.
                            int i = 0;
                            // The index is pre-incremented, so the first value read is
                            // args[argIndex + 1]. For a single-valued option the test "1 >= i"
                            // stops at the second value. For "-url a b", "a" is taken and "b" is
                            // parsed on its own in the next pass. For a multi-valued option,
                            // "-interface A B -url x" takes A and B, stops at "-url" and moves
                            // argIndex on by 3.
                            while (((argIndex + ++i) < args.length)
                                   && isArgAValue(args[argIndex + i])
                                   //if we have multiple values, but do not allow multiple, stop on the second value case, it will be an error, but read it in so we can 
                                   //give the error about command only supporting one value
                                   && (1 >= i || possibleArg.acceptsMultipleValues(tool))) {
                                if (isOptionAllowedToBeAddedForThisTool) {
                                    artifactOptionsSet.addOptionOrArtifact(possibleArg, args[argIndex + i]);
                                }
                                additionalAmountToBeAddedToLocationInArgs++;
                            }
                        }
                        // Stop at the first match, so one argument is never matched to two
                        // options.
                        break;
                    }
                }
                if (!argumentFound) {
                    // Only on the binder's command line is a bare value outside any option taken
                    // as a deprecated interface impl name. Everywhere else it is an
                    // unrecognized-option error.
                    if (thisArgIsAValue && Tool.BINDER == tool && TypeOfOptions.COMMAND_LINE == typeOfOptions) {
                        artifactOptionsSet.addOptionOrArtifact(PossibleArgs.DEPRECATED_INTERFACE_IMPL, args[argIndex]);
                    } else {
                        artifactOptionsSet.addToolsOptionsError(Messages.getText("ERR_OPTION_NOT_RECOGNIZED", args[argIndex]), true); //$NON-NLS-1$
                        //If this arg is an option and the next one is a value, skip the value too so we stay in sync
                        //walking the array.  It is already an error if we're here, so this is just for locating the next bad arg.
                        if (!thisArgIsAValue && nextArgIsAValue) {
                            additionalAmountToBeAddedToLocationInArgs = 1;
                        }
                    }
                }
                argIndex += (1 + additionalAmountToBeAddedToLocationInArgs); //1 for the option and the rest for the values that were consumed
            }
        } else {
            //if no arguments specified, print help.
            artifactOptionsSet.setHelpRequested(true);
        }

        findErrorsInArtifactOptionsSets(artifactOptionsSet);

        //We configure the logger based on the options specified on the commandline or in the options file
        ToolsLogger.configureLogger(artifactOptionsSet.getOptionOrArtifactSingleValue(PossibleArgs.TRACE_FILE),
                                    artifactOptionsSet.getOptionOrArtifactSingleValue(PossibleArgs.TRACE_LEVEL),
                                    attachDriverManagerLog);

        return artifactOptionsSet;

    }

    /**
    * Creates an ArtifactOptionsSet and logging for the artifact in the given line.  
    * 
    */
    private static ArtifactOptionsSet getOptionsFileLineAsArtifactOptionsSetAndConfigureLogger(Tool tool, String artifactName, String artifactOptions,
                                                                                               TypeOfOptions typeOfOptions, boolean attachDriverManagerLog) {
        //initialize ArtifactOptionsSet
        ArrayList<String> argsList = new ArrayList<String>();

        // The options are split on spaces and tabs outside double-quoted strings. An empty options
        // string gives an empty args array, which getArtifactOptionsSetAndConfigureLogger treats
        // as a help request.
        if (null != artifactOptions) {
            //tokenize artifactOptions.  Should not escape spaces or tabs, that's how they delimit things 
            EscapeLexer tokenizedLine = new EscapeLexer(artifactOptions, false);

            while (tokenizedLine.hasMoreTokensRecognizeDoubleQuotedStrings(" \t")) { //$NON-NLS-1$
                argsList.add(tokenizedLine.getUpToNextNotInQuotedStringOrRemainder(' ', '\t', true, false));
            }
        }

        ArtifactOptionsSet artifactOptionsSet = getArtifactOptionsSetAndConfigureLogger(tool, argsList.toArray(new String[argsList.size()]),
                                                                                        typeOfOptions, artifactName, attachDriverManagerLog);
        return artifactOptionsSet;
    }

    /**
    * This method reads in the options file and makes a list of ArtifactOptionsSets.
    * The list may still contain duplicates.  The command line options set is updated
    * with the default options from the options file.
    * 
    */
    private static List<ArtifactOptionsSet> getOptionsFileAsListOfArtifactOptionsSetsAndUpdateCommandLine(ArtifactOptionsSet commandLineArtifactOptionsSet,
                                                                                                          List<String[]> optionsFileAsListOfArrays,
                                                                                                          boolean attachDriverManagerLog) {
        Tool tool = commandLineArtifactOptionsSet.getTool();

        //if the options file lines were passed in, we already have a list of strings containing the options file lines
        if (null == optionsFileAsListOfArrays) {
            //otherwise, pull the options files lines from the options file
            String optionsFileName = commandLineArtifactOptionsSet.getOptionOrArtifactSingleValue(PossibleArgs.OPTIONS_FILE);
            if (null != optionsFileName) {
                optionsFileAsListOfArrays = OptionsProcessor.parseOptionsFile(tool, optionsFileName);
            }
            //If there is not optionsFile, we do not need to do anything.
        }

        //If there was an options file, we continue processing it, otherwise we do not need to do anything else here.
        List<ArtifactOptionsSet> optionsFileAsListOfArtifactOptionsSets = null;
        // Null means no options file was given. An options file with no usable lines gives an
        // empty list, not null.
        if (null != optionsFileAsListOfArrays) {
            optionsFileAsListOfArtifactOptionsSets = new ArrayList<ArtifactOptionsSet>(); // it starts with an array of artifact options file names and options

            final int lineKeyIndex = 0;
            final int lineValueIndex = 1;
            ArtifactOptionsSet defaultArtifactOptionsSetFromOptionsFile = null; //this is set if a defaultOptions line was found in the options file

            for (int ii = 0; ii < optionsFileAsListOfArrays.size(); ii++) {
                //for each line in the options file create a new entry in the ArrayList
                String[] line = optionsFileAsListOfArrays.get(ii);

                //treat defaultOptions line differently
                if ("defaultOptions".equalsIgnoreCase(line[lineKeyIndex])) { //$NON-NLS-1$
                    //process default options
                    defaultArtifactOptionsSetFromOptionsFile = getOptionsFileLineAsArtifactOptionsSetAndConfigureLogger(tool, "defaultOptions", //$NON-NLS-1$
                                                                                                                        line[lineValueIndex],
                                                                                                                        TypeOfOptions.OPTIONS_FILE_DEFAULT_OPTIONS,
                                                                                                                        attachDriverManagerLog);
                } else {
                    //process artifact options
                    optionsFileAsListOfArtifactOptionsSets.add(getOptionsFileLineAsArtifactOptionsSetAndConfigureLogger(tool, line[lineKeyIndex],
                                                                                                                        line[lineValueIndex],
                                                                                                                        TypeOfOptions.OPTIONS_FILE_ARTIFACT_OPTIONS,
                                                                                                                        attachDriverManagerLog));
                }
            }

            //Go ahead and do the merge now that we have all of the options and errors.
            mergeArtifactOptionSets(commandLineArtifactOptionsSet, defaultArtifactOptionsSetFromOptionsFile, optionsFileAsListOfArtifactOptionsSets);

            //find errors for each of the artifact options sets.
            for (ArtifactOptionsSet artifactOptionsSet : optionsFileAsListOfArtifactOptionsSets) {
                //Now, we've merged the options together.  Look for additional errors that can only be found after the options have been merged
                findErrorsInArtifactOptionsSets(artifactOptionsSet);

                //if an artifact options set has deprecated options, replace them with the new names.
                artifactOptionsSet.replaceDeprecatedOptions();
            }
        }
        return optionsFileAsListOfArtifactOptionsSets;
    }

    /**
    * This method merges the options for command line, default options line and 
    * artifact lines.
    * 
    */
    private static void mergeArtifactOptionSets(ArtifactOptionsSet commandLineArtifactOptionsSet, ArtifactOptionsSet defaultArtifactOptionsSet,
                                                List<ArtifactOptionsSet> artifactOptionsSetsToProcess) {

        //For each artifact, add the command line options and the default options to the options from the artifact options file line
        if (null != artifactOptionsSetsToProcess) {
            for (ArtifactOptionsSet artifactOptionsSet : artifactOptionsSetsToProcess) {
                //we always want the command line options.
                artifactOptionsSet.copyOptionsAndErrorsFromOtherArtifactOptionsSet(commandLineArtifactOptionsSet, true);
                artifactOptionsSet.changeTypeOfOptionsToMerged();

                if (null != defaultArtifactOptionsSet) {
                    //we always want the options from the default options from the options file.  we do not need to duplicate errors in the default options.
                    artifactOptionsSet.copyOptionsAndErrorsFromOtherArtifactOptionsSet(defaultArtifactOptionsSet, false);
                    artifactOptionsSet.changeTypeOfOptionsToMerged();
                }
            }
        }

        //put defaultOptions line into command line options if there was one.
        //we want the options file options in the command line options since we may use the command line options for some artifact/package combinations 
        //that do not have lines in the options file.
        commandLineArtifactOptionsSet.copyOptionsAndErrorsFromOtherArtifactOptionsSet(defaultArtifactOptionsSet, false);
    }

    /**
    * Check the options in an artifact options set for errors.
    * 
    */
    private static void findErrorsInArtifactOptionsSets(ArtifactOptionsSet artifactOptionsSet) {
        // A null set is ignored. The common checks always run first, then the checks for the set's
        // type.
        if (null != artifactOptionsSet) {
            Tool tool = artifactOptionsSet.getTool();
            TypeOfOptions typeOfOptions = artifactOptionsSet.getTypeOfOptions();
            //determine if an options file was specified
            boolean isOptionsFileSpecified = null != artifactOptionsSet.getOptionOrArtifactSingleValueForErrorChecking(PossibleArgs.OPTIONS_FILE);

            int numberOfArtifactNames = 0;

            //we see if any artifacts were passed in as command line options, this can occur even if an options file was specified
            for (PossibleArgs possibleArg : PossibleArgs.values()) {
                if (possibleArg.isArtifact(tool)) {
                    List<String> values = artifactOptionsSet.getOptionOrArtifactMultipleValuesForErrorChecking(possibleArg);
                    if (null != values) {
                        numberOfArtifactNames += values.size();
                    }
                }
            }

            runChecksRequiredForAllTypesOfOptions(artifactOptionsSet, tool, isOptionsFileSpecified);

            switch (typeOfOptions) {
                case COMMAND_LINE:
                    runChecksRequiredForCommandLineOptions(artifactOptionsSet, tool, typeOfOptions, numberOfArtifactNames, isOptionsFileSpecified);
                    break;
                case OPTIONS_FILE_DEFAULT_OPTIONS:
                    runChecksRequiredForOptionsFileDefaultOptions(artifactOptionsSet, tool, typeOfOptions);
                    break;
                case OPTIONS_FILE_ARTIFACT_OPTIONS:
                    runChecksRequiredForOptionsFileArtifactOptions(artifactOptionsSet, tool, typeOfOptions);
                    break;
                case MERGED_OPTIONS:
                    runChecksRequiredForMergedOptions(artifactOptionsSet, tool, typeOfOptions);
                    break;
            }
        }
    }

    /**
    * Checks that should be done for all types of options (command line, default options, and artifact options).
    * 
    */
    private static void runChecksRequiredForAllTypesOfOptions(ArtifactOptionsSet artifactOptionsSet, Tool tool, boolean isOptionsFileSpecified) {
        String url = artifactOptionsSet.getOptionOrArtifactSingleValueForErrorChecking(PossibleArgs.URL);
        if (null != url) {
            if ((1 > url.length()) || url.startsWith("-") || ((Tool.BINDER == tool) && !url.startsWith("jdbc:db2://"))) { //$NON-NLS-1$ //$NON-NLS-2$
                artifactOptionsSet.addToolsOptionsError(Messages.getText("ERR_BIND_URL", url, PossibleArgs.URL.externalOptionName(), //$NON-NLS-1$
                                                                         PossibleArgs.URL.errorMessage(tool)),
                                                        false /*show help after message*/);
            }
        }

        PossibleArgs[] argsThatRequireAFileToExist = {PossibleArgs.XML_FILE_GENERATOR, PossibleArgs.PUREQUERY_XML_FILE};
        for (PossibleArgs arg : argsThatRequireAFileToExist) {
            //the pureQueryXml file is only checked for the configure tool.
            if ((PossibleArgs.PUREQUERY_XML_FILE != arg) || (Tool.CONFIGURE == tool)) {
                List<String> files = artifactOptionsSet.getOptionOrArtifactMultipleValuesForErrorChecking(arg);
                //The path name must point to a real, existing file.
                if (null != files) {
                    for (String file : files) {
                        // A trailing package is removed first, so "a.pdqxml:P" is checked as the
                        // file "a.pdqxml".
                        file = getArtifactNameAndPackageName(file)[0]; //if there is a pdqxml file name with a package name on the command line, we want just the file name here.
                        if ((null == file) || !new File(file).exists()) {
                            artifactOptionsSet.addToolsOptionsError(Messages.getText("ERR_FILE_NOTFND", file, arg.externalOptionName()), //$NON-NLS-1$
                                                                    false /*show help after message*/);
                        }
                    }
                }
            }
        }

        List<String> inputPureQueryXmlFiles = artifactOptionsSet.getOptionOrArtifactMultipleValuesForErrorChecking(PossibleArgs.INPUT_PUREQUERY_XML);
        List<String> groupFile = artifactOptionsSet.getOptionOrArtifactMultipleValuesForErrorChecking(PossibleArgs.INPUT_PUREQUERY_XML_GROUP);

        //the two input file options cannot both be given, and merge needs one of them.
        if ((null != inputPureQueryXmlFiles) && (null != groupFile)) {
            artifactOptionsSet.addToolsOptionsError(Messages.getText("ERR_BOTH_INPUT_FILE_OPTIONS_GIVEN", //$NON-NLS-1$
                                                                     PossibleArgs.INPUT_PUREQUERY_XML.externalOptionName(),
                                                                     PossibleArgs.INPUT_PUREQUERY_XML_GROUP.externalOptionName()),
                                                    false /*show help after message*/);
        } else if ((Tool.MERGE == tool) && (null == inputPureQueryXmlFiles) && (null == groupFile)) {
            artifactOptionsSet.addToolsOptionsError(Messages.getText("ERR_INPUT_FILES_MISSING", //$NON-NLS-1$
                                                                     PossibleArgs.INPUT_PUREQUERY_XML.externalOptionName(),
                                                                     PossibleArgs.INPUT_PUREQUERY_XML_GROUP.externalOptionName()),
                                                    false /*show help after message*/);

        }

        String rootPath = artifactOptionsSet.getOptionOrArtifactSingleValueForErrorChecking(PossibleArgs.ROOT_PATH);
        if (null != rootPath) {
            // A relative root path is checked against the working directory. It is then stored as
            // an absolute path, so later uses and the second check after merging do not depend on
            // the working directory.
            if (!new File(rootPath).exists()) {
                artifactOptionsSet.addToolsOptionsError(Messages.getText("ERR_ROOTPATH", //$NON-NLS-1$
                                                                         rootPath, PossibleArgs.ROOT_PATH.externalOptionName()),
                                                        false /*show help after message*/);
            } else {
                File rootPathDir = new File(rootPath);
                if (!rootPathDir.isAbsolute()) {
                    // if the rootPath is relative to the current directory, convert it to absolute
                    rootPath = rootPathDir.getAbsolutePath();
                    artifactOptionsSet.replaceOptionOrArtifact(PossibleArgs.ROOT_PATH, rootPath);
                }
            }
        }

        String archiveName = artifactOptionsSet.getOptionOrArtifactSingleValueForErrorChecking(PossibleArgs.BIND_FROM_ARCHIVE);
        if (null != archiveName) {
            //The archive name must end with jar, zip, war or ear.
            if (!(archiveName.endsWith(".jar") || archiveName.endsWith(".zip") || archiveName.endsWith(".war") || archiveName.endsWith(".ear"))) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                artifactOptionsSet.addToolsOptionsError(Messages.getText("ERR_ARCHIVE_UNKNOWN_EXTENSION", //$NON-NLS-1$
                                                                                          PossibleArgs.BIND_FROM_ARCHIVE, archiveName),
                                                        false /*show help after message*/);
            }
        }

        // bindOptions cannot be combined with generateDBRM set to "true", compared ignoring case.
        if (null != artifactOptionsSet.getOptionOrArtifactMultipleValuesForErrorChecking(PossibleArgs.BIND_OPTIONS)
            && "true".equalsIgnoreCase(artifactOptionsSet.getOptionOrArtifactSingleValueForErrorChecking(PossibleArgs.GENERATE_DBRM))) { //$NON-NLS-1$
            artifactOptionsSet.addToolsOptionsError(Messages.getText("ERR_VERIFY_INVALID_COMBINATION", //$NON-NLS-1$
                                                                     PossibleArgs.GENERATE_DBRM.externalOptionName(), PossibleArgs.BIND_OPTIONS.externalOptionName()),
                                                    false /*show help after message*/);

        }

        //Some checks that can be done generically
        for (PossibleArgs possibleArg : PossibleArgs.values()) {
            List<String> thisOptionValues = artifactOptionsSet.getOptionOrArtifactMultipleValuesForErrorChecking(possibleArg);
            //if it was specified
            if (null != thisOptionValues) {
                //single valued properties should only have one value.
                int numberOfValuesProvided = thisOptionValues.size();
                // A single-valued option must have exactly one value. Two values, for example one
                // from the command line and one from the options file, raise this error.
                if (!possibleArg.acceptsMultipleValues(tool) && (1 != numberOfValuesProvided)) {
                    String valuesSupplied;
                    //The values of the password and username are not listed when reporting the error.
                    if ((PossibleArgs.PASSWORD != possibleArg) && (PossibleArgs.USERNAME != possibleArg)) {
                        //list the values that were supplied
                        StringBuilder valuesSuppliedStringBuilder = new StringBuilder();
                        boolean firstValue = true;
                        for (String value : thisOptionValues) {
                            if (!firstValue) {
                                valuesSuppliedStringBuilder.append(", "); //$NON-NLS-1$
                            }
                            valuesSuppliedStringBuilder.append("\""); //$NON-NLS-1$
                            valuesSuppliedStringBuilder.append(value);
                            valuesSuppliedStringBuilder.append("\""); //$NON-NLS-1$
                            firstValue = false;
                        }
                        if (0 < valuesSuppliedStringBuilder.length()) {
                            valuesSupplied = Messages.getText("ERR_ARG_VALUES", valuesSuppliedStringBuilder.toString()); //$NON-NLS-1$
                        } else {
                            valuesSupplied = ""; //$NON-NLS-1$
                        }
                    } else {
                        valuesSupplied = ""; //$NON-NLS-1$
                    }
                    artifactOptionsSet.addToolsOptionsError(Messages.getText("ERR_ARGS_MULTIVALUES_FOR_SINGLEVALUE", //$NON-NLS-1$
                                                                             possibleArg.errorMessage(tool),
                                                                             numberOfValuesProvided, valuesSupplied),
                                                            false /*show help after message*/);
                }
                //for all predefined option values, it must match one of the enums.
                EnumSet<PossibleArgs.PredefinedOptionValues> predefinedOptionValuesForThisArg = possibleArg.predefinedOptionValues();
                if (null != predefinedOptionValuesForThisArg) {
                    for (String thisOptionValue : thisOptionValues) {
                        PossibleArgs.PredefinedOptionValues optionValue = possibleArg.getOptionValueFromString(thisOptionValue);
                        if (null == optionValue) {
                            artifactOptionsSet.addToolsOptionsError(possibleArg.errorMessage(tool) + Messages.getText("ERR_OPTIONVALUE_NOT_IN_PREDEFINED_VALUES2", thisOptionValue), //$NON-NLS-1$    
                                                                    false /*show help after message*/);
                        }
                    }
                }

                //the traceLevel must be a value that the log helper recognizes.
                if (PossibleArgs.TRACE_LEVEL == possibleArg) {
                    for (String thisOptionValue : thisOptionValues) {
                        Level level = Log.getLevelFromPropertyValueNullIfNotFound(thisOptionValue);
                        if (null == level) {
                            artifactOptionsSet.addToolsOptionsError(possibleArg.errorMessage(tool) + Messages.getText("ERR_OPTIONVALUE_NOT_IN_PREDEFINED_VALUES2", thisOptionValue), //$NON-NLS-1$    
                                                                    false /*show help after message*/);
                        }
                    }
                }

                //the options whose values are pureQueryXml file names.
                EnumSet<PossibleArgs> xmlFilePossibleArgs = EnumSet.of(
                                                                       PossibleArgs.PUREQUERY_XML_FILE,
                                                                       PossibleArgs.INPUT_PUREQUERY_XML,
                                                                       PossibleArgs.OUTPUT_PUREQUERY_XML,
                                                                       PossibleArgs.XML_FILE_GENERATOR);
                // Only the binder's pureQueryXml option may carry ":package". Names and packages
                // are checked on the value with the package removed.
                if (possibleArg.isArtifact(tool) || xmlFilePossibleArgs.contains(possibleArg)) {
                    for (String optionValue : thisOptionValues) {
                        //only bind allows a package name with a pureQueryXml file.
                        String[] fileNameAndPackage = getArtifactNameAndPackageName(optionValue);
                        String fileName = fileNameAndPackage[0];
                        String packageName = fileNameAndPackage[1];

                        if ((null != packageName) && (Tool.BINDER != tool || PossibleArgs.PUREQUERY_XML_FILE != possibleArg)) {
                            artifactOptionsSet.addToolsOptionsError(Messages.getText("ERR_PACKAGE_NAME_NOT_ALLOWED_IN_VALUE_OF_COMMAND_LINE_OPTION", //$NON-NLS-1$   
                                                                                     possibleArg.externalOptionName(), optionValue, packageName, fileName),
                                                                    false /*show help after message*/);
                        }

                        //Validate everything else based on its use 
                        if (PossibleArgs.INPUT_PUREQUERY_XML == possibleArg) {
                            //valid names are *.pdqxml, *.xml etc
                            if (!isPureQueryXmlFileExtensionValid(fileName)) {
                                //invalid file name
                                artifactOptionsSet.addToolsOptionsError(Messages.getText("ERR_ILLEGAL_FILE_EXTENSION", fileName), //$NON-NLS-1$    
                                                                        false /*show help after message*/);
                            }
                        } else if (possibleArg.isArtifact(tool)) {
                            //only check the option type if an options file was supplied  
                            if (isOptionsFileSpecified) {
                                // The type comes from the name's suffix alone. For example
                                // "Foo.pdqxml" given with -interface is reported as the wrong
                                // type.
                                PossibleArgs artifactTypeForOptionsFileLine = getArtifactTypeForOptionsFileLine(fileName);
                                if (artifactTypeForOptionsFileLine != possibleArg) {
                                    String errorMessage;
                                    switch (possibleArg) {
                                        case INTERFACE:
                                            errorMessage = Messages.getText("ERR_OPTION_IS_INTERFACE_BUT_NAME_IS_PDQXML", //$NON-NLS-1$    
                                                                            possibleArg, fileName, descriptionOfHowArtifactTypesAreDetermined);
                                            break;
                                        case PUREQUERY_XML_FILE:
                                            errorMessage = Messages.getText("ERR_OPTION_IS_PDQXML_BUT_NAME_IS_INTERFACE", //$NON-NLS-1$    
                                                                            possibleArg, fileName, descriptionOfHowArtifactTypesAreDetermined);
                                            break;
                                        default:
                                            errorMessage = Messages.getText("ERR_OPTION_IS_WRONG_TYPE_GENERIC", //$NON-NLS-1$    
                                                                            possibleArg, fileName, descriptionOfHowArtifactTypesAreDetermined);
                                            break;
                                    }
                                    artifactOptionsSet.addToolsOptionsError(errorMessage, false /*show help after message*/);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
    * Checks that should be done for command line options.
    * 
    */
    private static void runChecksRequiredForCommandLineOptions(ArtifactOptionsSet artifactOptionsSet, Tool tool, TypeOfOptions typeOfOptions, int numberOfArtifactNames,                                                          boolean isOptionsFileSpecified) {


        if (TypeOfOptions.COMMAND_LINE != typeOfOptions) {
            throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText( //$NON-NLS-1$
                                                                           "ERR_INVALID_SWITCH_CASE", typeOfOptions), null, 10795); //$NON-NLS-1$
        }

        //if an options file was specified on the command line, check that options that are only legal on the command line without an options file
        //are not specified with an options file.
        if (isOptionsFileSpecified) {
            for (PossibleArgs possibleArg : PossibleArgs.values()) {
                List<String> thisOptionValue = artifactOptionsSet.getOptionOrArtifactMultipleValuesForErrorChecking(possibleArg);
                //if the test value is passed back, we found a command line argument that should only be specified in an options file.
                if (null != thisOptionValue) {
                    if (!possibleArg.isAllowedOnCommandLineWhenOptionsFileIsSpecified(tool)) {
                        boolean addedError = false;
                        switch (tool) {
                            case GENERATOR:
                                if (PossibleArgs.INTERFACE == possibleArg) {
                                    addedError = true;
                                    artifactOptionsSet.addToolsOptionsError(Messages.getText("ERR_INTERFACES_WITH_ARTIFACT_OPTIONS_FILE", PossibleArgs.INTERFACE.externalOptionName(), //$NON-NLS-1$    
                                                                                             PossibleArgs.OPTIONS_FILE.externalOptionName()),
                                                                            false /*show help after message*/);
                                }
                                break;
                            case CONFIGURE:
                                if (PossibleArgs.PUREQUERY_XML_FILE == possibleArg) {
                                    addedError = true;
                                    artifactOptionsSet.addToolsOptionsError(Messages.getText("ERR_PUREQUERYXML_WITH_ARTIFACT_OPTIONS_FILE", PossibleArgs.PUREQUERY_XML_FILE.externalOptionName(), //$NON-NLS-1$    
                                                                                             PossibleArgs.OPTIONS_FILE.externalOptionName()),
                                                                            false /*show help after message*/);
                                }
                                break;
                            case BINDER:
                                if (PossibleArgs.INTERFACE_IMPL == possibleArg) {
                                    addedError = true;
                                    artifactOptionsSet.addToolsOptionsError(Messages.getText("ERR_IMPLS_WITH_OPTIONS_FILE", //$NON-NLS-1$
                                                                                             PossibleArgs.INTERFACE_IMPL.externalOptionName(), PossibleArgs.OPTIONS_FILE.externalOptionName(),
                                                                                             PossibleArgs.INTERFACE.externalOptionName()),
                                                                            false /*show help after message*/);
                                }
                                break;
                            // Any tool other than these three that reaches here ends in an
                            // exception rather than an options error.
                            default:
                                throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText( //$NON-NLS-1$
                                                                                               "ERR_INVALID_SWITCH_CASE", tool), null, 10431); //$NON-NLS-1$
                        }
                        if (!addedError) {
                            //Options that are allowed somewhere in the options file get a different message than options that are not allowed there at all.
                            if (possibleArg.isAllowedForAnArtifactInOptionsFile(tool) || possibleArg.isAllowedInDefaultOptionsInOptionsFile()) {
                                artifactOptionsSet.addToolsOptionsError(Messages.getText("ERR_OPTION_NOT_ALLOWED_ON_CMDLINE_WITH_ARTIFACT_OPTIONS_FILE", //$NON-NLS-1$    
                                                                                         possibleArg.externalOptionName(), PossibleArgs.OPTIONS_FILE.externalOptionName()),
                                                                        false /*show help after message*/);
                            } else {
                                artifactOptionsSet.addToolsOptionsError(Messages.getText("ERR_OPTION_NOT_ALLOWED_ON_CMDLINE_WITH_ARTIFACT_OPTIONS_FILE_2", //$NON-NLS-1$    
                                                                                         possibleArg.externalOptionName(), PossibleArgs.OPTIONS_FILE.externalOptionName()),
                                                                        false /*show help after message*/);
                            }

                        }
                    }
                }
            }
        } else {
            //we have the important case where an options file has NOT been specified
            if (1 < numberOfArtifactNames) {
                List<String> arg = artifactOptionsSet.getOptionOrArtifactMultipleValuesForErrorChecking(PossibleArgs.ROOT_PKG_NAME);
                if (null != arg) {
                    if (Tool.GENERATOR == tool) {
                        artifactOptionsSet.addToolsOptionsError(Messages.getText("ERR_MULT_INTERFACES_WITH_ROOTPKG_NEW", PossibleArgs.ROOT_PKG_NAME.externalOptionName(), //$NON-NLS-1$    
                                                                                 "defaultOptions"), //$NON-NLS-1$
                                                                false /*show help after message*/);
                    } else if (Tool.CONFIGURE == tool) {
                        artifactOptionsSet.addToolsOptionsError(Messages.getText("ERR_MULT_PUREQUERYXML_WITH_ROOTPKG_NEW", PossibleArgs.ROOT_PKG_NAME.externalOptionName(), //$NON-NLS-1$  
                                                                                 "defaultOptions"), //$NON-NLS-1$
                                                                false /*show help after message*/);
                    }
                }
            }

            if ((tool == Tool.CONFIGURE) && (null == artifactOptionsSet.getOptionOrArtifactSingleValue(PossibleArgs.ROOT_PKG_NAME))) {
                //configure requires a rootPkgName
                artifactOptionsSet.addToolsOptionsError(Messages.getText("ERR_ROOTPKGNAME_REQUIRED", PossibleArgs.ROOT_PKG_NAME.externalOptionName()), //$NON-NLS-1$    
                                                        false /*show help after message*/);
            }

            //For generate, if no options file is specified, only one pureQueryXml on the command line
            if (Tool.GENERATOR == tool) {
                if (1 < numberOfArtifactNames) {
                    List<String> arg = artifactOptionsSet.getOptionOrArtifactMultipleValuesForErrorChecking(PossibleArgs.PUREQUERY_XML_FILE);
                    if (null != arg) {
                        artifactOptionsSet.addToolsOptionsError(Messages.getText("ERR_MULT_INTERFACES_WITH_PUREQUERYXML", PossibleArgs.PUREQUERY_XML_FILE.externalOptionName(), //$NON-NLS-1$    
                                                                                 "defaultOptions"), //$NON-NLS-1$
                                                                false /*show help after message*/);
                    }
                }
            }

            //check for the number of artifacts we found on the command line.  This check only applies when no options file is specified.
            if (1 > numberOfArtifactNames) {
                //error if we don't have any artifact on the command line
                switch (tool) {
                    case GENERATOR:
                        artifactOptionsSet.addToolsOptionsError(Messages.getText("ERR_GEN_INTERFACE_REQ", PossibleArgs.INTERFACE.externalOptionName()), //$NON-NLS-1$   
                                                                false /*show help after message*/);
                        break;
                    case CONFIGURE:
                        artifactOptionsSet.addToolsOptionsError(Messages.getText("ERR_CONFIGURE_XMLFILE_REQ", PossibleArgs.PUREQUERY_XML_FILE.externalOptionName()), //$NON-NLS-1$    
                                                                false /*show help after message*/);
                        break;
                    case MERGE:
                        artifactOptionsSet.addToolsOptionsError(Messages.getText("ERR_OUTPUT_PUREQUERY_XML_FILE_NAME_REQUIRED", PossibleArgs.OUTPUT_PUREQUERY_XML.externalOptionName()), //$NON-NLS-1$    
                                                                false /*show help after message*/);
                        break;
                    case BINDER:
                        //either pureQueryXml or an interface is required, unless binding from an archive
                        if (null == artifactOptionsSet.getOptionOrArtifactSingleValueForErrorChecking(PossibleArgs.BIND_FROM_ARCHIVE)) {
                            artifactOptionsSet.addToolsOptionsError(Messages.getText("ERR_BINDER_INTERFACE_XMLFILE_REQ", PossibleArgs.INTERFACE.externalOptionName(), //$NON-NLS-1$    
                                                                                     PossibleArgs.PUREQUERY_XML_FILE.externalOptionName()),
                                                                    false /*show help after message*/);
                        }
                        break;
                    default:
                        throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText( //$NON-NLS-1$
                                                                                       "ERR_INVALID_SWITCH_CASE", tool), null, 10374); //$NON-NLS-1$                
                }
            }
        }

        //If verify packages is given then verify packages should only be checked with some other properties
        if (null != artifactOptionsSet.getOptionOrArtifactMultipleValuesForErrorChecking(PossibleArgs.VERIFY_PACKAGES)) {
            //The only other options that can be passed when verify packages is specified are shown below.
            EnumSet<PossibleArgs> optionsValidWithVerify = EnumSet.of(PossibleArgs.URL, PossibleArgs.PASSWORD, PossibleArgs.USERNAME,
                                                                      PossibleArgs.OPTIONS_FILE, PossibleArgs.INTERFACE,
                                                                      PossibleArgs.PUREQUERY_XML_FILE, PossibleArgs.INTERFACE_IMPL, PossibleArgs.ISOLATION_LEVEL,
                                                                      PossibleArgs.BIND_OPTIONS, PossibleArgs.TRACE_FILE, PossibleArgs.TRACE_LEVEL,
                                                                      PossibleArgs.BIND_FROM_ARCHIVE, PossibleArgs.VERIFY_PACKAGES);
            //get all of the options for this tool and if has been specified, but not in the valid list, give an error
            for (PossibleArgs possibleArg : PossibleArgs.getValues(tool)) {
                if (!optionsValidWithVerify.contains(possibleArg)) {
                    if (null != artifactOptionsSet.getOptionOrArtifactMultipleValuesForErrorChecking(possibleArg)) {
                        artifactOptionsSet.addToolsOptionsError(Messages.getText("ERR_VERIFY_INVALID_COMBINATION", possibleArg.externalOptionName(), //$NON-NLS-1$ 
                                                                                 PossibleArgs.VERIFY_PACKAGES.externalOptionName()),
                                                                false /*show help after message*/);
                    }
                }
            }
        }
    }

    /**
    * Checks that should be done for default options in an options file.
    * 
    */
    private static void runChecksRequiredForOptionsFileDefaultOptions(ArtifactOptionsSet artifactOptionsSet, Tool tool, TypeOfOptions typeOfOptions) {
        if (TypeOfOptions.OPTIONS_FILE_DEFAULT_OPTIONS != typeOfOptions) {
            throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText("ERR_INVALID_SWITCH_CASE", typeOfOptions), null, 10799); //$NON-NLS-1$
        }

        for (PossibleArgs possibleArg : PossibleArgs.values()) {
            // Artifacts and the options file are rejected on the defaultOptions line even if the
            // option is otherwise allowed there.
            if (!possibleArg.isAllowedInDefaultOptionsInOptionsFile()
                //artifacts and the options file are never allowed as default options
                || possibleArg.isArtifact(tool) || (PossibleArgs.OPTIONS_FILE == possibleArg)) {
                List<String> thisOptionValue = artifactOptionsSet.getOptionOrArtifactMultipleValuesForErrorChecking(possibleArg);
                if (null != thisOptionValue) {
                    String messageDefaultOptions = null;
                    if (possibleArg.isArtifact(tool)) {
                        switch (possibleArg) {
                            case INTERFACE:
                                messageDefaultOptions = Messages.getText("ERR_ARTIFACTS_AS_OPTIONS_IN_ARTIFACT_OPTIONS_FILE_INTERFACE", PossibleArgs.INTERFACE.externalOptionName()); //$NON-NLS-1$ 
                                break;
                            case DEPRECATED_INTERFACE_IMPL:
                            case INTERFACE_IMPL:
                                messageDefaultOptions = Messages.getText("ERR_ARTIFACTS_AS_OPTIONS_IN_ARTIFACT_OPTIONS_FILE_IMPL", PossibleArgs.INTERFACE_IMPL.externalOptionName()); //$NON-NLS-1$
                                break;
                            case PUREQUERY_XML_FILE:
                                messageDefaultOptions = Messages.getText("ERR_ARTIFACTS_AS_OPTIONS_IN_ARTIFACT_OPTIONS_FILE_PDQXML", PossibleArgs.PUREQUERY_XML_FILE.externalOptionName()); //$NON-NLS-1$
                                break;
                            case OUTPUT_PUREQUERY_XML:
                                messageDefaultOptions = Messages.getText("ERR_OUTPUTPUREQUERYXML_AS_OPTIONS_IN_ARTIFACT_OPTIONS_FILE", PossibleArgs.OUTPUT_PUREQUERY_XML.externalOptionName()); //$NON-NLS-1$ 
                                break;
                            default:
                                break;//ok
                        }
                    }
                    if (null == messageDefaultOptions) {
                        messageDefaultOptions = Messages.getText("ERR_OPTION_NOT_ALLOWED_AS_DEFAULT", possibleArg.externalOptionName(), "defaultOptions"); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    artifactOptionsSet.addToolsOptionsError(messageDefaultOptions, false /*show help after message*/);
                }
            }
        }
    }

    /**
    * Checks that should be done for artifact options in an options file.
    * 
    */
    private static void runChecksRequiredForOptionsFileArtifactOptions(ArtifactOptionsSet artifactOptionsSet, Tool tool, TypeOfOptions typeOfOptions) {
        if (TypeOfOptions.OPTIONS_FILE_ARTIFACT_OPTIONS != typeOfOptions) {
            throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(Messages.getText( //$NON-NLS-1$
                                                                           "ERR_INVALID_SWITCH_CASE", typeOfOptions), null, 10796); //$NON-NLS-1$
        }

        //verify that configure has a rootPkgName, either from the command line or from the artifact options file line.
        if ((tool == Tool.CONFIGURE) && (null == artifactOptionsSet.getOptionOrArtifactSingleValue(PossibleArgs.ROOT_PKG_NAME))) {
            artifactOptionsSet.addToolsOptionsError(Messages.getText("ERR_ROOTPKGNAME_REQUIRED", PossibleArgs.ROOT_PKG_NAME.externalOptionName()), //$NON-NLS-1$    
                                                    false /*show help after message*/);
        }

        // A package on an options file line is allowed only for the binder's pureQueryXml lines.
        if ((null != artifactOptionsSet.getArtifactPackage()) && ((Tool.BINDER != tool) || (PossibleArgs.PUREQUERY_XML_FILE != artifactOptionsSet.getArtifactType()))) {
            artifactOptionsSet.addToolsOptionsError(Messages.getText("ERR_PACKAGE_NAME_NOT_ALLOWED_IN_OPTIONS_FILE_LINE", //$NON-NLS-1$
                                                                     artifactOptionsSet.getArtifactNameAndPackageNameAsProvidedByUser(),
                                                                     artifactOptionsSet.getArtifactPackage(),
                                                                     artifactOptionsSet.getArtifactName()),
                                                    false /*show help after message*/);
        }

        for (PossibleArgs possibleArg : PossibleArgs.values()) {
            // Artifacts and the options file are rejected on an artifact line even if the option
            // is otherwise allowed for artifacts.
            if (!possibleArg.isAllowedForAnArtifactInOptionsFile(tool) || possibleArg.isArtifact(tool) || (possibleArg == PossibleArgs.OPTIONS_FILE)) {
                List<String> thisOptionValue = artifactOptionsSet.getOptionOrArtifactMultipleValuesForErrorChecking(possibleArg);
                if (null != thisOptionValue) {
                    String messageArtifactOptions = null;
                    if (possibleArg.isArtifact(tool)) {
                        switch (possibleArg) {
                            case INTERFACE:
                                messageArtifactOptions = Messages.getText("ERR_ARTIFACTS_AS_OPTIONS_IN_ARTIFACT_OPTIONS_FILE_INTERFACE", PossibleArgs.INTERFACE.externalOptionName()); //$NON-NLS-1$ 
                                break;
                            case DEPRECATED_INTERFACE_IMPL:
                            case INTERFACE_IMPL:
                                messageArtifactOptions = Messages.getText("ERR_ARTIFACTS_AS_OPTIONS_IN_ARTIFACT_OPTIONS_FILE_IMPL", PossibleArgs.INTERFACE_IMPL.externalOptionName()); //$NON-NLS-1$
                                break;
                            case PUREQUERY_XML_FILE:
                                messageArtifactOptions = Messages.getText("ERR_ARTIFACTS_AS_OPTIONS_IN_ARTIFACT_OPTIONS_FILE_PDQXML", PossibleArgs.PUREQUERY_XML_FILE.externalOptionName()); //$NON-NLS-1$
                                break;
                            case OUTPUT_PUREQUERY_XML:
                                messageArtifactOptions = Messages.getText("ERR_OUTPUTPUREQUERYXML_AS_OPTIONS_IN_ARTIFACT_OPTIONS_FILE", PossibleArgs.OUTPUT_PUREQUERY_XML.externalOptionName()); //$NON-NLS-1$  
                                break;
                            default:
                                break;//ok
                        }
                    }
                    if (null == messageArtifactOptions) {
                        messageArtifactOptions = Messages.getText("ERR_OPTION_NOT_ALLOWED_FOR_ARTIFACT", possibleArg.externalOptionName(), false); //$NON-NLS-1$
                    }
                    artifactOptionsSet.addToolsOptionsError(messageArtifactOptions, false /*show help after message*/);
                }
            }
        }
    }

    /**
    * Checks that should be done for merged options (command line, default options from the options file and options from the artifact line in the options file).
    * 
    */
    private static void runChecksRequiredForMergedOptions(ArtifactOptionsSet artifactOptionsSet, Tool tool, TypeOfOptions typeOfOptions) {
        if (TypeOfOptions.MERGED_OPTIONS != typeOfOptions) {
            throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(
                                                                          Messages.getText("ERR_INVALID_SWITCH_CASE", typeOfOptions), //$NON-NLS-1$
                                                                          null,
                                                                          10797);
        }
        //there are currently no checks done only for merged options. 
    }

    /**
     * True for any non-null string not starting with '-', the empty string included.
     */
    private static boolean isArgAValue(String arg) {
        return (null != arg) && ((0 == arg.length()) || ('-' != arg.charAt(0)));
    }

    /**
    * if the option is invalid for the command line tool, add an error and return false.
    * 
    */
    private static boolean isOptionAllowedToBeAdded(ArtifactOptionsSet artifactOptionsSet, PossibleArgs possibleArg) {
        // The tool check runs only for command-line sets; options file sets always return true
        // here.
        if (TypeOfOptions.COMMAND_LINE == artifactOptionsSet.getTypeOfOptions()) {
            if (!possibleArg.isAllowedForTool(artifactOptionsSet.getTool())) {
                artifactOptionsSet.addToolsOptionsError(Messages.getText("ERR_OPTION_NOT_RECOGNIZED", possibleArg.externalOptionName()), //$NON-NLS-1$ 
                                                        true /*show help before message*/);
                return false;
            }
        }
        return true;
    }

    /**
    * Return true if pureQueryXmlFileName ends with one of the known pureQueryXml file name extensions, false otherwise.
    * 
    */
    public static boolean isPureQueryXmlFileExtensionValid(String pureQueryXmlFileName) {
        // Only the last maximumSuffixLength characters are lowercased and compared, so the check
        // ignores case. For example "a.PDQXML" (length 8) starts at 1 and gives ".pdqxml", which
        // matches. For "x.xml" (length 5) the start is negative and clamped to 0.
        int startOfSuffix = pureQueryXmlFileName.length() - maximumSuffixLength;
        if (0 > startOfSuffix) {
            startOfSuffix = 0;
        }
        String fileSuffix = pureQueryXmlFileName.substring(startOfSuffix).toLowerCase();
        for (String suffix : pureQueryXmlSuffixes) {
            if (fileSuffix.endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }

    /**
    * If a configure pureQueryXml file name has a known extension, set it as a pureQueryXml, else set it to an interface.
    * 
    */
    public static PossibleArgs getArtifactTypeForOptionsFileLine(String artifactName) {
        // Any name without a .pdqxml or .xml suffix, whatever its extension, is treated as an
        // interface.
        if (isPureQueryXmlFileExtensionValid(artifactName)) {
            return PossibleArgs.PUREQUERY_XML_FILE;
        } else {
            //the only other option is for it to be an interface.
            return PossibleArgs.INTERFACE;
        }
    }

    /**
    * Return an array with the name of the interface, plus, if a package was provided within the name, the package.
    * If no package name is specified, only the interface name will be non-null and only it will be specified in the 
    * array.
    * 
    */
    public static String[] getArtifactNameAndPackageName(String artifactNameIncludingPackageName) {
        // The result always has exactly two elements. [0] is the name and [1] is the package or
        // null, both trimmed. A null input leaves both elements null. For example "dir/a.xml :
        // PKG" gives {"dir/a.xml", "PKG"}, because the pattern allows spaces before the colon and
        // trimming removes the ones around the parts.
        String[] artifactNameAndPackageName = new String[2];

        if (null != artifactNameIncludingPackageName) {
            //a package name is separated by a colon that follows a pureQueryXml file suffix.
            Matcher m = pdqxmlPackagePat.matcher(artifactNameIncludingPackageName);
            //we're looking for the last such colon in the string.
            int colonIndex = -1;
            // Every match is visited and only the last colon position is kept, so the package is
            // whatever follows the final suffix-and-colon. For example "a.pdqxml:b.xml:P" gives
            // name "a.pdqxml:b.xml" and package "P". A colon that does not follow ".pdqxml" or
            // ".xml" never splits the name, so "C:/dir/a.xml" is returned whole with a null
            // package.
            while (m.find()) {
                colonIndex = m.start(pdqXmlPackagePat_colonGroup);
            }
            //When we split based on the colon, we skip the colon character so it is not included in either string.
            if (0 <= colonIndex) {
                //everything before the colon is the artifact name.
                artifactNameAndPackageName[0] = artifactNameIncludingPackageName.substring(0, colonIndex);
                //everything after the colon is the package name.
                artifactNameAndPackageName[1] = artifactNameIncludingPackageName.substring(colonIndex + 1);
            } else {
                //If a package was not provided, we are done.
                artifactNameAndPackageName[0] = artifactNameIncludingPackageName;
                artifactNameAndPackageName[1] = null;
            }

            if (null != artifactNameAndPackageName[0]) {
                artifactNameAndPackageName[0] = artifactNameAndPackageName[0].trim();
            }

            if (null != artifactNameAndPackageName[1]) {
                artifactNameAndPackageName[1] = artifactNameAndPackageName[1].trim();
            }
        }

        return artifactNameAndPackageName;
    }

    /**
     * Under a security manager the read runs in doPrivileged with a PrivilegedExceptionAction. A
     * FileNotFoundException then reaches parseOptionsFile wrapped in PrivilegedActionException, so
     * it is handled by the generic Exception branch there rather than the FileNotFoundException
     * branch.
     */
    private static BufferedInputStream getResourceOrFileAsBufferedInputStream(final String name) throws Exception {
        if (DataProperties.runningUnderSecurityManager_) {
            return AccessController.doPrivileged(getResourceOrFileAsBufferedInputStreamPriv(name));
        } else {
            return (getResourceOrFileAsBufferedInputStreamNonPriv(name));
        }
    }

    // Non-privileged version of getResourceOrFileAsBufferedInputStream
    private static BufferedInputStream getResourceOrFileAsBufferedInputStreamNonPriv(String name) throws FileNotFoundException {
        // The binder class loader is tried first and the context class loader second. A class-path
        // resource with the given name is read in place of a file with the same name. The file
        // system is used only when no resource is found.
        @SuppressWarnings("deprecation")
        ClassLoader cl = FileLoader.binderClassLoader.get();

        if (cl == null) {
            cl = Thread.currentThread().getContextClassLoader();
        }
        InputStream stream = cl.getResourceAsStream(name);
        if (null == stream) {
            stream = new FileInputStream(name);
        }

        return new BufferedInputStream(stream);
    }

    // Private helper method for getResourceOrFileAsBufferedInputStream
    private static final PrivilegedExceptionAction<BufferedInputStream> getResourceOrFileAsBufferedInputStreamPriv(final String name) {
        try {
            return new PrivilegedExceptionAction<BufferedInputStream> () {
                public BufferedInputStream run() throws FileNotFoundException {
                    return (OptionsProcessor.getResourceOrFileAsBufferedInputStreamNonPriv(name));
                }
            };
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * The cast to T is erased, so the throwable is rethrown unchanged and unwrapped without the
     * compiler requiring it to be declared. The RuntimeException return type only lets callers
     * write "throw sneakyThrow(t)".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    public static void replaceOptionsFileValueInCommandLineArtifactOptionsSet(ArtifactOptionsSet commandLineArtifactOptionsSet, String newOptionsFile) {
        commandLineArtifactOptionsSet.replaceOptionOrArtifact(PossibleArgs.OPTIONS_FILE, newOptionsFile);
    }

    public static ArtifactOptionsSet
                   getToolingArtifactOptionsSet(Tool tool, PossibleArgs artifactType, String artifactName, String packageName, String username,
                                                String password, String url, List<String> mergeInputPureQueryXmlFiles,
                                                boolean mergeHasBaseFile) {
        // The package must come in packageName. It is joined with a colon, and
        // getArtifactNameAndPackageName splits it back only when the name ends in .pdqxml or .xml.
        // For example "a.pdqxml" and "P" give "a.pdqxml:P".
        String[] artifactNameAndPackageName = getArtifactNameAndPackageName(artifactName);
        //the package must be passed separately, not as part of the artifact name.
        if (null != artifactNameAndPackageName[1]) {
            throw ExceptionFactory.createDataRuntimeExceptionForToolsOnly(
                                                                          Messages.getText("ERR_PACKAGE_NAME_NOT_ALLOWED_IN_TOOLING_METHOD_INVOCATION", artifactName, //$NON-NLS-1$
                                                                                           artifactNameAndPackageName[1]),
                                                                          null,
                                                                          10798);
        }
        //add the package to the artifact name.
        if (null != packageName) {
            artifactName = artifactName + ":" + packageName; //$NON-NLS-1$
        }
        // No error checks run on this set and no logger is configured here.
        ArtifactOptionsSet toolingArtifactOptionsSet = new ArtifactOptionsSet(tool, TypeOfOptions.COMMAND_LINE);

        //These are shared by all of the tooling methods, so handle them here
        toolingArtifactOptionsSet.addOptionOrArtifact(PossibleArgs.USERNAME, username);
        toolingArtifactOptionsSet.addOptionOrArtifact(PossibleArgs.PASSWORD, password);
        toolingArtifactOptionsSet.addOptionOrArtifact(PossibleArgs.URL, url);

        //add the artifact
        toolingArtifactOptionsSet.addOptionOrArtifact(artifactType, artifactName);

        // For merge with a base file, element 0 of the list is the base file and the rest are
        // inputs. For example [b, i1, i2] gives base b and inputs i1 and i2. The list must then
        // hold at least one element.
        if (Tool.MERGE == tool) {
            //input files
            int startIndex = 0;
            //base files
            if (mergeHasBaseFile) {
                startIndex = 1;
                toolingArtifactOptionsSet.addOptionOrArtifact(PossibleArgs.BASE_FILE, mergeInputPureQueryXmlFiles.get(0));
            }
            for (int ii = startIndex; ii < mergeInputPureQueryXmlFiles.size(); ii++) {
                toolingArtifactOptionsSet.addOptionOrArtifact(PossibleArgs.INPUT_PUREQUERY_XML, mergeInputPureQueryXmlFiles.get(ii));
            }
        }
        return toolingArtifactOptionsSet;
    }

    /**
    * Map property names of generation.properties to their equivalent option names and build an artifact options set.
    * Ignore all properties that have no equivalent command line option.
    * 
    */
    public static ArtifactOptionsSet getMDMArtifactOptionsSetForGenerator(Properties generationProperties, String artifactName) {
        Tool tool = Tool.GENERATOR;
        HashMap<String, PossibleArgs> oldPropertyNameMap = new HashMap<String, PossibleArgs>();
        //create a HashMap that indicates which option has which old name
        for (PossibleArgs possibleArg : PossibleArgs.values()) {
            // Every option is first mapped by its name without the dash. The explicit entries
            // below are put afterwards, so they replace any entry with the same key.
            oldPropertyNameMap.put(possibleArg.externalOptionNameWithoutDash(), possibleArg);
        }
        //add all of the generation.properties settings where the name is not the same as PossibleArgs name
        oldPropertyNameMap.put("url", PossibleArgs.URL); //$NON-NLS-1$ 
        oldPropertyNameMap.put("user", PossibleArgs.USERNAME); //$NON-NLS-1$
        oldPropertyNameMap.put("password", PossibleArgs.PASSWORD); //$NON-NLS-1$
        oldPropertyNameMap.put("driverName", PossibleArgs.DRIVER_NAME); //$NON-NLS-1$
        oldPropertyNameMap.put("rootPath", PossibleArgs.ROOT_PATH); //$NON-NLS-1$
        oldPropertyNameMap.put("collection", PossibleArgs.COLLECTION); //$NON-NLS-1$
        oldPropertyNameMap.put("noCleanup", PossibleArgs.NO_CLEANUP); //$NON-NLS-1$
        oldPropertyNameMap.put("rootPkgName", PossibleArgs.ROOT_PKG_NAME); //$NON-NLS-1$
        oldPropertyNameMap.put("userClasspath", PossibleArgs.USER_CLASSPATH); //$NON-NLS-1$
        oldPropertyNameMap.put("xmlFile", PossibleArgs.XML_FILE_GENERATOR); //$NON-NLS-1$
        oldPropertyNameMap.put("allowGetterSetterMethodWithPublicField", PossibleArgs.ALLOW_GETTER_SETTER_METHOD_WITH_PUBLIC_FIELD); //$NON-NLS-1$
        oldPropertyNameMap.put("ignoreOrphanGetterSetterMethods", PossibleArgs.IGNORE_ORPHAN_GETTER_SETTER_METHODS); //$NON-NLS-1$
        oldPropertyNameMap.put("allowMDMBeanRules", PossibleArgs.ALLOW_MDM_BEAN_RULES); //$NON-NLS-1$
        oldPropertyNameMap.put("offlineGenerationMetadata", PossibleArgs.OFFLINE_GENERATION_METADATA); //$NON-NLS-1$
        
        //initialize ArtifactOptionsSet without anything from the command line, but not processing artifact options yet
        ArtifactOptionsSet mdmArtifactOptionsSet = new ArtifactOptionsSet(tool, TypeOfOptions.COMMAND_LINE);

        //add the artifact name to the ArtifactOptionsSet
        mdmArtifactOptionsSet.setArtifactToProcess(artifactName, PossibleArgs.INTERFACE);

        //see if the old name exists in the properties file
        for (Map.Entry<Object, Object> property : generationProperties.entrySet()) {
            // Properties keys and values are cast to String.
            String key = (String)property.getKey();
            String value = (String)property.getValue();
            PossibleArgs possibleArg = oldPropertyNameMap.get(key);

            //if this property maps to an option that is not an artifact, process it.  Properties without a matching option are ignored.
            if ((null != possibleArg) && !possibleArg.isArtifact(tool)) {
                switch (possibleArg) {
                    case NO_CLEANUP:
                    case ALLOW_GETTER_SETTER_METHOD_WITH_PUBLIC_FIELD:
                    case IGNORE_ORPHAN_GETTER_SETTER_METHODS:
                    case ALLOW_MDM_BEAN_RULES:
                        // Only the exact string "true" gives TRUE. Any other value, including
                        // "TRUE", gives FALSE.
                        if ("true".equals(value)) //$NON-NLS-1$
                        {
                            mdmArtifactOptionsSet.addOptionOrArtifact(possibleArg, PossibleArgs.PredefinedOptionValues.TRUE);
                        } else {
                            //if the value is not true, we just set it to false.
                            mdmArtifactOptionsSet.addOptionOrArtifact(possibleArg, PossibleArgs.PredefinedOptionValues.FALSE);
                        }
                        break;
                    default:
                        //just add the value.
                        mdmArtifactOptionsSet.addOptionOrArtifact(possibleArg, value);
                        break;
                }
            }
        }

        return mdmArtifactOptionsSet;
    }
}
