/*
 * Command-line tool that prints every String-keyed entry of the Swing look-and-feel defaults as
 * "key: value", then exits.
 */
package com.tridium.eas.ui;

import java.util.Enumeration;

import javax.swing.UIDefaults;
import javax.swing.UIManager;

public class DumpDefaults
{
  public static void main(String[] args)
  {
    String filter = (args.length >= 1 ? args[0] : null);
    if (filter != null)
      filter = filter.toLowerCase();
    UIDefaults def = UIManager.getDefaults();
    Enumeration e = def.keys();
    while (e.hasMoreElements())
    {
      Object key = e.nextElement();
      Object val = null;
      if (key instanceof String)
      {
        String strKey = (String)key;
        // The optional first argument filters keys by case-insensitive substring; without it all
        // String keys print, and non-String keys are always skipped.
        boolean ok = (filter == null ||
          strKey.toLowerCase().indexOf(filter) != -1);
        if (ok)
        {
          System.out.print(strKey);
          System.out.print(": ");
          System.out.println(def.get(key));
        }
      } 
    }
    System.exit(0);
  }
}
