package com.tridium.platform.command;

import java.util.Arrays;
import java.util.TreeMap;

import javax.baja.registry.TypeInfo;
import javax.baja.sys.Sys;

import com.tridium.util.CommandLineArguments;

/**
 * Main is the plat program: "plat <command> <flags>" runs the platform command of that name
 * (the types the modules register as platform commands) after checking its licence feature, and
 * exits with the command's code; with no command, or one it does not know, it lists the commands.
 */
public class Main
{
  public static void main(String[] args)
  {
    int code;
    try { code = run(args); }
    catch (Exception e) { System.out.println("plat: " + e); code = 1; }
    System.exit(code);
  }

  /** Runs the command that args[0] names with the rest of args; returns its exit code. */
  public static int run(String[] args)
    throws Exception
  {
    BDaemonSessionCommand command = (args.length == 0) ? null : commands().get(args[0]);
    if (command == null)
    {
      System.out.println("usage:");
      System.out.println("  plat <command> <flags>");
      System.out.println("commands:");
      for (BDaemonSessionCommand c : commands().values())
        if (c.includeInCommandListing()) System.out.println(String.format("  %-16s%s", c.getCommandName(), c.getCommandDescription()));
      return (args.length == 0) ? 0 : 2;
    }
    if (command.getLicenseFeature() != null)
      Sys.getLicenseManager().checkFeature(command.getLicenseVendor(), command.getLicenseFeature());
    return command.invoke(new CommandLineArguments(Arrays.copyOfRange(args, 1, args.length)));
  }

  /** The registered platform commands by their names. */
  public static TreeMap<String, BDaemonSessionCommand> commands()
  {
    TreeMap<String, BDaemonSessionCommand> commands = new TreeMap<String, BDaemonSessionCommand>();
    TypeInfo[] types = Sys.getRegistry().getConcreteTypes(BDaemonSessionCommand.TYPE.getTypeInfo());
    for (int i = 0; i < types.length; ++i)
    {
      BDaemonSessionCommand c = (BDaemonSessionCommand)types[i].getInstance();
      commands.put(c.getCommandName(), c);
    }
    return commands;
  }
}
