/*
 * Records one adapter as three types, the adapter itself plus the types it converts from and to,
 * and answers whether it fits a requested conversion; read and write stream the three in the same
 * order, type, from, to, so both must change together.
 */
package com.tridium.sys.registry;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.baja.registry.TypeInfo;

public class NAdapterInfo
{
  NTypeInfo type;
  NTypeInfo from;
  NTypeInfo to;

  public boolean isMatch(TypeInfo fromType, TypeInfo toType)
  {
    // A null argument acts as a wildcard: both null matches any adapter, and a single null tests
    // only the other side, e.g. isMatch(null, X) is true when X is the to type.
    if (fromType == null)
    {
      if (toType == null) return true;
      return toType.is(to);
    }
    else
    {
      if (toType == null)
      {
        return fromType.is(from);
      }
      else
      {
        boolean match = false;
        if (fromType.is(from))
        {
          if (toType.is(to))
          {
            match = true;
          }
        }
        return match;
      }
    }
  }

  void read(RegistryDatabase db, DataInputStream in) throws Exception
  {
    type = NTypeInfo.readType(db, in);
    from = NTypeInfo.readType(db, in);
    to   = NTypeInfo.readType(db, in);
  }

  void write(RegistryDatabase db, DataOutputStream out) throws Exception
  {
    NTypeInfo.writeType(db, out, type);
    NTypeInfo.writeType(db, out, from);
    NTypeInfo.writeType(db, out, to);
  }
}
