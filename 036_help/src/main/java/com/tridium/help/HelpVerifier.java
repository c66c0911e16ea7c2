/*
 * Command-line tool that takes a module name or "all" plus a type spec, and prints for every
 * concrete type in the chosen modules that is of that base type whether its guide help ord
 * resolves. main looks up the base type in the registry, calls checkModule for one module or for
 * every module, and exits with 0.
 */
package com.tridium.help;

import com.tridium.util.ObjectUtil;

import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.registry.ModuleInfo;
import javax.baja.registry.Registry;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.Sys;

/**
 * Reports whether the guide help of the concrete types of a given base type resolves.
 */
public abstract class HelpVerifier
{

//////////////////////////////////////////////////////////
// HelpVerifier
//////////////////////////////////////////////////////////

   private static void checkModule(ModuleInfo m, TypeInfo base)
      throws Exception
   {
      for(TypeInfo type : m.getTypes())
      {
         // Abstract types, and types that are not of the base type, are skipped.
         if (type.isAbstract()) continue;
         if (!type.is(base)) continue;

         BOrd ord = ObjectUtil.getGuideHelpOrd(type);
         String s = "OK     ";
         // Only UnresolvedException marks a type missing; any other exception from resolve
         // propagates out of main.
         try { ord.resolve(); }
         catch(UnresolvedException e) { s = "missing"; }
         System.out.println(s +  "  " + type);
      }
   }

   private static void usage()
      throws Exception
   {
      System.out.println("usage: ");
      System.out.println("  HelpVerifier <module> <isType>");
      System.out.println("  use 'all' to check every module");
      System.out.println("example:");
      System.out.println("  HelpVerifier all workbench:WbView");
      System.exit(-1);
   }

   /** Main entry */
   public static void main(String[] args)
      throws Exception
   {
      System.out.println();
      // usage exits with -1, so the rest never runs with the wrong number of arguments.
      if (args.length != 2) usage();
      Registry r = Sys.getRegistry();
      TypeInfo base = r.getType(args[1]);
      if (args[0].equals("all"))
      {
         for(ModuleInfo m : r.getModules()) checkModule(m, base);
      }
      else
         checkModule(r.getModule(args[0]), base);
      System.exit(0);
   }
}
