/*
 * Holds a final reference to a PointMap, set once at construction.
 */
package com.tridium.gx.util;

final class PointMapClosure
{
      final PointMap owner;

      PointMapClosure
            (
                  PointMap owner
            )
      {
            this.owner = owner;
      }
}
