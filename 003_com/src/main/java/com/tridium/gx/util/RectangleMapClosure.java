/*
 * Holds a final reference to a RectangleMap, set once when constructed.
 */
package com.tridium.gx.util;

final class RectangleMapClosure
{
      final RectangleMap owner;

      RectangleMapClosure
            (
                  RectangleMap owner
            )
      {
            this.owner = owner;
      }
}
