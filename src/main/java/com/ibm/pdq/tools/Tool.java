package com.ibm.pdq.tools;

/**
 * Represents each of the tools available with the pureQuery Runtime.
 *
 */
public enum Tool 
{
  /**
   * Constant for the Generator.
   */
  GENERATOR,
  /**
   * Constant for the Configure utility.
   */
  CONFIGURE,
  /**
   * Constant for the binder.
   */
  BINDER,
  /**
   * Constant for the merge utility
   */
  MERGE,
  /**
   * Constant for the dataVersion filter.
   */
  DATA_VERSION,
  /**
   * Constant for either the Generator or the Configure utility.
   */
  GENERATOR_OR_CONFIGURE
}
