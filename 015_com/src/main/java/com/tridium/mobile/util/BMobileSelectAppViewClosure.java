/*
 * Holds one BMobileSelectAppView, fixed when the holder is constructed.
 */
package com.tridium.mobile.util;

final class BMobileSelectAppViewClosure
{
  final BMobileSelectAppView view;

  BMobileSelectAppViewClosure(BMobileSelectAppView view)
  {
    this.view = view;
  }
}
