/*
 * Wraps four JNDI directory calls (opening an initial context, reading attributes, searching and
 * closing) and logs how long each call took at FINE. Each method passes its arguments straight
 * through and returns or throws exactly what the underlying call does, so callers keep their own
 * error handling.
 */
package com.ibm.websphere.rainmaker.users;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import zero.core.logging.LogHelper;

class RainmakerContextUtil {
    
	private static final String CLASS_NAME = RainmakerContextUtil.class.getName();
	/**
	 * The logger is bound to a message resource bundle, but every message logged here is plain
	 * text built on the spot.
	 */
	private static final Logger LOGGER = Logger.getLogger(CLASS_NAME, "zero.core.security.userservice.resource.messages");
	
	static void close(final Context context) throws NamingException {
		
		// Timestamps are taken whether or not FINE is enabled. If the call throws, no timing is
		// logged and the NamingException reaches the caller unchanged.
		final long startTime = System.currentTimeMillis();
		context.close();
		final long endTime = System.currentTimeMillis();
		
		if ( LOGGER.isLoggable(Level.FINE) ) {
			final String methodName = "close";
			final String message = "LDAP " + methodName + " took " + (endTime - startTime) + " ms";
			LogHelper.log(LOGGER, Level.FINE, CLASS_NAME, methodName, message);
		}
	}
	
	static Attributes getAttributes(final DirContext context, final String name, final String[] attrIds) throws NamingException {
		
		final long startTime = System.currentTimeMillis();
		final Attributes attributes = context.getAttributes(name, attrIds);
		final long endTime = System.currentTimeMillis();
		
		if ( LOGGER.isLoggable(Level.FINE) ) {
			final String methodName = "getAttributes";
			final String message = "LDAP " + methodName + " took " + (endTime - startTime) + " ms";
			LogHelper.log(LOGGER, Level.FINE, CLASS_NAME, methodName, message);
		}
		return attributes;
	}
	
	static InitialDirContext instantiate(final Properties env) throws NamingException {
		
		final long startTime = System.currentTimeMillis();
		// The time covers building the context from env, including any connection work the
		// provider does at construction.
		final InitialDirContext context = new InitialDirContext(env);
		final long endTime = System.currentTimeMillis();
		
		if ( LOGGER.isLoggable(Level.FINE) ) {
			final String methodName = "instantiate";
			final String message = "LDAP " + methodName + " took " + (endTime - startTime) + " ms";
			LogHelper.log(LOGGER, Level.FINE, CLASS_NAME, methodName, message);
		}
		return context;
	}
	
	/**
	 * The timing covers only the search call itself, not any later iteration over the returned
	 * enumeration.
	 */
	static NamingEnumeration<SearchResult> search(final DirContext context, final String name, final String filter, final SearchControls cons) throws NamingException {
		
		final long startTime = System.currentTimeMillis();
		final NamingEnumeration results = context.search(name, filter, cons);
		final long endTime = System.currentTimeMillis();
		
		if ( LOGGER.isLoggable(Level.FINE) ) {
			final String methodName = "search";
			final String message = "LDAP " + methodName + " took " + (endTime - startTime) + " ms";
			LogHelper.log(LOGGER, Level.FINE, CLASS_NAME, methodName, message);
		}
		return results;
	}
}
