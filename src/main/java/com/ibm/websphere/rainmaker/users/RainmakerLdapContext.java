/*
 * Authenticates users and looks up user and group entries in an LDAP directory through one JNDI
 * DirContext held per instance, with settings read from the /config/security/userservice/ldap
 * configuration. open binds either with the configured service account (blank ID and credential)
 * or as the user. In fixed mode the user's DN is built from a configured RDN pattern; in flex mode
 * it is found by an anonymous search. A successful path yields a PrincipalImpl carrying the login
 * ID and DN. getUserDn and getGroupSubject search on the context already held, opening a
 * service-account context first when none exists. DNs found by search go into a static cache keyed
 * by trimmed, lower-cased login ID, which all instances share and which only removeUserDnFromCache
 * clears.
 */
package com.ibm.websphere.rainmaker.users;

import java.text.MessageFormat;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Rdn;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.core.security.PrincipalImpl;
import zero.core.security.userservice.UserServiceException;
import zero.core.security.util.XOREncoder;

public class RainmakerLdapContext {

    protected static final String CLASS_NAME = RainmakerLdapContext.class.getCanonicalName();
    protected static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.security.userservice.resource.messages");
    /**
     * The one live connection of this instance; null means closed, which is the whole test isOpen
     * applies. open, createContext, close and searchUserDnInFlexMode replace or clear it, so each
     * later call works on whatever context the last of them left behind.
     */
    protected DirContext dirCtxt = null;
    /**
     * These three settings are read once in the constructor and passed unchanged into every
     * context createContext builds, so a configuration change reaches only instances created
     * afterwards.
     */
    protected String initialContextFactory = null;
    protected String providerUrl = null;
    /**
     * Also decides in createContext whether blank credentials fall back to the configured service
     * account: that happens only for "simple"; with "none" an empty principal and credential are
     * sent.
     */
    protected String securityAuthentication = null;

    /*
     * Caches the user DN per lower-cased login ID. Entries are never evicted on their own;
     * if user DN attributes are modified in LDAP, removeUserDnFromCache must be called.
     */
    private static final Map<String, String> USER_DN_CACHE = new ConcurrentHashMap<String, String>();

    /**
     * The constructor. It reads the JNDI configuration information.
     */
    public RainmakerLdapContext() {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "RainmakerLDAPContext");
        }

        initialContextFactory = (String) GlobalContext.zget("/config/security/userservice/ldap#jndiInitialContextFactory");
        providerUrl = (String) GlobalContext.zget("/config/security/userservice/ldap#jndiProviderUrl");
        securityAuthentication = (String) GlobalContext.zget("/config/security/userservice/ldap#jndiSecurityAuthentication");
        // Any value other than "none" or "simple" is only logged as a warning; construction still
        // completes and the value is still used for each bind.
        if (!("none".equals(securityAuthentication) || "simple".equals(securityAuthentication))) {

            LogHelper.log(logger, Level.WARNING, CLASS_NAME, "RainmakerLdapContext", "LOGKEY_LDAPBASED_CONFIG_ERROR_SECURITYAUTHENTICATION");

        }

        if (logger.isLoggable(Level.FINEST)) {
            Object[] argumentArray = { CLASS_NAME, toString() };
            LogHelper.log(logger, Level.FINE, CLASS_NAME, "RainmakerLdapContext", "\"{0}\" was instantiated with following spec.:\n{1}", argumentArray);
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "RainmakerLDAPContext");
        }
    }

    /**
     * It created a NamingEnumeration based LDAP query.
     * 
     * @param groupName
     *            Must not be null.
     * @return
     * @throws NamingException
     * @throws UserServiceException
     */
    public NamingEnumeration<SearchResult> getGroupSubject(String groupName) throws NamingException, UserServiceException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "getGroupSubject", groupName);
        }

        NamingEnumeration<SearchResult> answer = null;

        try {
            // Open a new dir context
            if (!isOpen()) {
                if (logger.isLoggable(Level.FINEST)) {
                    Object[] arguments = { getClass().getCanonicalName(), Boolean.valueOf(isOpen()).toString() };
                    LogHelper.log(logger, Level.FINEST, CLASS_NAME, "getGroupSubject", "The context \"{0}\" is opened? > {1}", arguments);
                }
                // With no user credentials, open binds with the configured service account under
                // "simple" authentication. A rejected bind makes open return null and leaves
                // dirCtxt null, which the next check catches.
                open(null, null);
            }
            if (!isOpen()) {
                // if can not open context then return immediately with null value
                return answer;
            }

            // Build search controls
            String ldapGroupBaseDn = (String) GlobalContext.zget("/config/security/userservice/ldap#ldapGroupBaseDn");
            // This is built outside the inner try, so a blank group name or a missing filter
            // pattern surfaces as UserServiceException rather than as a null answer.
            String searchPattern = getSearchPattern("/config/security/userservice/ldap#ldapGroupSearchFilterPattern", groupName);
            String[] attrIDs_Return = null;

            try {
                String attrIDStatus = (String) GlobalContext.zget("/config/security/userservice/ldap#ldapGroupAttributeType");

                // With no configured attribute type the array stays null, which SearchControls
                // treats as returning all attributes; otherwise only that one attribute comes
                // back.
                if (attrIDStatus != null) {
                    attrIDs_Return = new String[] { attrIDStatus };
                }
                SearchControls ctrls = prepareSearchControls(attrIDs_Return, -1); // get configured search scope

                // Perform search
                answer = RainmakerContextUtil.search(dirCtxt, ldapGroupBaseDn, searchPattern, ctrls);
            } catch (NamingException ne) {
                // A failed search is logged and swallowed, so the caller sees null, the same as
                // when no context could be opened.
                if (logger.isLoggable(Level.FINE)) {
                    Object[] arguments = { groupName };
                    LogHelper.log(logger, Level.FINE, CLASS_NAME, "getGroupSubject", "LOGKEY_LDAPBASED_DN_INCORRECT_VALUE", arguments, ne);
                }
            }
        } finally {
            if (logger.isLoggable(Level.FINER)) {
                logger.exiting(CLASS_NAME, "getGroupSubject", answer);
            }
        }

        // dirCtxt is left open after the search, so the caller can read the returned enumeration
        // from it.
        return answer;
    }

    /**
     * Opens a connection to the LDAP server at providerUrl using suppliedId and suppliedCredential.
     * 
     * @param suppliedId
     * @param suppliedCredential
     * 
     * @return PrincipalImpl The PrincipalImpl of the authenticated user, or null if the operation is not successful.
     * @throws NamingException
     * @throws UserServiceException
     */
    public PrincipalImpl open(String suppliedId, String suppliedCredential) throws NamingException, UserServiceException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "open", suppliedId);
        }

        PrincipalImpl principal = null;

        try {
            // open the context only after the current context is closed
            if (isOpen()) {
                if (logger.isLoggable(Level.FINEST)) {
                    Object[] arguments = { getClass().getCanonicalName(), Boolean.valueOf(isOpen()).toString() };
                    logger.logp(Level.FINEST, CLASS_NAME, "open", "The context \"{0}\" is opened? > {1}", arguments);
                }
                close();
            }

            // A blank ID or blank credential skips user lookup. createContext then binds with the
            // configured service account if both are blank, or with the supplied values as given
            // otherwise, and principal stays null. For example, open("bob", "") binds as "bob"
            // with an empty credential and returns null.
            if (suppliedId == null || suppliedId.trim().isEmpty() || suppliedCredential == null || suppliedCredential.trim().isEmpty()) {
                createContext(suppliedId, suppliedCredential);
            } else {
                // Fixed mode, chosen by a non-blank ldapUserIdRdnPattern, derives the DN without
                // searching; flex mode searches for it first.
                if (isFixedMode()) {

                    String rdnPattern = null;
                    String ldapUserIdRdnPattern = (String) GlobalContext.zget("/config/security/userservice/ldap#ldapUserIdRdnPattern");
                    String ldapUserIdBaseDn = (String) GlobalContext.zget("/config/security/userservice/ldap#ldapUserIdBaseDn");

                    // Both settings are needed. If either is missing, rdnPattern stays null and
                    // getCanonicalDN falls back to the raw login ID as the bind name. Example:
                    // "uid={0}" and "ou=people,dc=example,dc=com" give
                    // "uid={0},ou=people,dc=example,dc=com".
                    if (ldapUserIdRdnPattern != null && ldapUserIdBaseDn != null) {
                        rdnPattern = ldapUserIdRdnPattern + "," + ldapUserIdBaseDn;
                    }

                    String suppliedIdDN = getCanonicalDN(rdnPattern, suppliedId);
                    // The bind comes first and proves the password. Only then is the user's own
                    // entry read back with an object-scope search on that DN, using
                    // fullBaseDNFilterPattern as the filter without substitution; this also fills
                    // the DN cache.
                    createContext(suppliedIdDN, suppliedCredential);
                    principal = searchUserDnUsingLoginID(suppliedIdDN, (String) GlobalContext.zget("/config/security/userservice/ldap#fullBaseDNFilterPattern"),
                            SearchControls.OBJECT_SCOPE, suppliedId);

                } else { // flex mode
                    // Flex mode finds the DN first, from the cache or an anonymous search, then
                    // binds as that DN with the supplied credential; no DN means no bind and a
                    // null result.
                    principal = searchUserDnInFlexMode(suppliedId);

                    if (principal != null) {
                        createContext(principal.getUniqueName(), suppliedCredential);
                    }

                }
            }

            if (logger.isLoggable(Level.FINE)) {
                logger.logp(Level.FINE, CLASS_NAME, "open", toString());
            }
        }

        catch (AuthenticationException authExc) {
            // A rejected bind and a malformed DN both count as a failed login: they are logged at
            // FINE and become null instead of an exception, while other NamingExceptions propagate
            // to the caller.
            logAuthenticationFailure(authExc, suppliedId);
            return null;
        } catch (InvalidNameException e) {
            logAuthenticationFailure(e, suppliedId);
            return null;
        } finally {
            if (logger.isLoggable(Level.FINER)) {
                logger.exiting(CLASS_NAME, "open", suppliedId);
            }
        }
        // In flex mode a principal is returned only if the user bind also succeeded, because a
        // failed bind jumps to the catch blocks above.
        return principal;
    }

    /**
     * Return true if the LDAP connection has been established.
     * 
     * @return boolean
     */
    public boolean isOpen() {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "isOpen");
        }
        // Only checks whether a context is held; nothing is sent to the server here.
        boolean answer = (dirCtxt != null);
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "isOpen", Boolean.valueOf(answer));
        }
        return answer;
    }

    /**
     * Closes the LDAP connection.
     * 
     * @throws NamingException
     */
    public void close() throws NamingException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "close");
        }

        // The field is cleared before the close call, so the instance counts as closed even if
        // RainmakerContextUtil.close throws.
        DirContext nullDirCtxt = dirCtxt;
        dirCtxt = null;
        if (nullDirCtxt != null) {
            RainmakerContextUtil.close(nullDirCtxt);
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "close");
        }
    }

    /**
     * Builds the JNDI environment and replaces dirCtxt with a newly bound context, returning the
     * principal used for the bind. It never closes a previous context itself; open closes before
     * reaching it.
     */
    private String createContext(String suppliedId, String suppliedCredential) throws NamingException {
        if (logger.isLoggable(Level.FINER)) {
            Object[] arguments = { suppliedId };
            logger.entering(CLASS_NAME, "createContext", arguments);
        }

        String providerPrincipal = "";
        String providerCredential = "";
        // suppliedID & suppliedCredential might be the following value
        // if just the user registry service wants to reset the provider dir context.
        if (suppliedId == null) {
            suppliedId = "";
        }
        if (suppliedCredential == null) {
            suppliedCredential = "";
        }

        // The configured service account applies only when both values are blank, and only with
        // "simple" authentication; with "none" both stay empty strings. If just one is blank, the
        // supplied pair is used as is.
        if (suppliedId.trim().equals("") && suppliedCredential.trim().equals("")) {
            if ("simple".equals(securityAuthentication)) {
                providerPrincipal = (String) GlobalContext.zget("/config/security/userservice/ldap#jndiSecurityPrincipal", "");
                // The stored credential goes through XOREncoder.decode before use; a missing
                // setting defaults to the empty string.
                providerCredential = XOREncoder.decode((String) GlobalContext.zget("/config/security/userservice/ldap#jndiSecurityCredentials", ""));
            }
        } else {

            providerPrincipal = suppliedId;
            providerCredential = suppliedCredential;
        }

        if (logger.isLoggable(Level.FINE)) {
            Object[] argumentArray = { getClass().getCanonicalName(), providerPrincipal, toString(providerPrincipal) };
            LogHelper.log(logger, Level.FINE, CLASS_NAME, "createContext", "The user service \"{0}\" challenges authentication with \"{1}\" and following spec.:\n{2}",
                    argumentArray);
        }

        Properties prop = new Properties();

        // prop is a set of properties defining initial context to be used in creating a new context.
        // Here we specify that the initial context should use the factory and URL we got above.
        prop.put(Context.INITIAL_CONTEXT_FACTORY, initialContextFactory);
        prop.put(Context.PROVIDER_URL, providerUrl);

        /*
         * authentication may be "none", "simple", or "SASL"? or "strong", or "none none strong", "simple strong", or
         * "sasl_mechs strong". Only "none" and "simple" supported here.
         */
        prop.put(Context.SECURITY_AUTHENTICATION, securityAuthentication);

        prop.put(Context.SECURITY_PRINCIPAL, providerPrincipal);
        // The value of SECURITY_CREDENTIALS property is stored as the encrypted type in property repository.

        prop.put(Context.SECURITY_CREDENTIALS, providerCredential);

        // suggested that JNDI clients use the value "ignore" for the REFERRAL property. to avoid problems
        // that might otherwise arise when the referral is an invalid URL.
        prop.put(Context.REFERRAL, "ignore");

        // use a custom socket factory only if one is configured
        if (GlobalContext.zcontains("/config/security/userservice/ldap#ldapSocketFactory")) {
            // The configured value is copied as stored into the socket-factory environment
            // property that the JDK LDAP provider reads.
            prop.put("java.naming.ldap.factory.socket", GlobalContext.zget("/config/security/userservice/ldap#ldapSocketFactory"));
        }

        // Create the initial DirContext
        dirCtxt = RainmakerContextUtil.instantiate(prop);

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "createContext", providerPrincipal);
        }

        return providerPrincipal;
    }

    /**
     * Resolves a login ID to its DN without using the user's password, so that open can then bind
     * as that DN.
     */
    private PrincipalImpl searchUserDnInFlexMode(String suppliedId) throws NamingException, UserServiceException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "searchUserDnInFlexMode", suppliedId);
        }

        PrincipalImpl principal = null;

        // A cache hit skips the directory entirely. checkCacheForPrincipal needs a non-null ID,
        // which open guarantees through its blank check.
        principal = checkCacheForPrincipal(suppliedId);

        // The finally block always closes the context, even on a cache hit or a failed search, so
        // open's following bind as the user starts from a closed instance.
        try {
            // The anonymous context replaces whatever was held; open has already closed the
            // earlier one.
            if (principal == null) {
                // Establish an anonymous connection to the LDAP server
                createContext(null, null);
                // Search for the DN in the LDAP server
                principal = searchUserDnUsingLoginID((String) GlobalContext.zget("/config/security/userservice/ldap#ldapUserIdBaseDn"),
                        getSearchPattern("/config/security/userservice/ldap#ldapUserIdSearchFilterPattern", suppliedId), -1,
                        suppliedId);
            }
        } finally {
            // Disconnect from the LDAP server
            close();

            if (principal == null && logger.isLoggable(Level.FINEST)) {
                Object[] arguments = { suppliedId };
                LogHelper.log(logger, Level.FINEST, CLASS_NAME, "searchUserDnInFlexMode", "The DN was found : \"{0}\"._NOT_FOUND", arguments);
            }

            if (logger.isLoggable(Level.FINER)) {
                logger.exiting(CLASS_NAME, "searchUserDnInFlexMode", principal);
            }
        }

        return principal;

    }

    /**
     * Returns the DN for a login ID, or null. It searches on this instance's current context,
     * opening a service-account context if none is held, and leaves that context open. suppliedId
     * must not be null, because the cache lookup runs outside the try and dereferences it.
     */
    public String getUserDn(String suppliedId) {

        PrincipalImpl principal = checkCacheForPrincipal(suppliedId);

        if (principal == null) {
            try {
                if (!isOpen()) {
                    if (logger.isLoggable(Level.FINEST)) {
                        Object[] arguments = { getClass().getCanonicalName(), Boolean.valueOf(isOpen()).toString() };
                        LogHelper.log(logger, Level.FINEST, CLASS_NAME, "getUserDn", "The context \"{0}\" is opened? > {1}", arguments);
                    }
                    open(null, null);
                }
                principal = searchUserDnUsingLoginID((String) GlobalContext.zget("/config/security/userservice/ldap#ldapUserIdBaseDn"),
                        getSearchPattern("/config/security/userservice/ldap#ldapUserIdSearchFilterPattern", suppliedId), -1, suppliedId);
            } catch (Exception e) {
                if (logger.isLoggable(Level.WARNING))
                    LogHelper.log(logger, Level.WARNING, CLASS_NAME, "getUserDn", "Error getting user DN from LDAP", e);
            }
        }

        return principal == null ? null : principal.getUniqueName();
    }

    /**
     * Runs one search and keeps only the first entry, whose full DN from getNameInNamespace
     * becomes the principal's unique name; further matches are ignored and no match gives null.
     */
    private PrincipalImpl searchUserDnUsingLoginID(String ldapUserIdBaseDn, String searchPattern, int searchScope, String suppliedId) throws NamingException {
        if (logger.isLoggable(Level.FINER)) {
            Object[] arguments = { ldapUserIdBaseDn, searchPattern };
            logger.entering(CLASS_NAME, "searchUserDn", arguments);
        }

        PrincipalImpl principal = null;

        // Set the attributes
        String[] attrIDs_Return = new String[] {};

        // Search for the entries
        SearchControls ctrls = prepareSearchControls(attrIDs_Return, searchScope);

        // The empty attribute list asks the server for no attributes, since only the entry name is
        // needed.
        javax.naming.NamingEnumeration<SearchResult> namenum = RainmakerContextUtil.search(dirCtxt, ldapUserIdBaseDn, searchPattern, ctrls);
        SearchResult resultEntry = null;

        if (namenum.hasMore()) {
            resultEntry = namenum.next();
            String uniqueName = resultEntry.getNameInNamespace();
            principal = new PrincipalImpl(suppliedId, uniqueName);
            
            // Every successful search refreshes the cache entry under the trimmed, lower-cased ID;
            // for example, " Bob " is stored under "bob", while the principal itself keeps the ID
            // as supplied.
            USER_DN_CACHE.put(suppliedId.trim().toLowerCase(), uniqueName);
            
            if (logger.isLoggable(Level.FINEST)) {
                Object[] arguments = { uniqueName };
                LogHelper.log(logger, Level.FINEST, CLASS_NAME, "searchUserDn", "The DN was found : \"{0}\".", arguments);
            }

        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "searchUserDn", principal);
        }

        return principal;
    }

    private SearchControls prepareSearchControls(String[] attrIDs_Return, int searchScope) {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "prepareSearchControls", attrIDs_Return);
        }

        SearchControls ctrls = new SearchControls();

        // Specify the search scope; -1 means the configured scope
        if (searchScope == -1) {
            // -1 is a sentinel for the configured scope, which must be stored as a Number; other
            // values are used directly, as open does with SearchControls.OBJECT_SCOPE (0). JNDI
            // scopes are 0 object, 1 one level and 2 subtree.
            searchScope = ((Number) GlobalContext.zget("/config/security/userservice/ldap#ldapSearchScope")).intValue();
        }
        ctrls.setSearchScope(searchScope);

        if (logger.isLoggable(Level.FINEST)) {
            Object[] arguments = { getClass().getCanonicalName(), Integer.toString(searchScope), "SearchScope" };
            LogHelper.log(logger, Level.FINEST, CLASS_NAME, "prepareSearchControls", "The user service \"{0}\" sets \"{1}\" to \"{2}\" of SearchControls.", arguments);
        }

        // Specify the time limit
        Number ldapSearchTimeLimit = (Number) GlobalContext.zget("/config/security/userservice/ldap#ldapSearchTimeLimit");
        // JNDI reads the time limit in milliseconds, with 0 meaning no limit.
        ctrls.setTimeLimit(ldapSearchTimeLimit.intValue());

        if (logger.isLoggable(Level.FINEST)) {
            Object[] arguments = { getClass().getCanonicalName(), ldapSearchTimeLimit.toString(), "TimeLimit" };
            LogHelper.log(logger, Level.FINEST, CLASS_NAME, "prepareSearchControls", "The user service \"{0}\" sets \"{1}\" to \"{2}\" of SearchControls.", arguments);
        }

        // null returns every attribute and an empty array returns none, so getGroupSubject and
        // searchUserDnUsingLoginID get different results from this one line.
        ctrls.setReturningAttributes(attrIDs_Return);
        if (logger.isLoggable(Level.FINEST) && attrIDs_Return != null) {
            for (String attribute : attrIDs_Return) {
                if (logger.isLoggable(Level.FINEST)) {
                    Object[] arguments = { getClass().getCanonicalName(), attribute, "ReturningAttribute" };
                    LogHelper.log(logger, Level.FINEST, CLASS_NAME, "prepareSearchControls", "The user service \"{0}\" sets \"{1}\" to \"{2}\" of SearchControls.",
                            arguments);
                }
            }
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "prepareSearchControls", ctrls);
        }

        return ctrls;
    }

    private String getCanonicalDN(String rdnPattern, String suppliedId) {
        if (logger.isLoggable(Level.FINER)) {
            Object[] arguments = { rdnPattern, suppliedId };
            logger.entering(CLASS_NAME, "getCanonicalDN", arguments);
        }

        String dn = null;
        Object[] argumentArray = null;

        // A blank ID or pattern is only warned about; the ID, even if null or blank, is then
        // returned unchanged as the DN.
        if (suppliedId == null || suppliedId.trim().equals("") || rdnPattern == null || rdnPattern.trim().equals("")) {
            // Write a warning message if the pattern is empty, rather than writing an error message and then throwing
            // an exception.
            if (logger.isLoggable(Level.WARNING)) {
                argumentArray = new Object[] { rdnPattern, suppliedId };
                LogHelper.log(logger, Level.WARNING, CLASS_NAME, "getCanonicalDN", "LOGKEY_LDAPBASED_USERIDDNPATTERN_EMPTY_PATTERN_OR_ID", argumentArray);
            }
            dn = suppliedId;
        } else {
            // Rdn.escapeValue keeps special characters in the ID from changing the DN structure:
            // ID "a,b" with pattern "uid={0},ou=people" gives "uid=a\,b,ou=people". MessageFormat
            // also treats single quotes in the pattern as quoting characters.
            dn = MessageFormat.format(rdnPattern, Rdn.escapeValue(suppliedId.trim()));
            if (logger.isLoggable(Level.FINEST)) {
                argumentArray = new Object[] { dn };
                LogHelper.log(logger, Level.FINEST, CLASS_NAME, "getCanonicalDN", "The DN \"{0}\" was generated.", argumentArray);
            }
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "getCanonicalDN", dn);
        }

        return dn;
    }

    private String getSearchPattern(String patternKey, String suppliedId) throws UserServiceException {
        if (logger.isLoggable(Level.FINER)) {
            Object[] arguments = { patternKey, suppliedId };
            logger.entering(CLASS_NAME, "getSearchPattern", arguments);
        }

        String result = null;
        String searchPattern = null;
        Object[] argumentArray = null;

        // The assignment inside the condition trims the ID for all later use, so " bob " is
        // formatted as "bob". A blank ID and a missing pattern each throw a bare
        // UserServiceException after a SEVERE log entry.
        if (suppliedId == null || (suppliedId = suppliedId.trim()).equals("")) {
            if (logger.isLoggable(Level.SEVERE)) {
                argumentArray = new Object[] { suppliedId };
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "getSearchPattern", "LOGKEY_LDAPBASED_SEARCH_INCORRECT_KEY", argumentArray);
            }
            throw new UserServiceException();
        }
        searchPattern = (String) GlobalContext.zget(patternKey);

        if (searchPattern == null || searchPattern.trim().equals("")) {
            if (logger.isLoggable(Level.SEVERE)) {
                argumentArray = new Object[] { patternKey };
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "getSearchPattern", "LOGKEY_CONFIGURATION_INCORRECT", argumentArray);
            }
            throw new UserServiceException();
        } else {
            // The trimmed ID is passed through RainmakerLdapService.escapeAssertionFilter before
            // it fills {0} of a pattern such as "(uid={0})".
            suppliedId = RainmakerLdapService.escapeAssertionFilter(suppliedId);
            result = MessageFormat.format(searchPattern, suppliedId);
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "getSearchPattern", result);
        }
        return result;
    }

    private boolean isFixedMode() {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "isFixedMode");
        }

        boolean fixedMode = false;
        String rdnPattern = null;

        // The setting is read on every call, so the mode follows the current configuration rather
        // than the values the constructor captured.
        rdnPattern = (String) GlobalContext.zget("/config/security/userservice/ldap#ldapUserIdRdnPattern", "");

        if (rdnPattern != null && !rdnPattern.trim().equals("")) {
            fixedMode = true;
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "isFixedMode", Boolean.valueOf(fixedMode));
        }
        return fixedMode;
    }

    private void logAuthenticationFailure(Exception exception, String suppliedId) {
        if (logger.isLoggable(Level.FINER)) {
            Object[] arguments = { exception, suppliedId };
            logger.entering(CLASS_NAME, "logAuthenticationFailure", arguments);
        }
        // Nothing is written unless FINE is enabled; then the failure message with the login ID, a
        // description of this instance and the exception are logged.
        if (logger.isLoggable(Level.FINE)) {
            Object[] arguments = { getClass().getCanonicalName(), suppliedId };
            LogHelper.log(logger, Level.FINE, CLASS_NAME, "logAuthenticationFailure", "LOGKEY_LOGIN_RESULT_FAILURE", arguments);
            LogHelper.log(logger, Level.FINE, CLASS_NAME, "logAuthenticationFailure", toString());
            LogHelper.log(logger, Level.FINE, CLASS_NAME, "logAuthenticationFailure", "exception", exception);
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "logAuthenticationFailure");
        }
    }

    /**
     * Return a String value containing JNDI properties.
     * 
     * @param suppliedId
     *            the principal to include; omitted when null or empty.
     * @return String The JNDI properties and whether the context is open.
     */
    public String toString(String suppliedId) {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "toString", suppliedId);
        }

        StringBuilder buffer = new StringBuilder();
        buffer.append(this.getClass().getCanonicalName());
        buffer.append("\n");
        buffer.append("   {");
        buffer.append("\n");

        // Value 1
        buffer.append("      ");
        buffer.append(Context.INITIAL_CONTEXT_FACTORY);
        buffer.append(":");
        buffer.append(initialContextFactory);
        buffer.append("\n");

        // Value 2
        buffer.append("      ");
        buffer.append(Context.PROVIDER_URL);
        buffer.append(":");
        buffer.append(providerUrl);
        buffer.append("\n");

        // Value 3
        buffer.append("      ");
        buffer.append(Context.SECURITY_AUTHENTICATION);
        buffer.append(":");
        buffer.append(securityAuthentication);
        buffer.append("\n");

        // The principal line is added only for a non-blank ID, and credentials are never appended.
        if (suppliedId != null && !suppliedId.trim().equals("")) {
            buffer.append("      ");
            buffer.append(Context.SECURITY_PRINCIPAL);
            buffer.append(":");
            buffer.append(suppliedId);
            buffer.append("\n");
        }

        // is Open
        buffer.append("      ");
        buffer.append("Is Open ?");
        buffer.append(":");
        // The open state reflects dirCtxt at the moment of the call.
        buffer.append(isOpen());
        buffer.append("\n");

        buffer.append("   }");
        buffer.append("\n");

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "toString");
        }

        return buffer.toString();

    }

    /**
     * Static because the cache is shared by all instances. A hit builds a principal named with the
     * lower-cased ID, so " Bob " yields "bob", whereas a fresh search keeps the ID as supplied.
     */
    private static PrincipalImpl checkCacheForPrincipal(String suppliedId) {

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "checkCacheForPrincipal", suppliedId);
        }

        String lcSuppliedId = suppliedId.trim().toLowerCase();
        PrincipalImpl principal = null;
        String uniqueName = USER_DN_CACHE.get(lcSuppliedId);

        if (uniqueName != null) {
            principal = new PrincipalImpl(lcSuppliedId, uniqueName);
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "checkCacheForPrincipal", principal);
        }
        return principal;
    }
    
    public static void removeUserDnFromCache(String uid) {
        // This matches only an exact key, and keys are stored trimmed and lower-cased, so uid must
        // be given in that form; the next lookup for that ID then goes back to LDAP.
        USER_DN_CACHE.remove(uid);
    }

}
