/*
 * Declares an empty public class with no fields or behaviour.
 */
package com.ibm.ws.xsa.security;

public class Authorization {}
