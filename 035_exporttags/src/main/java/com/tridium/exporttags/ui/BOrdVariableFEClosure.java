/*
 * Holds a fixed reference to its owning BOrdVariableFE, set at construction.
 */
package com.tridium.exporttags.ui;

final class BOrdVariableFEClosure
{
  BOrdVariableFEClosure(BOrdVariableFE owner)
  {
    this.owner = owner;
  }

  final BOrdVariableFE owner;
}
