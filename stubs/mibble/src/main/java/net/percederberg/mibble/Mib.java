// Stands in for an outside library that no registry serves (the MIB parser net.percederberg.mibble).
package net.percederberg.mibble;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;

import net.percederberg.mibble.value.ObjectIdentifierValue;

/**
 * A loaded MIB module: its name, the file it was read from and the symbols it defines, in the
 * order of the file.
 */
public class Mib
{
  Mib(String name, File file)
  {
    this.name = name;
    this.file = file;
  }

  public String getName() { return name; }

  public File getFile() { return file; }

  /** The symbols this module defines (not the ones it imports), in the order of the file. */
  public Collection getAllSymbols() { return new ArrayList<MibSymbol>(symbols.values()); }

  public MibSymbol getSymbol(String name) { return symbols.get(name); }

  /**
   * The value symbol of this module with the given OID, or else the one of its closest
   * ancestor in this module; null when none is.
   */
  public MibValueSymbol getSymbolByOid(String oid)
  {
    MibValueSymbol best = null;
    int bestLength = -1;
    for (MibSymbol s : symbols.values())
    {
      if (!(s instanceof MibValueSymbol)) continue;
      MibValue v = ((MibValueSymbol)s).getValue();
      if (!(v instanceof ObjectIdentifierValue)) continue;
      String o = v.toString();
      if ((oid.equals(o) || oid.startsWith(o + ".")) && o.length() > bestLength)
      {
        best = (MibValueSymbol)s;
        bestLength = o.length();
      }
    }
    return best;
  }

  public String toString() { return name; }

  void add(MibSymbol symbol) { symbols.put(symbol.getName(), symbol); }

  private final String name;
  private final File file;
  private final LinkedHashMap<String, MibSymbol> symbols = new LinkedHashMap<String, MibSymbol>();
}
