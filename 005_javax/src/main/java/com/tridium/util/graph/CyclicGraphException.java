package com.tridium.util.graph;

import javax.baja.sys.BajaRuntimeException;

/**
 * CyclicGraphException is thrown when a topological sort of a graph is
 * attempted, and the graph is found to contain a cycle.
 */
public class CyclicGraphException extends BajaRuntimeException
{
/////////////////////////////////////////////////////////////////
// Public
/////////////////////////////////////////////////////////////////

  /**
   * Get the parent object to get to the child object where
   * the cyclic condition originated.
   */
  public Object getParent()
  {
    return parent;
  }

  /**
   * Get the child object which was found to have the
   * cyclic condition.
   */
  public Object getChild()
  {
    return child;
  }

/////////////////////////////////////////////////////////////////
// Package
/////////////////////////////////////////////////////////////////

  CyclicGraphException(String s, Object parent, Object child)
  {
    // The message is built by the search and names both vertices; parent and child are the wrapped
    // user objects, not graph internals.
    super(s);
    this.parent = parent;
    this.child = child;
  }

/////////////////////////////////////////////////////////////////
// Private
/////////////////////////////////////////////////////////////////

  private CyclicGraphException()
  {
  }

  /**
   * Set only by the package constructor; the private no-arg constructor leaves both null.
   */
  private Object parent;
  private Object child;
}
