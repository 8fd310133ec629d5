package com.ibm.pdq.tools.internal.generator.metadata;

/**
 * Describes a method of an interface that the generator processes.
 */
public class MethodInfo {
}
