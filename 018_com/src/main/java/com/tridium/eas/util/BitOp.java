package com.tridium.eas.util;

/**
 * BitOp is an interface that performs bit operations.  A BitOp
 * may be passed to bop.
 */
public interface BitOp
{
  /**
   * Combines two 32-bit words; BoolArray applies it word by word.
   */
  int ex( int a, int b );  
}
