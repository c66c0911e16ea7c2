/*
 * Holds a fixed reference to its owning BPropertyFiltersFE, set at construction.
 */
package com.tridium.exporttags.ui;

final class BPropertyFiltersFEClosure
{
  BPropertyFiltersFEClosure(BPropertyFiltersFE owner)
  {
    this.owner = owner;
  }

  final BPropertyFiltersFE owner;
}
