/*
 * Authenticates a user against LDAP and turns the result into a set of principals. login opens the
 * context with the credentials and, unless configuration turns it off, looks up the user's groups
 * through getGroupPrincipals. That method flattens the group search results into GroupImpl
 * principals via convertNamingEnumToPrincipalsSet. All three methods work on the single ctxt
 * field, which login closes in its finally block after each call.
 */
package com.ibm.websphere.rainmaker.users;

import java.security.Principal;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.core.security.GroupImpl;
import zero.core.security.PrincipalImpl;
import zero.core.security.userservice.UserServiceException;

public class RainmakerLdapLogin {
    private static final String CLASS_NAME = RainmakerLdapLogin.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME,
            "zero.core.security.userservice.resource.messages");
    public static final String ldapNoGroupPrincipalResolution = "/config/security/userservice/ldap#noGroupPrincipalResolution";

    /**
     * Created once per instance and reused by every login call; login opens it with the caller's
     * credentials and closes it before returning or throwing.
     */
    private RainmakerLdapContext ctxt = null;

    public RainmakerLdapLogin() {
        ctxt = new RainmakerLdapContext();
    }

    /**
     * Returns an empty set for blank credentials or when open yields no user; otherwise returns
     * the user principal plus its groups. A NamingException from open or the group search is
     * logged and rethrown as UserServiceException.
     */
    public Set<Principal> login(final String name, final String password) throws UserServiceException {
        if (logger.isLoggable(Level.FINER))
            logger.entering(CLASS_NAME, "login", name);

        Set<Principal> principals = null;
        try {
            // Only when both values are blank is the directory skipped; a blank name with a
            // non-blank password still goes to open.
            if ((null == name || name.trim().equals("")) && (null == password || password.trim().equals(""))) {
                principals = Collections.emptySet();
            } else {
                PrincipalImpl pU = ctxt.open(name, password);
                if (pU != null) {

                    // group lookup is skipped when noGroupPrincipalResolution is configured
                    String noGroupPrincipalResolution = ((String)GlobalContext.zget(ldapNoGroupPrincipalResolution));
                    // Any non-blank value at the configured key, for example "true", disables
                    // group lookup, so the result then holds only the user principal.
                    if (null == noGroupPrincipalResolution || noGroupPrincipalResolution.trim().equals("")) {
                        principals = getGroupPrincipals(pU.getUniqueName());
                    } else {
                        // A mutable set is needed because the user principal is added next; the
                        // empty set from Collections.emptySet would reject that add.
                        principals = new HashSet<Principal>();
                    }

                    principals.add(pU);

                } else {
                    principals = Collections.emptySet();
                }
            }

        } catch (NamingException e) {
            if (logger.isLoggable(Level.SEVERE)) {
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "login", "ldap.userservice.failed.login", e);
            }
            throw new UserServiceException(e);
        } finally {
            try {
                // Runs whether the try block returned normally or threw. If close itself fails,
                // its UserServiceException replaces any exception already propagating from the try
                // block.
                if (null != ctxt && ctxt.isOpen()) {
                    ctxt.close();
                }
            } catch (NamingException e) {
                if (logger.isLoggable(Level.SEVERE)) {
                    LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "login", "ldap.userservice.error.closing.context",
                            e);
                }
                throw new UserServiceException(e);
            } finally {
                // The exit trace is written even when closing throws, so principals can still be
                // null in that log entry.
                if (logger.isLoggable(Level.FINER))
                    logger.exiting(CLASS_NAME, "login", principals);
            }
        }

        return principals;
    }

    /**
     * A null search result becomes an empty mutable HashSet rather than null, so login can still
     * add the user principal to it.
     */
    private Set<Principal> getGroupPrincipals(String uniqueName) throws UserServiceException, NamingException {
        Set<Principal> grpPrincipals = null;

        NamingEnumeration<SearchResult> srGroup = ctxt.getGroupSubject(uniqueName);
        if (srGroup == null) {
            grpPrincipals = new HashSet<Principal>();
        } else {
            grpPrincipals = convertNamingEnumToPrincipalsSet(srGroup);
        }

        return grpPrincipals;
    }

    /**
     * Every value of every attribute of each search result becomes a group named by its toString.
     * Two results, one carrying values "a" and "b" and another carrying "a", give two groups.
     */
    private Set<Principal> convertNamingEnumToPrincipalsSet(NamingEnumeration<SearchResult> srGroup) throws NamingException {
        if (logger.isLoggable(Level.FINER))
            logger.entering(CLASS_NAME, "convertNamingEnumToPrincipalsSet", srGroup);

        NamingEnumeration<? extends Attribute> _attrs = null;
        NamingEnumeration<?> _value = null;
        Set<Principal> _principals = new HashSet<Principal>();
        Attributes _attr = null;
        Attribute _gattr = null;
        Object obj = null;

        try {
            while (srGroup.hasMore()) {
                _attr = srGroup.next().getAttributes();
                _attrs = _attr.getAll();

                while (_attrs.hasMore()) {
                    _gattr = _attrs.nextElement();
                    _value = _gattr.getAll();
                    while (_value.hasMoreElements()) {
                        obj = _value.nextElement();
                        GroupImpl gr = new GroupImpl(obj.toString());
                        // The contains check keeps the FINEST log entry to the first time a group
                        // is added.
                        if (!_principals.contains(gr)) {
                            _principals.add(gr);
                            if (logger.isLoggable(Level.FINEST)) {
                                LogHelper.log(logger, Level.FINEST, CLASS_NAME, "convertNamingEnumToPrincipalsSet",
                                        "An attribute \"{0}\" was added to groups.",
                                        new String[] { (String) obj.toString() });
                            }
                        }
                    }
                }
            }
        } catch (PartialResultException e) {
            // partial results are logged and the groups collected so far are kept
            LogHelper.log(logger, Level.FINEST, CLASS_NAME, "convertNamingEnumToPrincipalsSet",
                    "Ignoring PartialResultException: " + e);
        }

        if (logger.isLoggable(Level.FINER))
            logger.exiting(CLASS_NAME, "convertNamingEnumToPrincipalsSet", _principals);
        // After a PartialResultException this holds only the groups gathered before it was thrown,
        // and it may be empty.
        return _principals;
    }
}
