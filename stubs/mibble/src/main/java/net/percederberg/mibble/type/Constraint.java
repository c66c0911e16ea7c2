// Stands in for an outside library that no registry serves (the MIB parser net.percederberg.mibble).
package net.percederberg.mibble.type;

/**
 * A constraint on the values of a type.
 */
public interface Constraint
{
  /** True when the number (an integer value, or a string's length) meets the constraint. */
  boolean isValid(long value);
}
