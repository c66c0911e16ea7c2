/*
 * Holds a fixed reference to the BSubstituteOrdsFE passed in at construction.
 */
package com.tridium.exporttags.ui;

final class BSubstituteOrdsFEClosure
{
  final BSubstituteOrdsFE owner;

  BSubstituteOrdsFEClosure(BSubstituteOrdsFE owner)
  {
    this.owner = owner;
  }
}
