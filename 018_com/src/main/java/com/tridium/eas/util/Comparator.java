package com.tridium.eas.util;

/**
* Comparator is a simple interface used by Alg to perform sorts and searches.
*/
public interface Comparator
{
  /**
   * Negative, zero or positive; Alg.find treats 0 as equality.
   */
  int compare( Object o1, Object o2 );
}
