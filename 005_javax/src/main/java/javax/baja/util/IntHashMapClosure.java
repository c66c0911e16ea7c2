/*
 * Holds a fixed reference to one owning IntHashMap, set at construction.
 */
package javax.baja.util;

final class IntHashMapClosure
{
  IntHashMapClosure(IntHashMap owner) { this.owner = owner; }
  final IntHashMap owner;
}
