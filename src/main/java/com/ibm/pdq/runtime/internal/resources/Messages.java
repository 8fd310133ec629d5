/*
 * Turns message keys into display text and wraps long text into prefixed lines. Hundreds of public
 * String constants each hold a key whose value is identical to the constant's name. getText looks
 * a key up first in the bundle for the JVM's default locale, then in the Locale.US bundle, formats
 * it with MessageFormat, and returns the key itself if neither bundle has it. getMultiLine does
 * not use the bundles: it breaks a string after spaces and '|' characters so that lines stay
 * within a width where the break points allow, and it relies on trimLeft to drop the leading
 * spaces of each piece. Both bundles are loaded once, when the class initializes, and every lookup
 * shares them; main walks every key of the default-locale bundle and prints its text so it can be
 * checked by eye.
 */
package com.ibm.pdq.runtime.internal.resources;

import com.ibm.pdq.runtime.internal.xml.XmlTags;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * All members are static, so there is no per-instance state and nothing needs an object before
 * getText or getMultiLine can be called.
 */
public class Messages {

  /**
   * Base name passed to ResourceBundle.getBundle for both bundle fields. Changing it moves every
   * lookup to another bundle family. A name with no matching bundle makes getBundle throw
   * MissingResourceException during class initialization, which fails the first use of Messages.
   */
  private static final String BUNDLE_NAME = "com.ibm.pdq.runtime.internal.resources.messages";

  /**
   * Resolved once for whatever the default locale is when the class loads; later calls to
   * Locale.setDefault do not reload it. It is package-private, so other classes in this package
   * can read it directly. getText tries it first, and main enumerates its keys.
   */
  static final ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME);
  
  /**
   * Second-chance bundle pinned to Locale.US, consulted only after the default-locale bundle
   * throws MissingResourceException for a key. If the default locale already resolves to the US
   * bundle, both lookups search the same entries, so a key missing from the first is also missing
   * from the second.
   */
  static final ResourceBundle defaultBundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.US);


  //Framework
  public final static String ERR_METHOD_NOT_SUP = "ERR_METHOD_NOT_SUP";
  /**
   * Each value below is the literal key looked up in the bundle and equals the constant's own
   * name. The bundle must hold an entry under exactly that text. A mismatch shows up only at run
   * time, when getText returns the key instead of a message.
   */
  public final static String ERR_UNABLE_CALL_NXT = "ERR_UNABLE_CALL_NXT";
  public final static String ERR_UNABLE_FETCH = "ERR_UNABLE_FETCH";
  public final static String ERR_NO_NXT_EL = "ERR_NO_NXT_EL";
  public final static String ERR_SP_FAILED_OUTP = "ERR_SP_FAILED_OUTP";
  public final static String ERR_SP_OUTP = "ERR_SP_OUTP";
  public final static String ERR_STMT_CLOSE = "ERR_STMT_CLOSE";
  public final static String ERR_FIELD_NOT_FND = "ERR_FIELD_NOT_FND";
  public final static String ERR_SET_VAL = "ERR_SET_VAL";
  public final static String ERR_GET_VAL = "ERR_GET_VAL";
  public final static String ERR_NO_RS = "ERR_NO_RS";
  public final static String ERR_SP_CLOSED = "ERR_SP_CLOSED";
  public final static String ERR_GET_RS = "ERR_GET_RS";
  public final static String ERR_MORE_RES = "ERR_MORE_RES";
  /**
   * Keys are plain String constants rather than an enum, so any string, including one not declared
   * here, can be passed to getText. An undeclared key simply comes back as is.
   */
  public final static String ERR_BEANINFORMATION_INST = "ERR_BEANINFORMATION_INST";
  public final static String ERR_UPD_BEAN_FIELD = "ERR_UPD_BEAN_FIELD";
  public final static String ERR_ACC_DEFCONST = "ERR_ACC_DEFCONST";
  public final static String ERR_DEFCONST_MISS = "ERR_DEFCONST_MISS";
  public final static String ERR_CLASS_NOT_FOUND = "ERR_CLASS_NOT_FOUND";
  /**
   * ERR_CLASS_NOT_FOUND_NAME and ERR_CLASS_NOT_FOUND are separate keys with separate bundle
   * entries. getText matches whole keys only, so a key that begins with another key never falls
   * back to the shorter one.
   */
  public final static String ERR_CLASS_NOT_FOUND_NAME = "ERR_CLASS_NOT_FOUND_NAME";
  public final static String ERR_INSTANTIATE = "ERR_INSTANTIATE";
  public final static String ERR_UNREC_TYPE = "ERR_UNREC_TYPE";
  public final static String ERR_BEAN_INFO_NOT_FND = "ERR_BEAN_INFO_NOT_FND";
  public final static String ERR_JSON_STR = "ERR_JSON_STR";
  public final static String ERR_HAND_ROW = "ERR_HAND_ROW";
  public final static String ERR_RS_TYPE = "ERR_RS_TYPE";
  public final static String ERR_SET_ROW = "ERR_SET_ROW";
  public final static String ERR_WRONG_CALL = "ERR_WRONG_CALL";
  public final static String ERR_UPDHAND_UPSERT = "ERR_UPDHAND_UPSERT";
  public final static String ERR_UPDHAND_EXEC = "ERR_UPDHAND_EXEC";
  /**
   * A trailing digit, as in ERR_UPDHAND_EXEC2, is just more key text. getText has no numbering
   * logic, so every numbered key needs its own entry.
   */
  public final static String ERR_UPDHAND_EXEC2 = "ERR_UPDHAND_EXEC2";
  public final static String ERR_INV_OBJ_INST = "ERR_INV_OBJ_INST";
  public final static String ERR_SQL_NULL = "ERR_SQL_NULL";
  public final static String ERR_XML_RS = "ERR_XML_RS";
  public final static String ERR_INV_EXEC_MODE = "ERR_INV_EXEC_MODE";
  public final static String ERR_CONN = "ERR_CONN";
  public final static String ERR_UNABLE_GEN_VCHECK = "ERR_UNABLE_GEN_VCHECK";
  public final static String ERR_GEN_INCOMPAT_RUNTIME = "ERR_GEN_INCOMPAT_RUNTIME";
  public final static String ERR_STMT_DESC = "ERR_STMT_DESC";
  public final static String ERR_DB2_PDQ_CONN = "ERR_DB2_PDQ_CONN";
  public final static String ERR_UPD = "ERR_UPD";
  public final static String ERR_QUERY = "ERR_QUERY";
  public final static String ERR_SP_CALL = "ERR_SP_CALL";
  public final static String ERR_SQL_PARAM = "ERR_SQL_PARAM";
  public final static String ERR_DECLARED_PARAM = "ERR_DECLARED_PARAM";
  public final static String ERR_NO_SQL = "ERR_NO_SQL";
  /**
   * Keys are compared character for character, so the bundle entry must be spelled exactly as the
   * value is here, INAVALD included.
   */
  public final static String ERR_SQL_INAVALD_PARAMETER_MAP = "ERR_SQL_INAVALD_PARAMETER_MAP";
  public final static String ERR_SQL_INAVALD_PARAMETER_BEAN = "ERR_SQL_INAVALD_PARAMETER_BEAN";

  // Generators and Processors
  public final static String ERR_QOC_COLL_TYPE = "ERR_QOC_COLL_TYPE";  
  /**
   * ResourceBundle keys are case-sensitive, so these upper-case values match only upper-case
   * bundle keys. A bundle line for err_parse_sql would not be found through ERR_PARSE_SQL.
   */
  public final static String ERR_PARSE_SQL = "ERR_PARSE_SQL";
  public final static String ERR_QOC_NOT_SUP= "ERR_QOC_NOT_SUP";
  public final static String ERR_BEAN_INTRO= "ERR_BEAN_INTRO";
  public final static String ERR_BEAN_FIELD= "ERR_BEAN_FIELD";
  public final static String ERR_BEAN_ACC= "ERR_BEAN_ACC";
  public final static String ERR_PROP_CONF= "ERR_PROP_CONF";  
  public final static String ERR_BEAN_ISGET= "ERR_BEAN_ISGET";
  public final static String ERR_BEAN_MULT_ACCES= "ERR_BEAN_MULT_ACCES";
  public final static String ERR_BEAN_GETSET= "ERR_BEAN_GETSET";
  public final static String ERR_COLOVER= "ERR_COLOVER";
  public final static String ERR_COLOVER2= "ERR_COLOVER2";
  public final static String ERR_NO_NEXT_STR = "ERR_NO_NEXT_STR";
  public final static String ERR_LEX_TOKEN= "ERR_LEX_TOKEN";
  public final static String ERR_LEX_PARM_MIXED= "ERR_LEX_PARM_MIXED";
  public final static String ERR_LEX_INV_PARM= "ERR_LEX_INV_PARM";
  public final static String ERR_LEX_QMARK= "ERR_LEX_QMARK";
  public final static String ERR_UNSUP_COLL= "ERR_UNSUP_COLL";
  public final static String ERR_INIT_LOG= "ERR_INIT_LOG";
  public final static String ERR_INV_NUM= "ERR_INV_NUM";
  public final static String ERR_INV_SQL_TYPE= "ERR_INV_SQL_TYPE";
  public final static String ERR_OPT_ISO= "ERR_OPT_ISO";
  public final static String ERR_BIND_NOCONN= "ERR_BIND_NOCONN";

  /**
   * The ERR_ and MSG_ prefixes are only part of the key text. getText treats both kinds the same
   * way and adds no level, code or marker of its own, so any such wording has to be in the bundle
   * text.
   */
  public final static String MSG_DBRM_START = "MSG_DBRM_START";
  public final static String MSG_DBRM_END = "MSG_DBRM_END";
  public final static String ERR_DBRM_FAIL = "ERR_DBRM_FAIL";
  public final static String ERR_DBRM_BINDOPT = "ERR_DBRM_BINDOPT";
  public final static String ERR_DBRM_PCKNAME_LEN = "ERR_DBRM_PCKNAME_LEN";
  public final static String ERR_DBRM_PCKNAME = "ERR_DBRM_PCKNAME";
  public final static String MSG_DBRM_GEN = "MSG_DBRM_GEN";
  public final static String ERR_BIND_FAIL = "ERR_BIND_FAIL";
  public final static String ERR_BIND_FAIL2 = "ERR_BIND_FAIL2";
  public final static String MSG_BIND_COMPX = "MSG_BIND_COMPX";
  public final static String ERR_BIND_FAILX = "ERR_BIND_FAILX";
  public final static String ERR_BIND_ISO = "ERR_BIND_ISO";
  public final static String MSG_BIND_PCK = "MSG_BIND_PCK";
  public final static String ERR_UNSUP_OPT_BIND = "ERR_UNSUP_OPT_BIND";
  public final static String ERR_UNREC_OPTVAL = "ERR_UNREC_OPTVAL";
  public final static String ERR_UNREC_OPTSTR = "ERR_UNREC_OPTSTR";
  public final static String ERR_TYPE_NOTSUP = "ERR_TYPE_NOTSUP";
  public final static String ERR_PROB_BEAN_CHECK = "ERR_PROB_BEAN_CHECK";
  public final static String ERR_BATCH_UPDGEN_PARAM = "ERR_BATCH_UPDGEN_PARAM";
  public final static String ERR_INV_HOSTVAR = "ERR_INV_HOSTVAR";
  public final static String ERR_QOC_MULTBEAN = "ERR_QOC_MULTBEAN";
  public final static String ERR_RET_TYPE = "ERR_RET_TYPE";
  public final static String ERR_TABLE_MAP = "ERR_TABLE_MAP";
  public final static String ERR_METH_COLNAME = "ERR_METH_COLNAME";
  public final static String ERR_MAP_RS = "ERR_MAP_RS";
  public final static String ERR_SET_FIELD = "ERR_SET_FIELD";
  /**
   * Key length has no effect on the message. The value is used only to find the entry, so a long
   * key neither appears in the output nor changes how it is formatted.
   */
  public final static String ERR_MAP_SUBCLASS_NOT_SUPPORTED_ON_RETURN = "ERR_MAP_SUBCLASS_NOT_SUPPORTED_ON_RETURN";
  public final static String ERR_LIST_SUBCLASS_NOT_SUPPORTED_ON_RETURN = "ERR_LIST_SUBCLASS_NOT_SUPPORTED_ON_RETURN";

  public final static String ERR_LD_PRJ = "ERR_LD_PRJ";
  public final static String ERR_CRT_PRJ = "ERR_CRT_PRJ";
  public final static String ERR_PRJ_SETDESC = "ERR_PRJ_SETDESC";
  public final static String ERR_BUILDPATH = "ERR_BUILDPATH";
  public final static String ERR_PRJ_CLEANUP = "ERR_PRJ_CLEANUP";
  public final static String MSG_OPTIONS_FILE_HOW_ARTIFACT_TYPE_DETERMINED = "MSG_OPTIONS_FILE_HOW_ARTIFACT_TYPE_DETERMINED";

  //Processors
  public final static String ERR_LD_INTERFACE = "ERR_LD_INTERFACE";    
  /**
   * These are compile-time constants, so javac copies their values into any other class that
   * refers to them. A changed value here takes effect in those classes only after they are
   * recompiled as well.
   */
  public final static String ERR_LD_IMPL= "ERR_LD_IMPL";
  public final static String ERR_RESOLVE= "ERR_RESOLVE";
  public final static String ERR_PROCESS_CL= "ERR_PROCESS_CL";
  public final static String ERR_NOT_INTERFACE= "ERR_NOT_INTERFACE";
  public final static String ERR_RESOLVE_NODE= "ERR_RESOLVE_NODE";
  public final static String ERR_MIX_QOC= "ERR_MIX_QOC";
    
  public final static String ERR_ANNOT_DIFF= "ERR_ANNOT_DIFF";
  public final static String ERR_SETPTYPE= "ERR_SETPTYPE";
  public final static String ERR_GET_COLMETA= "ERR_GET_COLMETA";
  public final static String ERR_JDBC_PROP= "ERR_JDBC_PROP";
  public final static String ERR_DATABASE_CONNECTION_PROP= "ERR_DATABASE_CONNECTION_PROP";
  public final static String ERR_LD_JDBC_CL= "ERR_LD_JDBC_CL";
  public final static String ERR_INST_JDBC= "ERR_INST_JDBC";
  public final static String ERR_CONST_JDBC= "ERR_CONST_JDBC";
  public final static String ERR_JDBC_CONN= "ERR_JDBC_CONN";
  public final static String ERR_URL_FAILS_FOR_DRIVER= "ERR_URL_FAILS_FOR_DRIVER";
  public final static String ERR_PSTMT= "ERR_PSTMT";
  
  public final static String ERR_INV_CLPATH = "ERR_INV_CLPATH";
  public final static String ERR_CLASSPATH ="ERR_CLASSPATH";
  public final static String ERR_XML_FILE = "ERR_XML_FILE";
  public final static String ERR_WRITING_PUREQUERYXML_FILE = "ERR_WRITING_PUREQUERYXML_FILE";
  public final static String ERR_INVALID_ISBINDABLE = "ERR_INVALID_ISBINDABLE";

  public final static String ERR_INV_RSMD ="ERR_INV_RSMD";
  public final static String ERR_NULL_PMD ="ERR_NULL_PMD";
  public final static String ERR_INV_PMD ="ERR_INV_PMD";
  public final static String ERR_PATTERN = "ERR_PATTERN";
  public final static String ERR_RSM_PATTERN = "ERR_RSM_PATTERN";
  public final static String ERR_NOMETH = "ERR_NOMETH";
  public final static String ERR_NOANNOT = "ERR_NOANNOT";
  public final static String ERR_TKN_NXT = "ERR_TKN_NXT";
  public final static String ERR_UNSUP_QOC_TYPE = "ERR_UNSUP_QOC_TYPE";
  public final static String ERR_UNSUP_QOC_ARR_TYPE = "ERR_UNSUP_QOC_ARR_TYPE";
  public final static String ERR_NOENT = "ERR_NOENT";
  public final static String ERR_XML_METSIGN = "ERR_XML_METSIGN";
  public final static String ERR_XML_METSIGN2 = "ERR_XML_METSIGN2";
  public final static String ERR_XML_POUND = "ERR_XML_POUND";
  public final static String ERR_XML_INV_CL = "ERR_XML_INV_CL";

  public final static String ERR_OVERRIDE = "ERR_OVERRIDE";
  /**
   * getText supplies no values of its own. Any product name, version or build text in this message
   * therefore has to come from the bundle entry or from the arguments passed with the key.
   */
  public final static String MSG_PRODUCTNAME_PRODUCTVERSION_BUILD = "MSG_PRODUCTNAME_PRODUCTVERSION_BUILD";
  /**
   * The *_ERROR_MESSAGE keys here and the *_HELP keys further down match up only by name. Nothing
   * in this class ties one to the other, so each is looked up on its own.
   */
  public final static String MSG_BASEDATAOVERRIDE_ERROR_MESSAGE = "MSG_BASEDATAOVERRIDE_ERROR_MESSAGE";
  public final static String MSG_BINDOPT_ERROR_MESSAGE = "MSG_BINDOPT_ERROR_MESSAGE";
  public final static String MSG_COLLECTION_ERROR_MESSAGE = "MSG_COLLECTION_ERROR_MESSAGE";
  public final static String MSG_DATA_ERROR_MESSAGE = "MSG_DATA_ERROR_MESSAGE";
  public final static String MSG_DBRMPATH_ERROR_MESSAGE = "MSG_DBRMPATH_ERROR_MESSAGE";
  public final static String MSG_DEPRECATED_INTERFACEIMPL_ERROR_MESSAGE = "MSG_DEPRECATED_INTERFACEIMPL_ERROR_MESSAGE";
  public final static String MSG_DEPRECATED_PASSWORD_ERROR_MESSAGE = "MSG_DEPRECATED_PASSWORD_ERROR_MESSAGE";
  public final static String MSG_DEPRECATED_USERNAME_ERROR_MESSAGE = "MSG_DEPRECATED_USERNAME_ERROR_MESSAGE";
  public final static String MSG_DRIVERNAME_ERROR_MESSAGE = "MSG_DRIVERNAME_ERROR_MESSAGE";
  public final static String MSG_GENERATEDBRM_ERROR_MESSAGE = "MSG_GENERATEDBRM_ERROR_MESSAGE";
  public final static String MSG_INTERFACE_BINDER_ERROR_MESSAGE = "MSG_INTERFACE_BINDER_ERROR_MESSAGE";
  public final static String MSG_INTERFACE_GEN_ERROR_MESSAGE = "MSG_INTERFACE_GEN_ERROR_MESSAGE";
  public final static String MSG_INTERFACEIMPL_ERROR_MESSAGE = "MSG_INTERFACEIMPL_ERROR_MESSAGE";
  public final static String MSG_ISOLATIONLEVEL_ERROR_MESSAGE = "MSG_ISOLATIONLEVEL_ERROR_MESSAGE";
  public final static String MSG_NOCLEANUP_ERROR_MESSAGE = "MSG_NOCLEANUP_ERROR_MESSAGE";
  public final static String MSG_OFFLINE_ERROR_MESSAGE = "MSG_OFFLINE_ERROR_MESSAGE";
  public final static String MSG_OPTIONS_FILE_ERROR_MESSAGE = "MSG_OPTIONS_FILE_ERROR_MESSAGE";
  public final static String MSG_PACKAGEVERSION_ERROR_MESSAGE = "MSG_PACKAGEVERSION_ERROR_MESSAGE";
  public final static String MSG_PASSWORD_ERROR_MESSAGE = "MSG_PASSWORD_ERROR_MESSAGE";
  public final static String MSG_PUREQUERYXML_BINDER_ERROR_MESSAGE = "MSG_PUREQUERYXML_BINDER_ERROR_MESSAGE";
  public final static String MSG_PUREQUERYXML_GEN_ERROR_MESSAGE = "MSG_PUREQUERYXML_GEN_ERROR_MESSAGE";
  public final static String MSG_PUREQUERYXML_CONFIGURE_ERROR_MESSAGE = "MSG_PUREQUERYXML_CONFIGURE_ERROR_MESSAGE";
  public final static String MSG_ROOTPATH_ERROR_MESSAGE = "MSG_ROOTPATH_ERROR_MESSAGE";
  public final static String MSG_ROOTPKGNAME_ERROR_MESSAGE = "MSG_ROOTPKGNAME_ERROR_MESSAGE";
  public final static String MSG_SQLLIMIT_ERROR_MESSAGE = "MSG_SQLLIMIT_ERROR_MESSAGE";
  public final static String MSG_SQLLIMIT_ERROR_MESSAGE2 = "MSG_SQLLIMIT_ERROR_MESSAGE2";
  public final static String MSG_TRACEFILE_ERROR_MESSAGE = "MSG_TRACEFILE_ERROR_MESSAGE";
  public final static String MSG_TRACELEVEL_ERROR_MESSAGE = "MSG_TRACELEVEL_ERROR_MESSAGE";
  public final static String MSG_TRUEFALSE = "MSG_TRUEFALSE";
  public final static String MSG_URL_BINDER_ERROR_MESSAGE = "MSG_URL_BINDER_ERROR_MESSAGE";
  public final static String MSG_URL_GEN_ERROR_MESSAGE = "MSG_URL_GEN_ERROR_MESSAGE";
  public final static String MSG_USERNAME_ERROR_MESSAGE = "MSG_USERNAME_ERROR_MESSAGE";
  public final static String MSG_USERCP_ERROR_MESSAGE = "MSG_USERCP_ERROR_MESSAGE";
  public final static String MSG_XMLFILE_GEN_ERROR_MESSAGE = "MSG_XMLFILE_GEN_ERROR_MESSAGE";

  /**
   * getText returns help text as one string, with no wrapping or indentation. getMultiLine is the
   * method here that breaks long text into lines of a given width.
   */
  public final static String MSG_BASEDATAOVERRIDE_HELP = "MSG_BASEDATAOVERRIDE_HELP";
  public final static String MSG_BINDOPT_HELP = "MSG_BINDOPT_HELP";
  public final static String MSG_COLLECTION_HELP = "MSG_COLLECTION_HELP";
  public final static String MSG_DATA_HELP = "MSG_DATA_HELP";
  public final static String MSG_DATAVERSION_CONFIGURATION = "MSG_DATAVERSION_CONFIGURATION";  
  public final static String MSG_DATAVERSION_VERSION = "MSG_DATAVERSION_VERSION";  
  public final static String MSG_DBRMPATH_HELP = "MSG_DBRMPATH_HELP";
  public final static String MSG_DEPRECATED_PASSWORD_HELP = "MSG_DEPRECATED_PASSWORD_HELP";
  public final static String MSG_DEPRECATED_USERNAME_HELP = "MSG_DEPRECATED_USERNAME_HELP";
  public final static String MSG_DISP_USAGE = "MSG_DISP_USAGE";
  public final static String MSG_DRIVERNAME_HELP = "MSG_DRIVERNAME_HELP";
  public final static String MSG_GENERATEDBRM_HELP = "MSG_GENERATEDBRM_HELP";
  public final static String MSG_INTERFACE_BINDER_HELP = "MSG_INTERFACE_BINDER_HELP";
  public final static String MSG_INTERFACE_GEN_HELP = "MSG_INTERFACE_GEN_HELP";
  public final static String MSG_INTERFACEIMPL_HELP = "MSG_INTERFACEIMPL_HELP";
  public final static String MSG_ISOLATIONLEVEL_HELP = "MSG_ISOLATIONLEVEL_HELP";
  public final static String MSG_NOCLEANUP_HELP = "MSG_NOCLEANUP_HELP";
  public final static String MSG_OFFLINE_GEN_HELP = "MSG_OFFLINE_GEN_HELP";
  public final static String MSG_OPTIONS_FILE_BINDER_HELP = "MSG_OPTIONS_FILE_BINDER_HELP";
  public final static String MSG_OPTIONS_FILE_CONFIGURE_HELP = "MSG_OPTIONS_FILE_CONFIGURE_HELP";
  public final static String MSG_OPTIONS_FILE_GEN_HELP = "MSG_OPTIONS_FILE_GEN_HELP";
  public final static String MSG_PACKAGEVERSION_HELP = "MSG_PACKAGEVERSION_HELP";
  public final static String MSG_PASSWORD_HELP = "MSG_PASSWORD_HELP";
  public final static String MSG_PUREQUERYXML_BINDER_HELP = "MSG_PUREQUERYXML_BINDER_HELP";
  public final static String MSG_PUREQUERYXML_GEN_HELP = "MSG_PUREQUERYXML_GEN_HELP";
  public final static String MSG_PUREQUERYXML_CONFIGURE_HELP = "MSG_PUREQUERYXML_CONFIGURE_HELP";
  public final static String MSG_ROOTPATH_HELP = "MSG_ROOTPATH_HELP";
  public final static String MSG_ROOTPKGNAME_CONFIGURE_HELP = "MSG_ROOTPKGNAME_CONFIGURE_HELP";
  public final static String MSG_ROOTPKGNAME_GEN_HELP = "MSG_ROOTPKGNAME_GEN_HELP";
  public final static String MSG_SQLLIMIT_HELP = "MSG_SQLLIMIT_HELP";
  public final static String MSG_SQLLIMIT_HELP2 = "MSG_SQLLIMIT_HELP2";
  public final static String MSG_TRACEFILE_HELP = "MSG_TRACEFILE_HELP";
  public final static String MSG_TRACELEVEL_HELP = "MSG_TRACELEVEL_HELP";
  public final static String MSG_URL_BINDER_HELP = "MSG_URL_BINDER_HELP";
  public final static String MSG_URL_GEN_HELP = "MSG_URL_GEN_HELP";
  public final static String MSG_USERNAME_HELP = "MSG_USERNAME_HELP";
  public final static String MSG_USERCP_HELP = "MSG_USERCP_HELP";
  public final static String MSG_XMLFILE_GEN_HELP = "MSG_XMLFILE_GEN_HELP";


  public final static String MSG_ERR_GENERIC_INTERFACE = "MSG_ERR_GENERIC_INTERFACE";
  /**
   * getText("ERR_OPTION_NOT_RECOGNIZED", x) returns the string ERR_OPTION_NOT_RECOGNIZED when
   * neither bundle holds that entry, and x does not appear in the result at all.
   */
  public final static String ERR_OPTION_NOT_RECOGNIZED = "ERR_OPTION_NOT_RECOGNIZED";
  public final static String ERR_UNABLE_GEN_TOOLS_VCHECK = "ERR_UNABLE_GEN_TOOLS_VCHECK";
  public final static String ERR_GEN_INCOMPAT_TOOLS = "ERR_GEN_INCOMPAT_TOOLS";
  public final static String ERR_BINDER_INTERFACE_OR_IMPL_OR_XMLFILE_REQ = "ERR_BINDER_INTERFACE_OR_IMPL_OR_XMLFILE_REQ";
  public final static String ERR_CONFIGURE_XMLFILE_REQ = "ERR_CONFIGURE_XMLFILE_REQ";
  public final static String ERR_GEN_INTERFACE_REQ = "ERR_GEN_INTERFACE_REQ";
  public final static String ERR_MULT_INTERFACES_WITH_ROOTPKG = "ERR_MULT_INTERFACES_WITH_ROOTPKG";
  public final static String ERR_MULT_PUREQUERYXML_WITH_ROOTPKG = "ERR_MULT_PUREQUERYXML_WITH_ROOTPKG";
  public final static String ERR_MULT_INTERFACES_WITH_PUREQUERYXML = "ERR_MULT_INTERFACES_WITH_PUREQUERYXML";
  public final static String ERR_FAIL_TO_PROCESS_ARTIFACT_OPTIONS_FILE = "ERR_FAIL_TO_PROCESS_ARTIFACT_OPTIONS_FILE";
  public final static String ERR_INTERFACES_WITH_ARTIFACT_OPTIONS_FILE = "ERR_INTERFACES_WITH_ARTIFACT_OPTIONS_FILE";
  public final static String ERR_INTERFACES_IMPLS_PUREQUERYXML_WITH_ARTIFACT_OPTIONS_FILE = "ERR_INTERFACES_IMPLS_PUREQUERYXML_WITH_ARTIFACT_OPTIONS_FILE";
  public final static String ERR_PUREQUERYXML_WITH_ARTIFACT_OPTIONS_FILE = "ERR_PUREQUERYXML_WITH_ARTIFACT_OPTIONS_FILE";
  public final static String ERR_ARTIFACTS_AS_OPTIONS_IN_ARTIFACT_OPTIONS_FILE = "ERR_ARTIFACTS_AS_OPTIONS_IN_ARTIFACT_OPTIONS_FILE";
  public final static String ERR_OPTION_NOT_ALLOWED_ON_CMDLINE_WITH_ARTIFACT_OPTIONS_FILE = "ERR_OPTION_NOT_ALLOWED_ON_CMDLINE_WITH_ARTIFACT_OPTIONS_FILE";
  public final static String ERR_TRUEFALSE_OPTION = "ERR_TRUEFALSE_OPTION";
  public final static String ERR_OPTION_NOT_ALLOWED_AS_DEFAULT = "ERR_OPTION_NOT_ALLOWED_AS_DEFAULT";
  public final static String ERR_OPTION_NOT_ALLOWED_FOR_ARTIFACT = "ERR_OPTION_NOT_ALLOWED_FOR_ARTIFACT";
  public final static String ERR_ARTIFACT_ILLEGAL_TYPE = "ERR_ARTIFACT_ILLEGAL_TYPE";
  public final static String ERR_INCORRECT_NUMBER_OF_ARTIFACT_OPTIONS_SETS = "ERR_INCORRECT_NUMBER_OF_ARTIFACT_OPTIONS_SETS";
  public final static String ERR_DUPLICATE_KEYS_IN_ARTIFACT_OPTIONS_FILE = "ERR_DUPLICATE_KEYS_IN_ARTIFACT_OPTIONS_FILE";
  public final static String ERR_ARTIFACT_TRACKED_WRONG = "ERR_ARTIFACT_TRACKED_WRONG";
  public final static String ERR_ARTIFACT_OPTIONS_FILE_LINE_STARTS_WITH_DELIMITER = "ERR_ARTIFACT_OPTIONS_FILE_LINE_STARTS_WITH_DELIMITER";
  public final static String ERR_ARTIFACT_ADDED_AS_OPTION = "ERR_ARTIFACT_ADDED_AS_OPTION";
  public final static String ERR_INVALID_SWITCH_CASE = "ERR_INVALID_SWITCH_CASE";
  public final static String ERR_UNRECOGNIZED_SWITCH_CASE = "ERR_UNRECOGNIZED_SWITCH_CASE";
  public final static String ERR_ROOTPKGNAME_REQUIRED = "ERR_ROOTPKGNAME_REQUIRED"; 
  public final static String ERR_ARG_ONCE = "ERR_ARG_ONCE";
  public final static String ERR_FILE_NOTFND = "ERR_FILE_NOTFND";
  public final static String ERR_FILE_NOTFND2 = "ERR_FILE_NOTFND2";
  public final static String ERR_ROOTPATH = "ERR_ROOTPATH";
  public final static String ERR_METHOD_NULL_ARG  = "ERR_METHOD_NULL_ARG";
  public final static String ERR_METHOD_INVALID_PARAMTER  = "ERR_METHOD_INVALID_PARAMTER";
  public final static String ERR_TRACE_LEVEL = "ERR_TRACE_LEVEL";
  public final static String ERR_OPTION_DEPRECATED_AND_NOTDEPRECATED_USED = "ERR_OPTION_DEPRECATED_AND_NOTDEPRECATED_USED";

  /**
   * getText returns the formatted string and neither logs nor prints it, so where a warning such
   * as MSG_WARN ends up is decided wherever the returned text is used.
   */
  public final static String MSG_WARN = "MSG_WARN";
  public final static String MSG_OPTIONS_FILE_CONFIGURE_IGNORING_INTERFACE = "MSG_OPTIONS_FILE_CONFIGURE_IGNORING_INTERFACE";
  public final static String MSG_OPTIONS_FILE_GENERATOR_IGNORING_PUREQUERYXML = "MSG_OPTIONS_FILE_GENERATOR_IGNORING_PUREQUERYXML";
  public final static String MSG_OPTIONS_ERR = "MSG_OPTIONS_ERR";
  public final static String MSG_OPTIONS_ERR_CMDLINE = "MSG_OPTIONS_ERR_CMDLINE";
  public final static String MSG_OPTIONS_ERR_CMDLINE_AND_DEFAULTOPTIONS = "MSG_OPTIONS_ERR_CMDLINE_AND_DEFAULTOPTIONS";
  public final static String MSG_OPTIONS_ERR_DEFAULTOPTIONS = "MSG_OPTIONS_ERR_DEFAULTOPTIONS";  
  public final static String MSG_OPTIONS_ERR_ARTIFACT = "MSG_OPTIONS_ERR_ARTIFACT";
  /**
   * When a count reaches a plain {n} slot, MessageFormat formats it with the default locale's
   * number format. An argument of 1234 therefore comes out as 1,234 under an English locale.
   */
  public final static String MSG_GEN_SUCC = "MSG_GEN_SUCC";
  public final static String MSG_GEN_FAIL = "MSG_GEN_FAIL";
  public final static String MSG_GEN_FAIL2 = "MSG_GEN_FAIL2";
  public final static String MSG_GEN_RESULTS = "MSG_GEN_RESULTS";
  public final static String MSG_GEN_SUCC_COUNT = "MSG_GEN_SUCC_COUNT";
  public final static String MSG_GEN_FAIL_COUNT = "MSG_GEN_FAIL_COUNT";
  public final static String MSG_GEN_ERR = "MSG_GEN_ERR";
  public final static String MSG_USAGE = "MSG_USAGE";
  public final static String MSG_USAGE2 = "MSG_USAGE2";
  public final static String MSG_OR = "MSG_OR";
  public final static String MSG_OPT_ARE = "MSG_OPT_ARE";
  public final static String ERR_ARTIFACT_OPTIONS_WITH_GENERATOR_OR_CONFIGURE = "ERR_ARTIFACT_OPTIONS_WITH_GENERATOR_OR_CONFIGURE";


  public final static String ERR_BIND_BAD_IMPL_NAME = "ERR_BIND_BAD_IMPL_NAME";    
  public final static String MSG_BIND_ERR = "MSG_BIND_ERR";    
  public final static String MSG_BIND_FAIL = "MSG_BIND_FAIL";
  public final static String MSG_BIND_FAIL_COUNT = "MSG_BIND_FAIL_COUNT";
  public final static String ERR_BIND_FAIL_FIELD_NOT_FOUND="ERR_BIND_FAIL_FIELD_NOT_FOUND";    
  public final static String MSG_BIND_FAIL2 = "MSG_BIND_FAIL2";
  public final static String ERR_BIND_PACKAGENAME = "ERR_BIND_PACKAGENAME";    
  public final static String MSG_BIND_RESULTS = "MSG_BIND_RESULTS";    
  /**
   * Short fragments such as MSG_BIND_SEMICOLON and MSG_OR also go through MessageFormat. A single
   * apostrophe in their bundle text starts a quoted section and is dropped, so a literal
   * apostrophe must be written as two.
   */
  public final static String MSG_BIND_SEMICOLON = "MSG_BIND_SEMICOLON";
  public final static String MSG_BIND_SUCC = "MSG_BIND_SUCC";
  public final static String MSG_BIND_SUCC_COUNT = "MSG_BIND_SUCC_COUNT";
  public final static String ERR_BIND_URL = "ERR_BIND_URL";
  public final static String MSG_BIND_XML_BEGIN = "MSG_BIND_XML_BEGIN";
  public final static String ERR_PREBIND = "ERR_PREBIND";
  
  public final static String MSG_CONFIGURE_ERR = "MSG_CONFIGURE_ERR";    
  public final static String MSG_CONFIGURE_FAIL = "MSG_CONFIGURE_FAIL";
  public final static String MSG_CONFIGURE_FAIL_COUNT = "MSG_CONFIGURE_FAIL_COUNT";
  public final static String MSG_CONFIGURE_FAIL2 = "MSG_CONFIGURE_FAIL2";
  public final static String MSG_CONFIGURE_RESULTS = "MSG_CONFIGURE_RESULTS";    
  public final static String MSG_CONFIGURE_SUCC = "MSG_CONFIGURE_SUCC";
  public final static String MSG_CONFIGURE_SUCC_COUNT = "MSG_CONFIGURE_SUCC_COUNT";
  
  public final static String ERR_PARSE_XML = "ERR_PARSE_XML";
  public final static String ERR_INV_XML = "ERR_INV_XML";    
  public final static String ERR_RESOLVE_MET = "ERR_RESOLVE_MET";
  public final static String ERR_NO_STMT_DESC_BECAUSE_PKG_NULL = "ERR_NO_STMT_DESC_BECAUSE_PKG_NULL";
  public final static String ERR_CANNOT_CREATE_STMT_DESC = "ERR_CANNOT_CREATE_STMT_DESC";
  public final static String ERR_UNSUPP_FUNC ="ERR_UNSUPP_FUNC";
  public final static String ERR_PERF_BIND ="ERR_PERF_BIND";
  public final static String ERR_PERF_GEN ="ERR_PERF_GEN";
  public final static String ERR_PERF_CONFIGURE ="ERR_PERF_CONFIGURE";
  
  public final static String ERR_IO_XML ="ERR_IO_XML";    
  public final static String ERR_BINDER_LICENSE = "ERR_BINDER_LICENSE";
  /**
   * Modifier order does not matter in Java: static final and final static declare the same kind of
   * constant, so the mixed forms in this list behave identically.
   */
  public static final String ERR_STATIC_LICENSE = "ERR_STATIC_LICENSE";
  public static final String ERR_BATCH_LICENSE = "ERR_BATCH_LICENSE";
  public final static String WARN_BEAN_UPD = "WARN_BEAN_UPD";
  public final static String WARN_BEAN_UPD_GEN = "WARN_BEAN_UPD_GEN";
  
  //Pure Query API HELPER
  public final static String ERR_STMT_DESC_TAG = "ERR_STMT_DESC_TAG";
  /**
   * Braces meant for display must be quoted in the bundle text, as '{'. MessageFormat reads an
   * unquoted { as the start of a placeholder, and an unmatched one throws
   * IllegalArgumentException, which getText does not catch.
   */
  public final static String ERR_NOT_DURING_BATCH = "ERR_NOT_DURING_BATCH";
  public final static String ERR_NOT_DURING_BATCH2 = "ERR_NOT_DURING_BATCH2";
  public final static String ERR_UNWRAP_CONN = "ERR_UNWRAP_CONN";
  public static final String ERR_CONN_CLOSED = "ERR_CONN_CLOSED";
  public static final String ERR_DURING_CONN_CLOSE = "ERR_DURING_CONN_CLOSE";
  public static final String ERR_BATCH_NO_STARTBATCH = "ERR_BATCH_NO_STARTBATCH";
  public static final String ERR_BATCH_INVALID_STMTS = "ERR_BATCH_INVALID_STMTS";
  public static final String ERR_BATCH_ERROR_EXECUTING = "ERR_BATCH_ERROR_EXECUTING";
  public static final String ERR_BATCH_ALREADY_IN_BATCH = "ERR_BATCH_ALREADY_IN_BATCH";
  public static final String ERR_BATCH_UNSUPPORTED_MODE = "ERR_BATCH_UNSUPPORTED_MODE";
  public static final String ERR_BATCH_NO_STMT = "ERR_BATCH_NO_STMT";
  public static final String ERR_BATCH_ONLY_DB2 = "ERR_BATCH_ONLY_DB2";
  public static final String ERR_VAL_ID_MISMATCH = "ERR_VAL_ID_MISMATCH";
  public static final String ERR_PARM_TYPE_NOT_ONE = "ERR_PARM_TYPE_NOT_ONE";

  /**
   * Every area's keys share the same two bundles; there is no separate bundle per area. Two
   * constants with the same value would therefore share one message, so each value must be unique
   * across the whole class.
   */
  public static final String MSG_PROFILER_JCC_CAPTUREMODE = "MSG_PROFILER_JCC_CAPTUREMODE";
  public static final String MSG_PROFILER_JCC_EXECMODE = "MSG_PROFILER_JCC_EXECMODE";
  public static final String MSG_PROFILER_JCC_ALLOWDYNSQL = "MSG_PROFILER_JCC_ALLOWDYNSQL";
  public static final String MSG_PROFILER_JCC_FILENAME = "MSG_PROFILER_JCC_FILENAME";
  public static final String MSG_PROFILER_JCC_TRACEDEPTH = "MSG_PROFILER_JCC_TRACEDEPTH";
  public static final String MSG_PROFILER_JCC_MAXNONPARMSQL = "MSG_PROFILER_JCC_MAXNONPARMSQL";
  public static final String MSG_PROFILER_JCC_CAPTURESTMTBATCH = "MSG_PROFILER_JCC_CAPTURESTMTBATCH";
  public static final String MSG_PROFILER_JCC_WARN_SET_STATEMENT = "MSG_PROFILER_JCC_WARN_SET_STATEMENT";
  public static final String MSG_PROFILER_JCC_WARN_WCO_STATEMENT = "MSG_PROFILER_JCC_WARN_WCO_STATEMENT";
  public static final String MSG_PROFILER_JCC_WARN_CURSOR_USAGE = "MSG_PROFILER_JCC_WARN_CURSOR_USAGE";  
  public static final String MSG_PROFILER_JCC_WARN_SQL_LIMIT = "MSG_PROFILER_JCC_WARN_SQL_LIMIT";
  public static final String MSG_PROFILER_JCC_WARN_DDL_STATEMENT = "MSG_PROFILER_JCC_WARN_DDL_STATEMENT";
  public static final String MSG_PROFILER_JCC_WARN_ESCAPE_PROCESSING = "MSG_PROFILER_JCC_WARN_ESCAPE_PROCESSING";
  public static final String MSG_PROFILER_JCC_WARN_NONSTATIC_STATEMENT = "MSG_PROFILER_JCC_WARN_NONSTATIC_STATEMENT";
  public static final String MSG_PROFILER_ROWSET_NOT_SUPPORTED_NOARGS = "MSG_PROFILER_ROWSET_NOT_SUPPORTED_NOARGS";
  public static final String MSG_PROFILER_ROWSET_NOT_SUPPORTED_ARGS = "MSG_PROFILER_ROWSET_NOT_SUPPORTED_ARGS";
  public static final String MSG_PROFILER_OCC_NOT_SUPPORTED = "MSG_PROFILER_OCC_NOT_SUPPORTED";
  public static final String MSG_PROFILER_WARN_STATIC_DDL = "MSG_PROFILER_WARN_STATIC_DDL";
  public static final String MSG_PROFILER_NO_BINDABLE_PKG = "MSG_PROFILER_NO_BINDABLE_PKG";

  public static final String ERR_COLLECTION_NAME_TOO_LARGE = "ERR_COLLECTION_NAME_TOO_LARGE";
  public static final String ERR_ROOTPKG_NAME_TOO_LARGE = "ERR_ROOTPKG_NAME_TOO_LARGE";
  /**
   * The extra spaces before = are layout only. Each value still has no surrounding spaces, which
   * matters because the lookup does not trim keys.
   */
  public static final String ERR_PROFILER_STATEMENT_NULL  = "ERR_PROFILER_STATEMENT_NULL";
  public static final String ERR_PROFILER_CAPTURE_FILE_NOT_CONFIGURED_OR_BOUND      = "ERR_PROFILER_CAPTURE_FILE_NOT_CONFIGURED_OR_BOUND";
  public static final String ERR_PROFILER_STATEMENT_NOT_BOUND      = "ERR_PROFILER_STATEMENT_NOT_BOUND";
  public static final String ERR_PROFILER_INTIALIZING_CAPTURE_STATEMENT_CLASS  = "ERR_PROFILER_INTIALIZING_CAPTURE_STATEMENT_CLASS";
  public static final String ERR_PROFILER_CAPTURE_FILE_NOT_PARSEABLE      = "ERR_PROFILER_CAPTURE_FILE_NOT_PARSEABLE";
  public static final String ERR_PROFILER_CAPTURE_FILE_NOT_FOUND      = "ERR_PROFILER_CAPTURE_FILE_NOT_FOUND";
  public static final String ERR_PROFILER_INCREMENTING_EXECUTION_COUNT_OR_MULTIROW_PARAMETER      = "ERR_PROFILER_INCREMENTING_EXECUTION_COUNT_OR_MULTIROW_PARAMETER";
  public static final String ERR_PROFILER_INCREMENTING_EXECUTION_COUNT      = "ERR_PROFILER_INCREMENTING_EXECUTION_COUNT";
  public static final String ERR_PROFILER_WRITING_TO_CAPTURE_FILE      = "ERR_PROFILER_WRITING_TO_CAPTURE_FILE";
  public static final String ERR_PROFILE_CAPTURE_FILE_NULL      = "ERR_PROFILE_CAPTURE_FILE_NULL";
  public static final String ERR_PROFILER_METHOD_INVOCATION_EXCEPTION      = "ERR_PROFILER_METHOD_INVOCATION_EXCEPTION";
  public static final String ERR_PROFILER_ILLEGAL_ACCESS_EXCEPTION      = "ERR_PROFILER_ILLEGAL_ACCESS_EXCEPTION";
  public static final String ERR_PROFILER_LICENSE_REQUIRED      = "ERR_PROFILER_LICENSE_REQUIRED";
  /**
   * The PFOFILER spelling is part of these keys and must appear the same way in the bundle. A
   * bundle key spelled PROFILER is a different key and would not be found.
   */
  public static final String ERR_PFOFILER_INVALID_PROPERTY_KEY      = "ERR_PFOFILER_INVALID_PROPERTY_KEY";
  public static final String ERR_PROFILER_INVALID_ALLOWDYNAMICSQL_VALUE      = "ERR_PROFILER_INVALID_ALLOWDYNAMICSQL_VALUE";
  public static final String ERR_PROFILER_INVALID_CAPTURE_EXECUTION_MODE_COMBINATION      = "ERR_PROFILER_INVALID_CAPTURE_EXECUTION_MODE_COMBINATION";
  public static final String ERR_PROFILER_INVALID_TRACE_DEPTH_VALUE      = "ERR_PROFILER_INVALID_TRACE_DEPTH_VALUE";
  public static final String ERR_PROFILER_INVALID_MAX_NON_PARAM_SQL_COUNT_VALUE      = "ERR_PROFILER_INVALID_MAX_NON_PARAM_SQL_COUNT_VALUE";
  public static final String ERR_PROFILER_INVALID_STMT_BATCH_VALUE      = "ERR_PROFILER_INVALID_STMT_BATCH_VALUE";
  public static final String ERR_PROFILER_INVALID_OPERATION_CONNECTION_NULL      = "ERR_PROFILER_INVALID_OPERATION_CONNECTION_NULL";
  public static final String ERR_PROFILER_INVALID_OPERATION_DATASOURCE_NULL      = "ERR_PROFILER_INVALID_OPERATION_DATASOURCE_NULL";
  public static final String ERR_PROFILER_AUTO_GEN_KEYS_STATIC_STATEMENT_NOT_FOUND      = "ERR_PROFILER_AUTO_GEN_KEYS_STATIC_STATEMENT_NOT_FOUND";
  public static final String ERR_PROFILER_INVALID_CAPTURE_MODE      = "ERR_PROFILER_INVALID_CAPTURE_MODE";
  public static final String ERR_PROFILER_INVALID_EXECUTION_MODE      = "ERR_PROFILER_INVALID_EXECUTION_MODE";
  public static final String ERR_PROFILER_STATIC_STATEMENT_NOT_FOUND      = "ERR_PROFILER_STATIC_STATEMENT_NOT_FOUND";
  public static final String ERR_PROFILER_UNDERLYING_RESULTSET_IS_NULL      = "ERR_PROFILER_UNDERLYING_RESULTSET_IS_NULL";
  public static final String ERR_PROFILER_DYNAMIC_STATEMENT_BATCHING_IN_STATIC_MODE      = "ERR_PROFILER_DYNAMIC_STATEMENT_BATCHING_IN_STATIC_MODE";
  public static final String MSG_PROFILER_CAPTURE_FILE_WARNING = "MSG_PROFILER_CAPTURE_FILE_WARNING";
  public static final String ERR_PROPERTY_NOT_INTEGER        = "ERR_PROPERTY_NOT_INTEGER";
  public static final String ERR_CANNOT_SET_QUERY_TIMEOUT        = "ERR_CANNOT_SET_QUERY_TIMEOUT";
  public static final String ERR_CANNOT_SET_MAX_ROWS        = "ERR_CANNOT_SET_MAX_ROWS";
  public static final String ERR_PROFILER_SQLLIMIT_INTEGER        = "ERR_PROFILER_SQLLIMIT_INTEGER";
  
  public static final String MSG_GRANTOPT_ERROR_MESSAGE       = "MSG_GRANTOPT_ERROR_MESSAGE";
  public static final String MSG_GRANTOPT_HELP                = "MSG_GRANTOPT_HELP";
  public static final String ERR_INVALID_GRANT_OPTION_SYNTAX    = "ERR_INVALID_GRANT_OPTION_SYNTAX";  
  public static final String ERR_GRANTEES_LIST_IS_NULL            = "ERR_GRANTEES_LIST_IS_NULL";
  public static final String ERR_INVALID_GRANT_OPTION_COMBINATION             = "ERR_INVALID_GRANT_OPTION_COMBINATION";
  public static final String ERR_GRANT_OPTION_CANNOT_BE_OVERRIDEN     = "ERR_GRANT_OPTION_CANNOT_BE_OVERRIDEN";
  
  public static final String ERR_PROFILER_INCOMPAT_TOOLS         = "ERR_PROFILER_INCOMPAT_TOOLS";
  

  public static final String ERR_PROFILER_INVALID_MAX_STACKTRACE_CAPTURED_VALUE        = "ERR_PROFILER_INVALID_MAX_STACKTRACE_CAPTURED_VALUE";
  public static final String MSG_PROFILER_JCC_PACKAGE_PREFIX_EXCLUSIONS        = "MSG_PROFILER_JCC_PACKAGE_PREFIX_EXCLUSIONS";
  public static final String MSG_PROFILER_JCC_MAX_STACKTRACES_CAPTURED        = "MSG_PROFILER_JCC_MAX_STACKTRACES_CAPTURED";
  public static final String ERR_PROFILER_DEFAULT_PACKAGE_EXCLUSION_NOT_SUPPORTED= "ERR_PROFILER_DEFAULT_PACKAGE_EXCLUSION_NOT_SUPPORTED";
  
  
  public final static String MSG_E2E_INVALID_DATASOURCE = "MSG_E2E_INVALID_DATASOURCE";
  public final static String MSG_E2E_MONITOR_NOT_SUPP = "MSG_E2E_MONITOR_NOT_SUPP";
  public final static String MSG_E2E_UNSUPP_MSG = "MSG_E2E_UNSUPP_MSG";
  
  public final static String MSG_E2E_ERR_START_CONTROLLER = "MSG_E2E_ERR_START_CONTROLLER";
  public final static String MSG_E2E_ERR_HOST_ADDR = "MSG_E2E_ERR_HOST_ADDR";
  public final static String MSG_E2E_DECODE_MSG = "MSG_E2E_DECODE_MSG";
  public final static String MSG_E2E_FAILED_CONN = "MSG_E2E_FAILED_CONN";
  public final static String MSG_E2E_PROC_NOT_CONN = "MSG_E2E_PROC_NOT_CONN";
  public final static String MSG_E2E_NOT_REGISTERD = "MSG_E2E_NOT_REGISTERD";
  
  /**
   * The keys are public, so code in any package can pass them to getText by constant name rather
   * than by repeating the string. A misspelled constant name then fails at compile time instead of
   * silently missing the bundle entry.
   */
  public final static String MSG_ARCHIVE_ERROR_MESSAGE = "MSG_ARCHIVE_ERROR_MESSAGE";
  public final static String MSG_ARCHIVE_HELP          = "MSG_ARCHIVE_HELP";
  public final static String MSG_BIND_DIFF_ERROR_MESSAGE    = "MSG_BIND_DIFF_ERROR_MESSAGE";
  public final static String MSG_BIND_DIFF_HELP             = "MSG_BIND_DIFF_HELP";
  public final static String MSG_BIND_SUCCESS               = "MSG_BIND_SUCCESS";
  public final static String MSG_DIFFONLY_ERROR_MESSAGE     = "MSG_DIFFONLY_ERROR_MESSAGE";
  public final static String MSG_DIFFONLY_HELP              = "MSG_DIFFONLY_HELP";
  public final static String MSG_SKIPPED_PACKAGE            = "MSG_SKIPPED_PACKAGE";
  public static final String MSG_NO_BINDPROPS               = "MSG_NO_BINDPROPS";
  public static final String MSG_NOT_FOUND2                 = "MSG_NOT_FOUND2";
  public static final String MSG_NOT_FOUND3                 = "MSG_NOT_FOUND3";
  public static final String MSG_NOT_FOUND4                 = "MSG_NOT_FOUND4";
  
  //ANNOTATION PROCESSING ERRORS
  public final static String ERR_NULL_PARAMETER_HANDLER = "ERR_NULL_PARAMETER_HANDLER";
  /**
   * These lookups need no connection, project or other runtime state. They rely only on the
   * class-level bundles, which are loaded when Messages is first used.
   */
  public final static String ERR_ILLEGAL_COMBO_HANDLERTYPE_AND_RESULTTYPE = "ERR_ILLEGAL_COMBO_HANDLERTYPE_AND_RESULTTYPE";
  public final static String ERR_NAME_NOT_FOUND_FOR_TYPEINFO = "ERR_NAME_NOT_FOUND_FOR_TYPEINFO";
  public final static String ERR_ITYPEBINDING_WITH_NULL_PACKAGE = "ERR_ITYPEBINDING_WITH_NULL_PACKAGE";
  public final static String ERR_DUPLICATE_PARAMETERS_TO_ANNOTATED_METHOD = "ERR_DUPLICATE_PARAMETERS_TO_ANNOTATED_METHOD";
  public final static String ERR_HANDLER_AS_ANNOTATION_AND_PARAMETER = "ERR_HANDLER_AS_ANNOTATION_AND_PARAMETER";
  public final static String ERR_ILLEGAL_HANDLER_COMBO = "ERR_ILLEGAL_HANDLER_COMBO";
  public final static String ERR_CALLHANDLER_AND_NOT_CALL = "ERR_CALLHANDLER_AND_NOT_CALL";
  public final static String ERR_RESULTHANDLER_AND_NOT_SELECT = "ERR_RESULTHANDLER_AND_NOT_SELECT";
  public final static String ERR_ROWHANDLER_AND_NOT_INSERTUPDATE_AUTOGEN = "ERR_ROWHANDLER_AND_NOT_INSERTUPDATE_AUTOGEN";
  public final static String ERR_DEFAULTRESULTHANDLER_AND_TYPEVARIABLEARRAY_RETURN_TYPE = "ERR_DEFAULTRESULTHANDLER_AND_TYPEVARIABLEARRAY_RETURN_TYPE";
  
  public static final String ERR_PROFILER_INVALID_CAPTUREDONLY_VALUE = "ERR_PROFILER_INVALID_CAPTUREDONLY_VALUE";
  public static final String ERR_PROFILER_STATEMENT_NOT_FOUND_IN_CAPTURE_FILE = "ERR_PROFILER_STATEMENT_NOT_FOUND_IN_CAPTURE_FILE";
  public static final String ERR_PROFILER_INVALID_CAPTURE_CAPTUREDONLY_COMBINATION = "ERR_PROFILER_INVALID_CAPTURE_CAPTUREDONLY_COMBINATION";
  public static final String ERR_PROFILER_INVALID_ENABLE_DYN_SQL_REPLACEMENT_VALUE = "ERR_PROFILER_INVALID_ENABLE_DYN_SQL_REPLACEMENT_VALUE";
  public static final String ERR_PROFILER_INVALID_CAPTURE_ENABLE_DYNSQL_REPLACEMENT_COMBINATION = "ERR_PROFILER_INVALID_CAPTURE_ENABLE_DYNSQL_REPLACEMENT_COMBINATION";
  public static final String ERR_PROFILER_INVALID_JCC_PDQ_PROPERTY = "ERR_PROFILER_INVALID_JCC_PDQ_PROPERTY";
  public static final String MSG_MARKDDLFORBIND_ERROR_MESSAGE    = "MSG_MARKDDLFORBIND_ERROR_MESSAGE";
  public static final String MSG_MARKDDLFORBIND_HELP             = "MSG_MARKDDLFORBIND_HELP";
  public static final String MSG_SHOW_DETAILS_ERROR_MESSAGE = "MSG_SHOW_DETAILS_ERROR_MESSAGE";
  public static final String MSG_SHOW_DETAILS_HELP          = "MSG_SHOW_DETAILS_HELP";
  public static final String ERR_SHOW_DETAILS               = "ERR_SHOW_DETAILS";
  public static final String MSG_BIND_COMPLETED_WITH_ERRORS_FOR_ARTIFACT = "MSG_BIND_COMPLETED_WITH_ERRORS_FOR_ARTIFACT";
  public static final String MSG_BIND_COMPLETED_WITH_ERRORS              = "MSG_BIND_COMPLETED_WITH_ERRORS";
  public static final String MSG_SHOW_DETAILS_START                = "MSG_SHOW_DETAILS_START";
  public static final String MSG_SHOW_DETAILS_PACKAGE_INPUT        = "MSG_SHOW_DETAILS_PACKAGE_INPUT";
  public static final String MSG_SHOW_DETAILS_STATEMENTS_INPUT     = "MSG_SHOW_DETAILS_STATEMENTS_INPUT";
  public static final String MSG_SHOW_DETAILS_DDLCOUNT             = "MSG_SHOW_DETAILS_DDLCOUNT";
  public static final String MSG_SHOW_DETAILS_ISBINDABLE_FALSE_STATEMENTS = "MSG_SHOW_DETAILS_ISBINDABLE_FALSE_STATEMENTS";
  public static final String MSG_SHOW_DETAILS_ISBINDABLE_FALSE_PACKAGES_OUTPUT = "MSG_SHOW_DETAILS_ISBINDABLE_FALSE_PACKAGES_OUTPUT";
  public static final String MSG_SHOW_DETAILS_ISBBINABLE_FALSE_PACKAGES       = "MSG_SHOW_DETAILS_ISBBINABLE_FALSE_PACKAGES";
  public static final String MSG_SHOW_DETAILS_PACKAGES_OUTPUT      = "MSG_SHOW_DETAILS_PACKAGES_OUTPUT";
  public static final String MSG_SHOW_DETAILS_ROOTPACKAGES_BOUND   = "MSG_SHOW_DETAILS_ROOTPACKAGES_BOUND";
  public static final String MSG_SHOW_DETAILS_STATEMENT_BOUND_COUNT = "MSG_SHOW_DETAILS_STATEMENT_BOUND_COUNT";
  public static final String MSG_SHOW_DETAILS_STATEMENTS_EACH_PACKAGE_START = "MSG_SHOW_DETAILS_STATEMENTS_EACH_PACKAGE_START";
  public static final String MSG_SHOW_DETAILS_STATEMENTS_IN_EACH_PACKAGE    = "MSG_SHOW_DETAILS_STATEMENTS_IN_EACH_PACKAGE";
  public static final String ERR_SHOW_DETAILS_SPECIFIED_WITH_INTERFACE_INPUT_TYPE = "ERR_SHOW_DETAILS_SPECIFIED_WITH_INTERFACE_INPUT_TYPE";
  public static final String ERR_SHOW_DETAILS_FAILED       = "ERR_SHOW_DETAILS_FAILED";  
  public static final String ERR_INVALID_MONITOR_ENABLED   = "ERR_INVALID_MONITOR_ENABLED";
  public static final String ERR_PFOFILER_INVALID_PROPERTY_KEY_VALUE = "ERR_PFOFILER_INVALID_PROPERTY_KEY_VALUE";
  public static final String ERR_PFOFILER_INVALID_PROPERTY_KEY_TYPE  = "ERR_PFOFILER_INVALID_PROPERTY_KEY_TYPE";
  public static final String ERR_SP_CALL_RESULTS   = "ERR_SP_CALL_RESULTS";
  public static final String ERR_MONITOR_UNABLE_TO_CONNECT_TO_CONTOLLER = "ERR_MONITOR_UNABLE_TO_CONNECT_TO_CONTOLLER";
  public static final String ERR_XML_ORIGIN_NOT_SUP = "ERR_XML_ORIGIN_NOT_SUP";
  public static final String ERR_ARCHIVE_MANY_BINDPROPS = "ERR_ARCHIVE_MANY_BINDPROPS";
  
  /**
   * These keys begin with SQL_ or ANNOTATED_ instead of ERR_ or MSG_. getText never inspects
   * prefixes, so they resolve like every other key.
   */
  public static final String SQL_PARAMETER_MARKERS_AND_NO_PARAMETERS                      = "SQL_PARAMETER_MARKERS_AND_NO_PARAMETERS";
  public static final String SQL_PARAMETER_MARKERS_AND_NOT_ENOUGH_PARAMETER               = "SQL_PARAMETER_MARKERS_AND_NOT_ENOUGH_PARAMETER";
  public static final String SQL_PARAMETER_MARKER_REFERENCES_HANDLE                       = "SQL_PARAMETER_MARKER_REFERENCES_HANDLE";
  public static final String ANNOTATED_METHOD_PARAMETER_WITH_ILLEGAL_TYPE                 = "ANNOTATED_METHOD_PARAMETER_WITH_ILLEGAL_TYPE";
  public static final String ANNOTATED_METHOD_PARAMETER_WITH_ILLEGAL_TYPE_FOR_THIS_METHOD = "ANNOTATED_METHOD_PARAMETER_WITH_ILLEGAL_TYPE_FOR_THIS_METHOD";
  public static final String ANNOTATED_METHOD_HANDLER_PARAMETER_NOT_LAST                  = "ANNOTATED_METHOD_HANDLER_PARAMETER_NOT_LAST";
  
  
  
  /**
   * MSG_PROFILER_JCC_ALLOW_DYNAMIC_SQL and MSG_PROFILER_JCC_ALLOWDYNSQL are distinct keys with
   * distinct entries; the underscores alone make them different strings.
   */
  public static final String MSG_PROFILER_JCC_ALLOW_DYNAMIC_SQL = "MSG_PROFILER_JCC_ALLOW_DYNAMIC_SQL";  
  public static final String ERR_PROFILER_STATIC_STMT_NOT_BOUND = "ERR_PROFILER_STATIC_STMT_NOT_BOUND";
  public static final String ERR_PROFILER_DYNAMIC_STMT_BATCHING_IN_STATIC_MODE = "ERR_PROFILER_DYNAMIC_STMT_BATCHING_IN_STATIC_MODE";
  //ErrorInsight --Start
  
  public static final String MSG_SQLINSIGHT_JCC_TRACEDEPTH  = "MSG_SQLINSIGHT_JCC_TRACEDEPTH";
  
  /**
   * The area comments in this list are for reading only. The grouping has no effect at run time,
   * because every constant belongs to the same flat set of keys.
   */
  public static final String ERR_SQLINSIGHT_INVALID_PROPERTY_KEY  = "ERR_SQLINSIGHT_INVALID_PROPERTY_KEY";
  public static final String ERR_SQLINSIGHT_INVALID_MAX_STACKTRACE_CAPTURED_VALUE = "ERR_SQLINSIGHT_INVALID_MAX_STACKTRACE_CAPTURED_VALUE";
  public static final String ERR_SQLINSIGHT_INVALID_CAPTUREDONLY_VALUE = "ERR_SQLINSIGHT_INVALID_CAPTUREDONLY_VALUE";
  public static final String ERR_SQLINSIGHT_INVALID_CAPTURE_CAPTUREDONLY_COMBINATION = "ERR_SQLINSIGHT_INVALID_CAPTURE_CAPTUREDONLY_COMBINATION";
  public static final String ERR_SQLINSIGHT_INVALID_ENABLE_DYN_SQL_REPLACEMENT_VALUE = "ERR_SQLINSIGHT_INVALID_ENABLE_DYN_SQL_REPLACEMENT_VALUE";
  public static final String ERR_SQLINSIGHT_INVALID_CAPTURE_ENABLE_DYNSQL_REPLACEMENT_COMBINATION = "ERR_SQLINSIGHT_INVALID_CAPTURE_ENABLE_DYNSQL_REPLACEMENT_COMBINATION";
  public static final String ERR_SQLINSIGHT_INVALID_PROPERTY_KEY_VALUE = "ERR_SQLINSIGHT_INVALID_PROPERTY_KEY_VALUE";
  public static final String ERR_SQLINSIGHT_INVALID_PROPERTY_KEY_TYPE  = "ERR_SQLINSIGHT_INVALID_PROPERTY_KEY_TYPE";  
  public static final String ERR_EI_NOT_LICENSED = "ERR_EI_NOT_LICENSED";
  
  //ErrorInsight --End
  public static final String ERR_BATCH_ONLY_JCC_AND_ALLOWED_DATABASES = "ERR_BATCH_ONLY_JCC_AND_ALLOWED_DATABASES";
  public static final String ERR_ANNOT_DIFF_FIELD_VS_METHOD = "ERR_ANNOT_DIFF_FIELD_VS_METHOD";
  public static final String ERR_PUBLIC_FIELD_AND_PUBLIC_METHOD = "ERR_PUBLIC_FIELD_AND_PUBLIC_METHOD";
  public static final String ERR_INV_METHOD = "ERR_INV_METHOD";
  public static final String ERR_BEAN_GET_NO_SET = "ERR_BEAN_GET_NO_SET";
  public static final String ERR_BEAN_SET_NO_GET = "ERR_BEAN_SET_NO_GET";

  
//ErrorInsight Incremental Capture 
  public static final String ERR_SQLINSIGHT_NO_CAPTURE_FILE_ENABLE_DYNSQL_REPLACEMENT_COMBINATION = "ERR_SQLINSIGHT_NO_CAPTURE_FILE_ENABLE_DYNSQL_REPLACEMENT_COMBINATION";
  public static final String ERR_SQLINSIGHT_NO_CAPTURE_FILE_CAPTUREDONLY_COMBINATION              = "ERR_SQLINSIGHT_NO_CAPTURE_FILE_CAPTUREDONLY_COMBINATION";
  
  public static final String ERR_PROFILER_CAPTUREDONLY_AND_STATEMENT_NOT_FOUND                   = "ERR_PROFILER_CAPTUREDONLY_AND_STATEMENT_NOT_FOUND";
  public static final String ERR_PROFILER_CAPTUREDONLY_AND_STMT_ATTRIBUTES_NOT_FOUND             = "ERR_PROFILER_CAPTUREDONLY_AND_STMT_ATTRIBUTES_NOT_FOUND";
  public static final String ERR_PROFILER_STATIC_STMT_ATTRIBUTES_NOT_FOUND                      = "ERR_PROFILER_STATIC_STMT_ATTRIBUTES_NOT_FOUND";
  public static final String ERR_PROFILER_STATIC_STMT_BATCH_AND_STATEMENT_NOT_FOUND             ="ERR_PROFILER_STATIC_STMT_BATCH_AND_STATEMENT_NOT_FOUND";
  public static final String ERR_PROFILER_STATIC_STMT_BATCH_AND_STMT_ATTRIBUTES_NOT_FOUND       ="ERR_PROFILER_STATIC_STMT_BATCH_AND_STMT_ATTRIBUTES_NOT_FOUND";
  
  public static final String ERR_JOIN_ANNOTATION_NOT_PRESENT ="ERR_JOIN_ANNOTATION_NOT_PRESENT";
   
  /**
   * A _NEW suffix makes a distinct key, so ERR_INVALID_GRANT_OPTION_SYNTAX_NEW and
   * ERR_INVALID_GRANT_OPTION_SYNTAX never stand in for each other. The only fallback getText
   * performs is from the default-locale bundle to the US bundle, for the same key.
   */
  public static final String MSG_GRANTOPT_ERROR_MESSAGE_NEW   = "MSG_GRANTOPT_ERROR_MESSAGE_NEW";
  public static final String MSG_GRANTOPT_HELP_NEW            = "MSG_GRANTOPT_HELP_NEW";
  public static final String ERR_INVALID_GRANT_OPTION_SYNTAX_NEW = "ERR_INVALID_GRANT_OPTION_SYNTAX_NEW";  
  
  public static final String MSG_PROFILER_JCC_WARN_NONDEFAULT_REGISTER_VALUE = "MSG_PROFILER_JCC_WARN_NONDEFAULT_REGISTER_VALUE";
  public static final String MSG_PROFILER_JCC_WARN_REGISTER_SET_CONNECTION_API = "MSG_PROFILER_JCC_WARN_REGISTER_SET_CONNECTION_API";
    
  public final static String MSG_BIND_COMPLETION_WITH_ERROR_COUNT = "MSG_BIND_COMPLETION_WITH_ERROR_COUNT";
  public final static String ERR_DUPLICATE_CURSOR_NAME = "ERR_DUPLICATE_CURSOR_NAME";
  public final static String ERR_INVALID_SELECT_CURSOR_NAME = "ERR_INVALID_SELECT_CURSOR_NAME";
  public final static String ERR_INVALID_UPDATE_CURSOR_NAME = "ERR_INVALID_UPDATE_CURSOR_NAME";
  public final static String ERR_INVALID_UPDATE_CURSOR_WITHOUT_SELECT = "ERR_INVALID_UPDATE_CURSOR_WITHOUT_SELECT";
  public final static String ERR_INVALID_CURSOR_NAME = "ERR_INVALID_CURSOR_NAME";

  public static final String MSG_VERIFY_PKG_EXISTS_ERROR_MESSAGE    = "MSG_VERIFY_PKG_EXISTS_ERROR_MESSAGE";
  public static final String MSG_VERIFY_PKG_EXISTS_HELP             = "MSG_VERIFY_PKG_EXISTS_HELP";
  public static final String ERR_VERIFY_PKG_OPTION                  = "ERR_VERIFY_PKG_OPTION";
  public static final String MSG_VERIFY_PKG_SUMMARY                 = "MSG_VERIFY_PKG_SUMMARY";
  public static final String MSG_VERIFY_PKG_DETAIL                  = "MSG_VERIFY_PKG_DETAIL";
  public static final String ERR_VERIFY_INVALID_COMBINATION         = "ERR_VERIFY_INVALID_COMBINATION";
  public static final String MSG_SUMMARY_OUT_EXIST_PACKAGE_COUNT    = "MSG_SUMMARY_OUT_EXIST_PACKAGE_COUNT";
  public static final String MSG_SUMMARY_OUT_NOT_EXIST_PACKAGE_COUNT= "MSG_SUMMARY_OUT_NOT_EXIST_PACKAGE_COUNT";
  public static final String MSG_VERIFY_PKG_PACKAGE_DOES_NOT_EXIST  = "MSG_VERIFY_PKG_PACKAGE_DOES_NOT_EXIST";
  public static final String ERR_GET_PROC_NAME                      = "ERR_GET_PROC_NAME";
  public static final String ERR_PROC_OVERLOAD_ORACLE               = "ERR_PROC_OVERLOAD_ORACLE";
  public static final String ERR_PROC_NOT_FOUND                     = "ERR_PROC_NOT_FOUND";
  public static final String ERR_SP_PARAM_COUNT                     = "ERR_SP_PARAM_COUNT";  
  public static final String ERR_NO_METADATA                        = "ERR_NO_METADATA";
  public static final String MSG_DATAVERSION_FEATURES               = "MSG_DATAVERSION_FEATURES";  
  public static final String MSG_DATAVERSION_VALIDATE               = "MSG_DATAVERSION_VALIDATE";
  public static final String ERR_JCC_PREREQUISITE_NOT_MET           = "ERR_JCC_PREREQUISITE_NOT_MET";
  public static final String ERR_JCC_PREREQUISITE_ROWSETS           = "ERR_JCC_PREREQUISITE_ROWSETS";
  public static final String MSG_SINGLE_ISOLATION_HELP              = "MSG_SINGLE_ISOLATION_HELP";
  public static final String ERR_SINGLE_ISOLATION_NO_ISOLATION_LEVEL = "ERR_SINGLE_ISOLATION_NO_ISOLATION_LEVEL";
  public static final String ERR_SECTION_NUMBERS_NOT_IN_ORDER       = "ERR_SECTION_NUMBERS_NOT_IN_ORDER";
  public static final String ERR_PACKAGE_NAME_NOT_UNIQUE            = "ERR_PACKAGE_NAME_NOT_UNIQUE";
  public static final String ERR_PACKAGE_NAME_REQUIRED              = "ERR_PACKAGE_NAME_REQUIRED"; 
  public static final String ERR_DUP_CURSOR_DEFINED_IN_PACKAGE      = "ERR_DUP_CURSOR_DEFINED_IN_PACKAGE";
  public static final String ERR_INVALID_CONFIGURE_ACTION_OPTION    = "ERR_INVALID_CONFIGURE_ACTION_OPTION";
  public static final String ERR_REQUIRED_ELEMENT_NOT_PRESENT                     = "ERR_REQUIRED_ELEMENT_NOT_PRESENT";
  public static final String MSG_CLEAN_CONFIGURE_HELP               = "MSG_CLEAN_CONFIGURE_HELP";
  public static final String ERR_OUTPUT_PUREQUERY_XML_FILE_NAME_REQUIRED="ERR_OUTPUT_PUREQUERY_XML_FILE_NAME_REQUIRED";
    
  public static final String MSG_MERGE_ERR = "MSG_MERGE_ERR";
  public static final String MSG_MERGE_FAIL = "MSG_MERGE_FAIL";
  public static final String MSG_MERGE_FAIL2 = "MSG_MERGE_FAIL2";
  public static final String MSG_MERGE_FAIL_COUNT = "MSG_MERGE_FAIL_COUNT";  
  public static final String MSG_MERGE_RESULTS = "MSG_MERGE_RESULTS";    
  public static final String MSG_MERGE_SUCC = "MSG_MERGE_SUCC";
  public static final String MSG_MERGE_SUCC_COUNT = "MSG_MERGE_SUCC_COUNT";
  
  public static final String ERR_OUTPUT_PUREQUERY_XML_MERGE_ERROR_MESSAGE    = "ERR_OUTPUT_PUREQUERY_XML_MERGE_ERROR_MESSAGE";
  public static final String MSG_OUTPUT_PUREQUERY_XML_MERGE_HELP_MESSAGE     = "MSG_OUTPUT_PUREQUERY_XML_MERGE_HELP_MESSAGE";
  public static final String ERR_INPUT_PUREQUERY_XML_MERGE_ERROR_MESSAGE    = "ERR_INPUT_PUREQUERY_XML_MERGE_ERROR_MESSAGE";
  public static final String MSG_INPUT_PUREQUERY_XML_MERGE_HELP_MESSAGE     = "MSG_INPUT_PUREQUERY_XML_MERGE_HELP_MESSAGE";  
  public static final String ERR_INPUT_PUREQUERY_XML_GROUP_MERGE_ERROR_MESSAGE    = "ERR_INPUT_PUREQUERY_XML_GROUP_MERGE_ERROR_MESSAGE";
  public static final String MSG_INPUT_PUREQUERY_XML_GROUP_MERGE_HELP_MESSAGE     = "MSG_INPUT_PUREQUERY_XML_GROUP_MERGE_HELP_MESSAGE";
  public static final String ERR_SEED_FILE_ERROR_MESSAGE                       = "ERR_SEED_FILE_ERROR_MESSAGE";
  public static final String MSG_SEED_FILE_HELP_MESSAGE                        = "MSG_SEED_FILE_HELP_MESSAGE";
  
  public static final String MSG_CLEAN_CONFIGURE_ERROR                          = "MSG_CLEAN_CONFIGURE_ERROR";
  public static final String ERR_CURSOR_REFERENCE_IN_OTHER_PACKAGES             = "ERR_CURSOR_REFERENCE_IN_OTHER_PACKAGES";
  public final static String MSG_DUPLICATE_PACKAGE_NAME                         = "MSG_DUPLICATE_PACKAGE_NAME";
  public final static String ERR_FAIL_TO_PROCESS_GROUP_FILE                     = "ERR_FAIL_TO_PROCESS_GROUP_FILE";
  public final static String ERR_ILLEGAL_FILE_EXTENSION                         = "ERR_ILLEGAL_FILE_EXTENSION";
  public final static String ERR_ILLEGAL_FILE_CONTENTS                          = "ERR_ILLEGAL_FILE_CONTENTS";
  public final static String ERR_VERIFYING_FILE_CONTENTS                        = "ERR_VERIFYING_FILE_CONTENTS";
  public final static String ERR_INPUT_FILES_MISSING                            = "ERR_INPUT_FILES_MISSING";
  public final static String MSG_PROFILER_FINAL_PKG_CONFIGURED       = "MSG_PROFILER_FINAL_PKG_CONFIGURED";
  public final static String MSG_PKG_LIST                            = "MSG_PKG_LIST";
  public final static String MSG_DUPLICATE_CURSOR_NAME_IN_OTHER_PKG = "MSG_DUPLICATE_CURSOR_NAME_IN_OTHER_PKG";
  public final static String ERR_BASE_FILE_NOT_CONFIGURED = "ERR_BASE_FILE_NOT_CONFIGURED";
  public final static String ERR_BOTH_INPUT_FILE_OPTIONS_GIVEN = "ERR_BOTH_INPUT_FILE_OPTIONS_GIVEN";
  public final static String ERR_MERGE_ORIGIN_TYPES_NOT_SAME  = "ERR_MERGE_ORIGIN_TYPES_NOT_SAME";
  public final static String ERR_MERGE_ORIGIN_VERSIONS_NOT_SAME = "ERR_MERGE_ORIGIN_VERSIONS_NOT_SAME";
  public final static String MSG_BASEFILE_ATTRIBUTE_VALUE_SELECTED = "MSG_BASEFILE_ATTRIBUTE_VALUE_SELECTED";
  public final static String ERR_MERGE_ORIGIN_ENVIRONMENTS_NOT_SAME = "ERR_MERGE_ORIGIN_ENVIRONMENTS_NOT_SAME";
  public final static String MSG_MERGE_INPUT_FILE_NOT_IN_PATH   = "MSG_MERGE_INPUT_FILE_NOT_IN_PATH";
  public final static String ERR_INPUT_FILE_LIST_EMPTY          = "ERR_INPUT_FILE_LIST_EMPTY";
  public final static String MSG_TOOLING_BASE_FILE              = "MSG_TOOLING_BASE_FILE";
  public final static String MSG_MERGE_CURSOR_DECLARATION_NOT_FOUND_IN_BASEFILE   = "MSG_MERGE_CURSOR_DECLARATION_NOT_FOUND_IN_BASEFILE";
  public final static String ERR_ALLOWSTATICROWSETCURSOR_NOT_ALLOWED_XML = "ERR_ALLOWSTATICROWSETCURSOR_NOT_ALLOWED_XML";
  public final static String ERR_ALLOWSTATICROWSETCURSOR_NOT_ALLOWED_IMPL = "ERR_ALLOWSTATICROWSETCURSOR_NOT_ALLOWED_IMPL";
  public final static String MSG_ALLOWSTATICROWSETCURSORS_HELP = "MSG_ALLOWSTATICROWSETCURSORS_HELP";  
  /**
   * Value keys such as MSG_READONLY_VALUE go through the default-locale bundle first. The string
   * returned for the same key can therefore differ from one default locale to another.
   */
  public final static String MSG_READONLY_VALUE = "MSG_READONLY_VALUE";
  public final static String MSG_READONLYSCROLLABLE_VALUE = "MSG_READONLYSCROLLABLE_VALUE";
  public final static String MSG_READONLYFORWARDONLY_VALUE = "MSG_READONLYFORWARDONLY_VALUE";
  public final static String MSG_NEVER_VALUE = "MSG_NEVER_VALUE";
  /**
   * ERR_OPTIONVALUE_NOT_IN_PREDEFINED_VALUES1 and ERR_OPTIONVALUE_NOT_IN_PREDEFINED_VALUES2 are
   * two separate entries. The trailing digit is not an argument count or an index for getText.
   */
  public final static String ERR_OPTIONVALUE_NOT_IN_PREDEFINED_VALUES1 = "ERR_OPTIONVALUE_NOT_IN_PREDEFINED_VALUES1";
  public final static String ERR_OPTIONVALUE_NOT_IN_PREDEFINED_VALUES2 = "ERR_OPTIONVALUE_NOT_IN_PREDEFINED_VALUES2";
  public final static String ERR_REASON_NO_ROWSETS_NOTSELECT = "ERR_REASON_NO_ROWSETS_NOTSELECT";
  public final static String ERR_REASON_NO_ROWSETS_SELECTINTO = "ERR_REASON_NO_ROWSETS_SELECTINTO";
  public final static String ERR_REASON_NO_ROWSETS_UPDATABLE = "ERR_REASON_NO_ROWSETS_UPDATABLE";  
  public final static String ERR_REASON_NO_ROWSETS_LOBORXML = "ERR_REASON_NO_ROWSETS_LOBORXML";
  public final static String ERR_DETERMINING_IF_DB_SUPPORTS_ROWSETS = "ERR_DETERMINING_IF_DB_SUPPORTS_ROWSETS";
  public final static String ERR_GETHOLDABILITY_INVALID = "ERR_GETHOLDABILITY_INVALID";
  public final static String ERR_GETCONCURRENCY_INVALID = "ERR_GETCONCURRENCY_INVALID";
  public final static String ERR_GETTYPE_INVALID = "ERR_GETTYPE_INVALID";
  public final static String ERR_PACKAGE_HAS_ERROR = "ERR_PACKAGE_HAS_ERROR";
  
  public static final String MSG_PROFILER_JCC_WARN_ACCESS_RESOLUTION = "MSG_PROFILER_JCC_WARN_ACCESS_RESOLUTION";
  public static final String MSG_PROFILER_JCC_INITIAL_ACCESS_RESOLUTION = "MSG_PROFILER_JCC_INITIAL_ACCESS_RESOLUTION";
  public static final String ERR_CO_INVALID_INPUT_XML_FILE = "ERR_CO_INVALID_INPUT_XML_FILE";
  public static final String ERR_CO_INVALID_OUTPUT_XML_FILE = "ERR_CO_INVALID_OUTPUT_XML_FILE";
  public static final String ERR_CO_CAPTURE_FILE_CANNOT_WRITE = "ERR_CO_CAPTURE_FILE_CANNOT_WRITE";
  public static final String ERR_CO_CAPTURE_FILE_CANNOT_READ = "ERR_CO_CAPTURE_FILE_CANNOT_READ";
  public static final String ERR_PDQ_APP_PROPERTIES_FILE_CANNOT_LOAD = "ERR_PDQ_APP_PROPERTIES_FILE_CANNOT_LOAD";
  public static final String ERR_RETURN_TYPE_BAD_POSITIONED_UPDATE = "ERR_RETURN_TYPE_BAD_POSITIONED_UPDATE";
  
  public static final String MSG_PROFILER_JCC_WARN_CAPTURE_WITH_DEFER_PREPARE_ON = "MSG_PROFILER_JCC_WARN_CAPTURE_WITH_DEFER_PREPARE_ON";
  
  public static final String ERR_PROFILER_INVALID_SQL_STMT_LITERAL_SUBSTITUTION_VALUE = "ERR_PROFILER_INVALID_SQL_STMT_LITERAL_SUBSTITUTION_VALUE";
  public static final String ERR_PROFILER_LITERAL_SUBSTITUTION_ATTEMPT_FAILURE = "ERR_PROFILER_LITERAL_SUBSTITUTION_ATTEMPT_FAILURE"; 
  public static final String MSG_PROFILER_SQL_STMT_LITERAL_SUBSTITUTION = "MSG_PROFILER_SQL_STMT_LITERAL_SUBSTITUTION";
  public static final String ERR_PROFILER_ADD_BATCH_NOT_ALLOWED_IN_LITERAL_SUBSTITUTION = "ERR_PROFILER_ADD_BATCH_NOT_ALLOWED_IN_LITERAL_SUBSTITUTION";
  
  public static final String MSG_PROFILER_CURSOR_NAME_REUSE = "MSG_PROFILER_CURSOR_NAME_REUSE";
      
  public static final String MSG_PROFILER_JCC_WARN_WCO_STATEMENT2 = "MSG_PROFILER_JCC_WARN_WCO_STATEMENT2";
  /**
   * MessageFormat renders an argument that is neither a Number nor a Date through its toString. An
   * exception passed into a {n} slot therefore appears as its class name followed by its message.
   */
  public static final String MSG_CAUSED_BY = "MSG_CAUSED_BY";
  public static final String MSG_CAUSED_BY_PARAM = "MSG_CAUSED_BY_PARAM";
  public static final String MSG_MERGE_CURSOR_DECLARATION_NOT_FOUND_IN_BASEFILE2 = "MSG_MERGE_CURSOR_DECLARATION_NOT_FOUND_IN_BASEFILE2";
  public static final String MSG_MERGE_POS_AND_PREPARE_CURSORNAME_MISMATCH = "MSG_MERGE_POS_AND_PREPARE_CURSORNAME_MISMATCH";

  public static final String ERR_MERGE_LICENSE = "ERR_MERGE_LICENSE";
  public static final String ERR_CONFIGURE_LICENSE = "ERR_CONFIGURE_LICENSE";
  public static final String MSG_CLEAN_CONFIGURE_HELP2 = "MSG_CLEAN_CONFIGURE_HELP2";
  public static final String WARN_XML_SQL_OVERRIDING_IMPL_SQL = "WARN_XML_SQL_OVERRIDING_IMPL_SQL";
  public static final String ERR_UNRECOGNIZED_ANNOTATION = "ERR_UNRECOGNIZED_ANNOTATION";
  
  public static final String MSG_PROFILER_UPDATABLE_ROWSET_NOT_SUPPORTED_NOARGS = "MSG_PROFILER_UPDATABLE_ROWSET_NOT_SUPPORTED_NOARGS";
  public static final String MSG_PROFILER_UPDATABLE_ROWSET_NOT_SUPPORTED_ARGS = "MSG_PROFILER_UPDATABLE_ROWSET_NOT_SUPPORTED_ARGS";
  
  public static final String ERR_JCC_PREREQUISITE_ROWSETS_NEW   =  "ERR_JCC_PREREQUISITE_ROWSETS_NEW";
  public static final String ERR_JCC_PREREQUISITE_NOT_MET_NEW   =  "ERR_JCC_PREREQUISITE_NOT_MET_NEW";
  public static final String MSG_ALLOWSTATICROWSETCURSORS_HELP_NEW   = "MSG_ALLOWSTATICROWSETCURSORS_HELP_NEW";
  
  public static final String MSG_MERGE_START_PROCESSING = "MSG_MERGE_START_PROCESSING";
  public static final String MSG_MERGE_SUMMARY = "MSG_MERGE_SUMMARY";
  public static final String MSG_MERGE_SUMMARY2 = "MSG_MERGE_SUMMARY2";
  public static final String MSG_MERGE_TOTAL_STMT_IN_FILE = "MSG_MERGE_TOTAL_STMT_IN_FILE";
  public static final String MSG_MERGE_TOTAL_STMTS = "MSG_MERGE_TOTAL_STMTS";    
  public static final String MSG_MERGE_UNIQUE_STMT = "MSG_MERGE_UNIQUE_STMT";    
  public static final String MSG_MERGE_DUPE_STMT  = "MSG_MERGE_DUPE_STMT";      
  public static final String MSG_MERGE_SKIPPED_STMT = "MSG_MERGE_SKIPPED_STMT";
  public static final String MSG_MERGE_NUM_STMT_OUT = "MSG_MERGE_NUM_STMT_OUT";
  public static final String MSG_IC_CURSOR_DECLARATION_NOT_FOUND = "MSG_IC_CURSOR_DECLARATION_NOT_FOUND";
  public static final String ERR_ARGS_MULTIVALUE_AS_SINGLEVALUE = "ERR_ARGS_MULTIVALUE_AS_SINGLEVALUE";
  public static final String ERR_ARGS_MULTIVALUES_FOR_SINGLEVALUE = "ERR_ARGS_MULTIVALUES_FOR_SINGLEVALUE";
  public static final String ERR_ARG_VALUES = "ERR_ARG_VALUES";
  public static final String ERR_MULT_INTERFACES_WITH_ROOTPKG_NEW = "ERR_MULT_INTERFACES_WITH_ROOTPKG_NEW";
  public static final String ERR_MULT_PUREQUERYXML_WITH_ROOTPKG_NEW = "ERR_MULT_PUREQUERYXML_WITH_ROOTPKG_NEW";
  public static final String ERR_OPTION_NOT_ALLOWED_ON_CMDLINE_WITH_ARTIFACT_OPTIONS_FILE_2 = "ERR_OPTION_NOT_ALLOWED_ON_CMDLINE_WITH_ARTIFACT_OPTIONS_FILE_2";
  public static final String ERR_FINAL_PACKAGE_HAS_ERROR = "ERR_FINAL_PACKAGE_HAS_ERROR";
  
  public static final String MSG_BIND_VERIFY_FAIL = "MSG_BIND_VERIFY_FAIL";
  public static final String MSG_BIND_VERIFY_FAIL2 = "MSG_BIND_VERIFY_FAIL2";
  
  
  public static final String ERR_PUREQUERYXML_INVALID_NAME = "ERR_PUREQUERYXML_INVALID_NAME";
  public static final String ERR_PUREQUERYXML_INVALID_NONAME = "ERR_PUREQUERYXML_INVALID_NONAME";
  public static final String MSG_BIND_ERR_TOP_10 = "MSG_BIND_ERR_TOP_10";  
  public static final String MSG_PROFILER_JCC_OUTPUTPUREQUERYXML = "MSG_PROFILER_JCC_OUTPUTPUREQUERYXML";
  public static final String MSG_PROFILER_JCC_CAPTUREDONLY = "MSG_PROFILER_JCC_CAPTUREDONLY";
  public static final String MSG_PROFILER_JCC_ENABLEDYNAMICSQLREPLACEMENT = "MSG_PROFILER_JCC_ENABLEDYNAMICSQLREPLACEMENT";  
  public static final String MSG_PDQPROPERTY_QUERYTIMEOUTINSECONDS = "MSG_PDQPROPERTY_QUERYTIMEOUTINSECONDS";  
  public static final String MSG_PDQPROPERTY_MAXRESULTROWS = "MSG_PDQPROPERTY_MAXRESULTROWS"; 
  public static final String MSG_PDQPROPERTY_PROPERTY_IS_ONLY_GLOBAL = "MSG_PDQPROPERTY_PROPERTY_IS_ONLY_GLOBAL";
  public static final String MSG_NOTHING_SPECIFIED_BINDER = "MSG_NOTHING_SPECIFIED_BINDER";
  public static final String ERR_PROFILER_ADDBATCH_NOT_ALLOWED_WITH_SINGLE_PARAMS = "ERR_PROFILER_ADDBATCH_NOT_ALLOWED_WITH_SINGLE_PARAMS";
  
  public static final String MSG_VERIFY_PACKAGES_NO_PACKAGES = "MSG_VERIFY_PACKAGES_NO_PACKAGES";
  public static final String MSG_PROFILER_JCC_ERROR_ATOMIC_MRI_NOT_SUPPORTED = "MSG_PROFILER_JCC_ERROR_ATOMIC_MRI_NOT_SUPPORTED";
  
  
  public static final String ERR_OPTIONSFILE_PROCESSING_INCORRECT = "ERR_OPTIONSFILE_PROCESSING_INCORRECT";
  public static final String ERR_XML_ORIGIN_IN_BASE_NOT_SUP = "ERR_XML_ORIGIN_IN_BASE_NOT_SUP";
  public static final String ERR_XML_ORIGIN_NOT_SUP_SKIPPED = "ERR_XML_ORIGIN_NOT_SUP_SKIPPED";
  public static final String MSG_PROFILER_JCC_ERROR_NON_MRI_MERGE_NOT_SUPPORTED = "MSG_PROFILER_JCC_ERROR_NON_MRI_MERGE_NOT_SUPPORTED";
  public static final String ERR_PROFILER_INCREMENTAL_CAPTURE_WITH_NO_INPUT = "ERR_PROFILER_INCREMENTAL_CAPTURE_WITH_NO_INPUT";
  
  public static final String ERR_NULL_CURSORNAME = "ERR_NULL_CURSORNAME";
  
  public final static String MSG_PROFILER_GET_SPECIAL_REGISTER_CALLED = "MSG_PROFILER_GET_SPECIAL_REGISTER_CALLED";
  
  public static final String MSG_IGNORING_NOTINTERFACE = "MSG_IGNORING_NOTINTERFACE";    
  public static final String MSG_IGNORING_NOTPUREQUERYXML = "MSG_IGNORING_NOTPUREQUERYXML";
  public static final String MSG_IGNORING_NOTINTERFACE_NOTPUREQUERYXML = "MSG_IGNORING_NOTINTERFACE_NOTPUREQUERYXML";
  public static final String MSG_BEGIN_BIND_ARTIFACT = "MSG_BEGIN_BIND_ARTIFACT";
  public static final String MSG_BEGIN_BIND_PACKAGE = "MSG_BEGIN_BIND_PACKAGE";

  public static final String MSG_COMPLETED_WITH_ERRORS_BIND_PACKAGE = "MSG_COMPLETED_WITH_ERRORS_BIND_PACKAGE";
  public static final String MSG_COMPLETED_WITH_WARNINGS_BIND = "MSG_COMPLETED_WITH_WARNINGS_BIND";
  public static final String MSG_COMPLETED_WITH_WARNINGS_BIND_ARTIFACT = "MSG_COMPLETED_WITH_WARNINGS_BIND_ARTIFACT";
  public static final String MSG_COMPLETED_WITH_WARNINGS_BIND_PACKAGE = "MSG_COMPLETED_WITH_WARNINGS_BIND_PACKAGE";

  public static final String MSG_FAILURE_BIND_GENERATEDBRM_FAIL = "MSG_FAILURE_BIND_GENERATEDBRM_FAIL";
  public static final String MSG_FAILURE_BIND_GENERATEDBRM_FAIL_ARTIFACT = "MSG_FAILURE_BIND_GENERATEDBRM_FAIL_ARTIFACT";
  public static final String MSG_FAILURE_BIND_GENERATEDBRM_FAIL_PACKAGE = "MSG_FAILURE_BIND_GENERATEDBRM_FAIL_PACKAGE";
  /**
   * getText adds no punctuation, spacing or line breaks around a message. Any colon or trailing
   * space has to be part of the bundle text itself.
   */
  public static final String MSG_FAILURE_BIND_NO_COLON = "MSG_FAILURE_BIND_NO_COLON";
  public static final String MSG_FAILURE_BIND_PACKAGE = "MSG_FAILURE_BIND_PACKAGE";
  public static final String MSG_FAILURE_BIND_VERIFY_SINGLE_PACKAGE = "MSG_FAILURE_BIND_VERIFY_SINGLE_PACKAGE";
  public static final String MSG_FAILURE_GENERATOR_NO_COLON = "MSG_FAILURE_GENERATOR_NO_COLON";
  public static final String MSG_FAILURE_MERGE_ARTIFACT = "MSG_FAILURE_MERGE_ARTIFACT";
  public static final String MSG_FAILURE_MERGE_NO_COLON = "MSG_FAILURE_MERGE_NO_COLON";
  public static final String MSG_SKIP_BINDER_ARTIFACT = "MSG_SKIP_BINDER_ARTIFACT";
  public static final String MSG_SKIP_BINDER_PACKAGE = "MSG_SKIP_BINDER_PACKAGE";
  public static final String MSG_SKIP_CONFIGURE_ARTIFACT = "MSG_SKIP_CONFIGURE_ARTIFACT";
  public static final String MSG_SKIP_GENERATOR_ARTIFACT = "MSG_SKIP_GENERATOR_ARTIFACT";
  public static final String MSG_SKIP_MERGE_ARTIFACT = "MSG_SKIP_MERGE_ARTIFACT";
  public static final String MSG_START_BIND_VERIFY_DETAIL_PACKAGE = "MSG_START_BIND_VERIFY_DETAIL_PACKAGE";
  public static final String MSG_START_BIND_VERIFY_SUMMARY_PACKAGE = "MSG_START_BIND_VERIFY_SUMMARY_PACKAGE";
  public static final String MSG_SUCCESS_BIND_GENERATEDBRM_ARTIFACT = "MSG_SUCCESS_BIND_GENERATEDBRM_ARTIFACT";
  public static final String MSG_SUCCESS_BIND_GENERATEDBRM_PACKAGE = "MSG_SUCCESS_BIND_GENERATEDBRM_PACKAGE";
  public static final String MSG_SUCCESS_BIND_PACKAGE = "MSG_SUCCESS_BIND_PACKAGE";
  /**
   * MessageFormat places arguments by index. The same index may appear twice in one text, and
   * indexes may appear in any order, so translated entries can reorder totals without any change
   * to the arguments.
   */
  public static final String MSG_TOTAL_COMPLETED_WITH_ERRORS_BIND = "MSG_TOTAL_COMPLETED_WITH_ERRORS_BIND";
  public static final String MSG_TOTAL_COMPLETED_WITH_WARNINGS_BIND = "MSG_TOTAL_COMPLETED_WITH_WARNINGS_BIND";
  public static final String MSG_TOTAL_FAILURE_BIND = "MSG_TOTAL_FAILURE_BIND";
  public static final String MSG_TOTAL_NOTHING_SPECIFIED_BIND = "MSG_TOTAL_NOTHING_SPECIFIED_BIND";
  public static final String MSG_TOTAL_NOTHING_SPECIFIED_CONFIGURE_MERGE = "MSG_TOTAL_NOTHING_SPECIFIED_CONFIGURE_MERGE";
  public static final String MSG_TOTAL_NOTHING_SPECIFIED_GENERATOR = "MSG_TOTAL_NOTHING_SPECIFIED_GENERATOR";
  public static final String MSG_TOTAL_SKIP = "MSG_TOTAL_SKIP";
  public static final String MSG_TOTAL_SUCCESS_BIND = "MSG_TOTAL_SUCCESS_BIND";
  public static final String ERR_PACKAGE_NOT_FOUND = "ERR_PACKAGE_NOT_FOUND";
  public static final String ERR_PACKAGE_NOT_BINDABLE = "ERR_PACKAGE_NOT_BINDABLE";
  public static final String ERR_NO_PACKAGES_BINDABLE = "ERR_NO_PACKAGES_BINDABLE";
  public static final String ERR_GENERATED_CODE_NOT_RECORDED_CORRECTLY = "ERR_GENERATED_CODE_NOT_RECORDED_CORRECTLY";
  public static final String ERR_OPTION_IS_PDQXML_BUT_NAME_IS_INTERFACE = "ERR_OPTION_IS_PDQXML_BUT_NAME_IS_INTERFACE";
  public static final String ERR_OPTION_IS_INTERFACE_BUT_NAME_IS_PDQXML = "ERR_OPTION_IS_INTERFACE_BUT_NAME_IS_PDQXML";
  public static final String ERR_OPTION_IS_WRONG_TYPE_GENERIC = "ERR_OPTION_IS_WRONG_TYPE_GENERIC";
  public static final String ERR_PACKAGE_NAME_NOT_ALLOWED_IN_OPTIONS_FILE_LINE = "ERR_PACKAGE_NAME_NOT_ALLOWED_IN_OPTIONS_FILE_LINE";
  public static final String ERR_PACKAGE_NAME_NOT_ALLOWED_IN_VALUE_OF_COMMAND_LINE_OPTION = "ERR_PACKAGE_NAME_NOT_ALLOWED_IN_VALUE_OF_COMMAND_LINE_OPTION";
  public static final String ERR_PACKAGE_NAME_NOT_ALLOWED_IN_TOOLING_METHOD_INVOCATION = "ERR_PACKAGE_NAME_NOT_ALLOWED_IN_TOOLING_METHOD_INVOCATION";
  public static final String ERR_OUTPUTPUREQUERYXML_AS_OPTIONS_IN_ARTIFACT_OPTIONS_FILE = "ERR_OUTPUTPUREQUERYXML_AS_OPTIONS_IN_ARTIFACT_OPTIONS_FILE";
  public static final String ERR_XML_ORIGIN_NOT_SUP2 = "ERR_XML_ORIGIN_NOT_SUP2";

  public static final String ERR_ENVIRONMENTCLEANUP = "ERR_ENVIRONMENTCLEANUP";
  public static final String ERR_ARTIFACTNAME_AND_TYPE_NOT_SPECIFIED = "ERR_ARTIFACTNAME_AND_TYPE_NOT_SPECIFIED";
  public static final String ERR_NOT_SHOWING_ALL_RESULTS = "ERR_NOT_SHOWING_ALL_RESULTS";
  public static final String ERR_TOOL_METHOD_INVOKED_FOR_INVALID_ARTIFACT_TYPE = "ERR_TOOL_METHOD_INVOKED_FOR_INVALID_ARTIFACT_TYPE";
  public static final String ERR_TOOL_METHOD_INVOKED_FOR_DEFAULTOPTIONS = "ERR_TOOL_METHOD_INVOKED_FOR_DEFAULTOPTIONS";
  public static final String ERR_ARTIFACTS_AS_OPTIONS_IN_ARTIFACT_OPTIONS_FILE_INTERFACE = "ERR_ARTIFACTS_AS_OPTIONS_IN_ARTIFACT_OPTIONS_FILE_INTERFACE";
  public static final String ERR_ARTIFACTS_AS_OPTIONS_IN_ARTIFACT_OPTIONS_FILE_IMPL = "ERR_ARTIFACTS_AS_OPTIONS_IN_ARTIFACT_OPTIONS_FILE_IMPL";
  public static final String ERR_ARTIFACTS_AS_OPTIONS_IN_ARTIFACT_OPTIONS_FILE_PDQXML = "ERR_ARTIFACTS_AS_OPTIONS_IN_ARTIFACT_OPTIONS_FILE_PDQXML";
  public static final String ERR_IMPLS_WITH_OPTIONS_FILE = "ERR_IMPLS_WITH_OPTIONS_FILE";
  public static final String ERR_BINDER_INTERFACE_XMLFILE_REQ = "ERR_BINDER_INTERFACE_XMLFILE_REQ";
  public static final String ERR_ARCHIVE_UNKNOWN_EXTENSION = "ERR_ARCHIVE_UNKNOWN_EXTENSION";
  public static final String ERR_GENERAL_ERROR = "ERR_GENERAL_ERROR";
  public static final String WARN_OPTION_DEPRECATED = "WARN_OPTION_DEPRECATED";
  
  //////Database Info related///////
  public final static String MSG_JDBC_URL = "MSG_JDBC_URL";    
  /**
   * When the default-locale chain lacks some keys, those lookups fall back to the US bundle while
   * the others stay translated. Output built from several keys can therefore mix languages.
   */
  public final static String MSG_DATABASE_PRODUCT_NAME = "MSG_DATABASE_PRODUCT_NAME";
  public final static String MSG_DATABASE_PRODUCT_VERSION = "MSG_DATABASE_PRODUCT_VERSION";
  public final static String MSG_DATABASE_MAJOR_VERSION = "MSG_DATABASE_MAJOR_VERSION";    
  public final static String MSG_DATABASE_MINOR_VERSION = "MSG_DATABASE_MINOR_VERSION";
  public final static String MSG_USERNAME = "MSG_USERNAME";
  public final static String MSG_DRIVER_NAME = "MSG_DRIVER_NAME";
  public final static String MSG_DRIVER_VERSION = "MSG_DRIVER_VERSION";    
  public final static String MSG_DRIVER_MAJOR_VERSION = "MSG_DRIVER_MAJOR_VERSION";
  public final static String MSG_DRIVER_MINOR_VERSION = "MSG_DRIVER_MINOR_VERSION";
  public final static String MSG_CLIENT_USER = "MSG_CLIENT_USER";
  public final static String MSG_CLIENT_WORKSTATION = "MSG_CLIENT_WORKSTATION";    
  public final static String MSG_CLIENT_APPLICATION_INFORMATION = "MSG_CLIENT_APPLICATION_INFORMATION";
  public final static String MSG_CLIENT_ACCOUNTING_INFORMATION = "MSG_CLIENT_ACCOUNTING_INFORMATION";
  public final static String MSG_CLIENT_PROGRAM_ID = "MSG_CLIENT_PROGRAM_ID";
  public final static String MSG_CURRENT_PACKAGE_SET = "MSG_CURRENT_PACKAGE_SET";    
  public final static String MSG_CURRENT_PACKAGE_PATH = "MSG_CURRENT_PACKAGE_PATH";
  public final static String MSG_IS_DB2_GATEWAY_CONNECTION = "MSG_IS_DB2_GATEWAY_CONNECTION";
  public final static String MSG_CMX_PROPS = "MSG_CMX_PROPS";
  public final static String MSG_CONNECTION_INFO = "MSG_CONNECTION_INFO";    
    
  public static final String ERR_NOMETADATA_FOR_HANDLER = "ERR_NOMETADATA_FOR_HANDLER";
  public final static String MSG_ALLOWSTATICROWSETCURSORS_HELP2 = "MSG_ALLOWSTATICROWSETCURSORS_HELP2";
  public final static String ERR_BASE_FILE_ERROR_MESSAGE = "ERR_BASE_FILE_ERROR_MESSAGE";
  public final static String MSG_BASE_FILE_HELP_MESSAGE = "MSG_BASE_FILE_HELP_MESSAGE";
  public static final String MSG_CLEAN_CONFIGURE_HELP3 = "MSG_CLEAN_CONFIGURE_HELP3";
  public static final String MSG_DATA_HELP2 = "MSG_DATA_HELP2";
  public static final String MSG_DIFFONLY_HELP2 = "MSG_DIFFONLY_HELP2";
  public static final String MSG_INPUT_PUREQUERY_XML_GROUP_MERGE_HELP_MESSAGE2 = "MSG_INPUT_PUREQUERY_XML_GROUP_MERGE_HELP_MESSAGE2";
  public static final String MSG_INPUT_PUREQUERY_XML_MERGE_HELP_MESSAGE2 = "MSG_INPUT_PUREQUERY_XML_MERGE_HELP_MESSAGE2";
  public static final String MSG_MARKDDLFORBIND_HELP2 = "MSG_MARKDDLFORBIND_HELP2";
  public static final String MSG_OPTIONS_FILE_BINDER_HELP2 = "MSG_OPTIONS_FILE_BINDER_HELP2";
  public static final String MSG_OUTPUT_PUREQUERY_XML_MERGE_HELP_MESSAGE2 = "MSG_OUTPUT_PUREQUERY_XML_MERGE_HELP_MESSAGE2";
  public static final String MSG_PUREQUERYXML_BINDER_HELP2 = "MSG_PUREQUERYXML_BINDER_HELP2";
  public static final String MSG_PUREQUERYXML_CONFIGURE_HELP2 = "MSG_PUREQUERYXML_CONFIGURE_HELP2";
  public static final String MSG_ROOTPATH_ERROR_MESSAGE2 = "MSG_ROOTPATH_ERROR_MESSAGE2";
  public static final String MSG_ROOTPATH_HELP2 = "MSG_ROOTPATH_HELP2";
  public static final String MSG_SHOW_DETAILS_HELP2 = "MSG_SHOW_DETAILS_HELP2";
  public static final String MSG_SINGLE_ISOLATION_HELP2 = "MSG_SINGLE_ISOLATION_HELP2";
  public static final String MSG_TRACEFILE_HELP2 = "MSG_TRACEFILE_HELP2";
  public static final String MSG_TRACELEVEL_HELP2 = "MSG_TRACELEVEL_HELP2";
  public static final String MSG_USERCP_HELP2 = "MSG_USERCP_HELP2";
  public static final String MSG_VERIFY_PKG_EXISTS_HELP2 = "MSG_VERIFY_PKG_EXISTS_HELP2";
  
  public final static String MSG_PDQPROPERTY_CAPTURED_ONLY = "MSG_PDQPROPERTY_CAPTURED_ONLY";
  public final static String MSG_PDQPROPERTY_ENABLE_DYNAMIC_SQL_REPLACEMENT = "MSG_PDQPROPERTY_ENABLE_DYNAMIC_SQL_REPLACEMENT";
  public final static String MSG_PDQPROPERTY_MAX_RESULT_ROWS = "MSG_PDQPROPERTY_MAX_RESULT_ROWS";  
  public static final String MSG_PDQPROPERTY_MAX_STACK_TRACES_CAPTURED = "MSG_PDQPROPERTY_MAX_STACK_TRACES_CAPTURED";
  public static final String MSG_PDQPROPERTY_PUREQUERYXML = "MSG_PDQPROPERTY_PUREQUERYXML";  
  public static final String MSG_PDQPROPERTY_QUERY_TIMEOUT_IN_SECONDS = "MSG_PDQPROPERTY_QUERY_TIMEOUT_IN_SECONDS";
  public static final String MSG_PDQPROPERTY_TRACE_FILE = "MSG_PDQPROPERTY_TRACE_FILE";
  public static final String ERR_ALLOWSTATICROWSETCURSOR_NOT_ALLOWED_XML_AUTO = "ERR_ALLOWSTATICROWSETCURSOR_NOT_ALLOWED_XML_AUTO";  
  public final static String ERR_UNABLE_TO_INIT_DOM = "ERR_UNABLE_TO_INIT_DOM";
  public final static String MSG_MERGE_REPLACE_NOT_DONE = "MSG_MERGE_REPLACE_NOT_DONE";
  public final static String MSG_MERGE_STATUS_FINAL = "MSG_MERGE_STATUS_FINAL";
  /**
   * ERR_MERGE_STATUS_FINAL and MSG_MERGE_STATUS_FINAL differ only in their prefix, so they look up
   * two different entries.
   */
  public final static String ERR_MERGE_STATUS_FINAL = "ERR_MERGE_STATUS_FINAL";

  /**
   * Resolves a key to display text in three tiers. The default-locale bundle is searched first,
   * including its parent bundles. Only a MissingResourceException moves the lookup on to the
   * Locale.US bundle, and if that also misses, the key itself is returned unformatted with the
   * arguments dropped. A null key makes getString throw NullPointerException, and a pattern
   * MessageFormat cannot parse throws IllegalArgumentException; neither is caught here.
   */
  public static String getText(String key, Object ...arguments) {
    try {
      // MessageFormat fills {0}, {1} and so on from the arguments in order. With the text "Found
      // {0} rows" and the argument 3, the result is "Found 3 rows". An index with no matching
      // argument stays in the output as literal text such as {1}, extra arguments are ignored, and
      // a null argument prints as null.
      return MessageFormat.format(bundle.getString(key), arguments);
    } catch (MissingResourceException e) {
      // Reached only when the default-locale chain has no entry for the key. Both bundles end
      // their parent chain in the bundle for the base name, so this second lookup can succeed only
      // through a US or English bundle that holds the key.
      try{
        return MessageFormat.format(defaultBundle.getString(key), arguments);
      } catch (MissingResourceException ee) {
        // Returning the key means a missing entry never produces null or an exception for the
        // caller. Because every constant's value equals its name, the user then sees text such as
        // ERR_NO_RS in place of a message.
        return key;
      }
    }
  }
  /**
   * Wraps target into lines of at most maxLineWidth characters where the break points allow. The
   * result starts with prefix, and every later line starts with XmlTags.CRLF followed by prefix. A
   * break point sits just after each space and each '|', and the delimiter stays at the end of the
   * piece it closes. The width counts characters of target only, not the prefix. A null target
   * returns null.
   */
  public static final String getMultiLine(String target, int maxLineWidth, String prefix){
    if(target == null){
      return null;
    }
    // The separator is whatever XmlTags.CRLF holds. It is copied into newLine here so the prefix
    // can be appended once, rather than at every break.
    String newLine = XmlTags.CRLF;
    // A null prefix is replaced with the empty string. Otherwise string concatenation would append
    // the word null to every line break, and new StringBuilder(null) would throw
    // NullPointerException.
    if(prefix == null){
      prefix = "";
    }
    newLine += prefix;

    // The first line gets the prefix directly, with no separator before it; later lines get theirs
    // through newLine.
    StringBuilder outMsg = new StringBuilder(prefix);
    // curPos is the number of target characters already placed on the current output line. It is
    // counted from the raw pieces before trimLeft, so leading spaces removed from a piece still
    // count against the width.
    int curPos = 0;
    // breakPos holds the index of the next space or '|' at or after lastPos, or -1 when none
    // remains.
    int breakPos = 0;
    // lastPos is the start of the next piece not yet written. It is set to -1 after the final
    // piece so the loop ends.
    int lastPos = 0;
    // Each pass either writes one piece, or writes only a line break and leaves that piece for the
    // next pass. A break-only pass resets curPos to 0, so the following pass always writes the
    // piece, either because it fits or through the oversized branch. The loop therefore always
    // ends.
    while (lastPos != -1) {
      // Both delimiters are searched from lastPos on each pass. A '|' is a break point just like a
      // space, so "a|b" can split between the '|' and the b.
      int posSpace = target.indexOf(' ', lastPos);
      int posBar = target.indexOf('|', lastPos);
      // Four cases pick the nearer delimiter: none found gives -1, both found takes the smaller
      // index, and otherwise the one that was found is used. For "ab c|d" searched from 0, the
      // space is at 2 and the bar at 4, so breakPos is 2.
      if (posSpace == -1 && posBar == -1) {
        breakPos = -1;
      } else if (posSpace > -1 && posBar > -1) {
       // Repeats the two indexOf searches already stored in posSpace and posBar, so the result
       // equals Math.min(posSpace, posBar).
       breakPos = Math.min(target.indexOf(' ', lastPos), target.indexOf('|', lastPos));
      } else if (posSpace == -1) {
        breakPos = posBar;
      } else {
        breakPos = posSpace;
      }
      // With no delimiter left, the rest of target is one unbreakable piece. It goes on the
      // current line if its length fits the room left, maxLineWidth minus curPos, and otherwise on
      // a new line, even when it is wider than a whole line.
      if (breakPos == -1) {
        //Last chunk
        if (target.length() - lastPos > (maxLineWidth - curPos)) {
          //Too big for current line
          outMsg.append(newLine).append(trimLeft(target.substring(lastPos)));
        } else {
          //Plenty of room left for last part
          outMsg.append(trimLeft(target.substring(lastPos)));
        }
        // Setting lastPos to -1 is the only way the while condition stops the loop; the other exit
        // is the break below, taken once every character has been written.
        lastPos = breakPos;
      } else {
        // A piece wider than the whole width, met at the start of a line, is written anyway so
        // that the loop makes progress, and a line break follows at once. With width 5 and an
        // empty prefix, "abcdefgh ij" gives "abcdefgh ", then a line break, then "ij", because the
        // 2 remaining characters fit the room of 5.
        if(curPos == 0 && ((breakPos + 1) - lastPos > maxLineWidth)) {
          outMsg.append(trimLeft(target.substring(lastPos, breakPos + 1)));
          lastPos = breakPos + 1;
          outMsg.append(newLine);
          curPos = 0;
        }else if (curPos + ((breakPos + 1) - lastPos) > maxLineWidth) {
          // The piece does not fit after what is already on the line, so only a line break is
          // written and curPos is reset. lastPos is left unchanged, so the next pass places this
          // same piece at the start of the new line.
          outMsg.append(newLine);
          curPos = 0;
        } else {
          // The piece fits on the current line, so its raw length, including the trailing
          // delimiter, is added to curPos. Tracing "aaa bbb cccc" at width 8 with prefix "> ":
          // "aaa " brings curPos to 4, and "bbb " brings it to 8, which equals the width and is
          // still allowed. The last piece "cccc" needs 4 with 0 room left, so the result is "> aaa
          // bbb ", then CRLF, then "> cccc".
          curPos += (breakPos + 1) - lastPos;
          outMsg.append(trimLeft(target.substring(lastPos, breakPos + 1)));
          lastPos = breakPos + 1;
        }
        // Stops when the piece just written ended with a delimiter at the very end of target, as
        // in "ab ". Without this check the next pass would find no delimiter and append an empty
        // last piece.
        if (lastPos >= target.length()) {
          break;
        }
      }
    }
    // Trailing delimiters stay in the output, so a line can end with a space or a '|'; only the
    // leading spaces of each piece are removed.
    return outMsg.toString();
  }

  /**
   * Strips leading space characters only. Unlike String.trim, it keeps tabs and other whitespace
   * and leaves trailing spaces untouched. A null input returns null.
   */
  private static String trimLeft(String inString) {
    if (inString == null) {
      return null;
    }
    // The startsWith test skips the scan and the substring call when there is no leading space,
    // and then returns the same String instance it was given.
    if (inString.startsWith(" ")) {
      int i = 0;
      // i stops at the first character that is not a space, or at the length. So "   x" gives i =
      // 3 and the result "x", while "   " gives i = 3 and the empty string.
      while (i < inString.length() && inString.charAt(i) == ' ') {
        i++;
      }
      inString = inString.substring(i);
    }

    return inString;
  }

  
  /**
   * For TVT testing of all messages. 
   */
  public static void main (String[] args)
  {
    // Keys come from the default-locale bundle, so running this under a different default locale
    // prints and checks that locale's text.
    System.out.println("TVT Test output is starting. Please read and verify messages below.");
    System.out.println("----------------------------------------");
    
    try {
    
      // getKeys also returns keys inherited from parent bundles, so entries present only in the
      // base bundle are printed too. The order follows the bundle's enumeration and is not sorted.
      Enumeration<String> keys=bundle.getKeys();
      while(keys.hasMoreElements())
      {
        String key=keys.nextElement();
        // Each key has its own try block, so a malformed pattern, which makes MessageFormat throw
        // IllegalArgumentException, is reported together with its key and the loop moves on to the
        // remaining keys.
        try {
          // getText is called with no arguments, so every {n} placeholder prints literally,
          // showing where values would go. The text still passes through MessageFormat, so
          // apostrophe quoting is applied just as it would be at run time.
          System.out.println(Messages.getText(key));
          System.out.println();
        } catch (Exception e) {
          System.out.println("Error with key: "+key);
          e.printStackTrace();
        }
      }
      
      System.out.println("----------------------------------------");
      System.out.println("TVT Test output is complete. Please read and verify above messages.");
      // Blocks until input arrives on standard input, which keeps the console open until the
      // reader presses Enter. An IOException here goes to the outer handler.
      System.in.read();
    } catch (Throwable t) {
      // Catching Throwable means a failure outside the per-key handling is printed with its stack
      // trace instead of ending main with an uncaught exception.
      t.printStackTrace();
    }
    
  }

}
