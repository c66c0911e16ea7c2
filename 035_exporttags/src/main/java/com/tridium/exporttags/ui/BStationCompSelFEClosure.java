package com.tridium.exporttags.ui;

/**
 * Holds a BStationCompSelFE reference that is fixed at construction.
 */
final class BStationCompSelFEClosure
{
  final BStationCompSelFE fieldEditor;

  BStationCompSelFEClosure(BStationCompSelFE fieldEditor)
  {
    this.fieldEditor = fieldEditor;
  }
}
