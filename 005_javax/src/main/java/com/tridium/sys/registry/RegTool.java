/*
 * Prints registry type information from the command line: "types <t>" lists the non-abstract types
 * the registry returns for t, each followed by its agent's required permissions when it has agent
 * info; no arguments prints usage.
 */
package com.tridium.sys.registry;

import javax.baja.nre.util.TextUtil;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.Sys;

/**
 * RegTool
 */
public class RegTool
{

  public static void main(String[] args)
  {
    if (args.length == 0)
    {
      println("RegTool <cmd>:");
      println("  types <t>  List types which extent t");
      return;
    }

    // Any other command does nothing; types needs a type name in args[1].
    if (args[0].equals("types"))
      types(args[1]);
  }

  public static void types(String arg)
  {
    TypeInfo t = Sys.getRegistry().getType(arg);
      TypeInfo[] x = Sys.getRegistry().getTypes(t);
      System.out.println("Types: " + t);
      for(int i=0; i<x.length; ++i)
      {
        TypeInfo y = x[i];
        if (y.isAbstract()) continue;
        System.out.print("  " + TextUtil.padRight(y.toString(), 50));
        try { System.out.print("  " + y.getAgentInfo().getRequiredPermissions()); }
        catch (Exception e) {}
        System.out.println();
      }
  }

  public static void println(String s) { System.out.println(s); }

}
