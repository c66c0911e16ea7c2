package com.tridium.exporttags.ui;

/**
 * Holds a reference to the owning category filter manager.
 */
final class BCategoryFilterManagerClosure
{
  /**
   * The manager this closure was created for; fixed at construction.
   */
  final BCategoryFilterManager outer;

  BCategoryFilterManagerClosure(BCategoryFilterManager outer)
  {
    this.outer = outer;
  }
}
