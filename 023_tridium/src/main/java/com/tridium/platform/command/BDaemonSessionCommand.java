package com.tridium.platform.command;

import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.util.CommandLineArguments;

import javax.baja.naming.BHost;
import javax.baja.naming.BOrd;
import javax.baja.security.BPassword;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDaemonSessionCommand is a command line tool of the platform that works on a host through
 * its platform daemon: the host is the ord of -h (e.g. "ip:host" or "local:"), the daemon's port
 * -p (default 3011), its credentials -usr and -pwd.
 */
public abstract class BDaemonSessionCommand
  extends BAbstractPlatformCommand
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDaemonSessionCommand.class);

  /** The name the command is called by. */
  public abstract String getCommandName();

  public abstract String getCommandDescription();

  /** Prints how the command is called. */
  public abstract void usage();

  /** Runs the command; returns its exit code (0 done, 1 failed, 2 misused). */
  public abstract int invoke(CommandLineArguments args)
    throws Exception;

  /** The session with the daemon of the host that -h names, opened; null without -h. */
  protected BDaemonSession getSession(CommandLineArguments args)
    throws Exception
  {
    String hostOrd = args.getOption("h");
    if (hostOrd == null) return null;
    BHost host = (BHost)BOrd.make(hostOrd).get();
    BDaemonSession session = BDaemonSession.make(host, args.getIntOption("p", 3011));
    if (args.getOption("usr") != null)
      session.setCredentials(new BUsernameAndPassword(args.getOption("usr"), BPassword.make(args.getOption("pwd", ""))), false);
    session.connect();
    return session;
  }
}
