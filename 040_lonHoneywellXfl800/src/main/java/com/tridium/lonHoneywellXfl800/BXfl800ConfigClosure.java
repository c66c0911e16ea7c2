/*
 * Holds a fixed reference to one BXfl800Config instance for package use.
 */
package com.tridium.lonHoneywellXfl800;

final class BXfl800ConfigClosure
{
  final BXfl800Config this_;

  BXfl800ConfigClosure(BXfl800Config bxfl800config)
  {
    super();
    this_ = bxfl800config;
  }
}
