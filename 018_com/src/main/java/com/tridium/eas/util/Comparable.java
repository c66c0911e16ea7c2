/*
 * Ordering contract through which Alg sorts Comparable arrays using compareTo.
 */
package com.tridium.eas.util;

public interface Comparable
{
  int compareTo(Object o);
}
