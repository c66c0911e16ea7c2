/*
 * Implements the plat fdelete command, which deletes files or directories on a remote host through
 * its platform daemon. Each path argument is expanded for wildcards against the remote file space
 * and, unless -noprompt is given, confirmed one path at a time. Each accepted path is added as a
 * delete element to a single FileTransferMessage, and that message is sent in one transfer at the
 * end. The command returns 2 for bad arguments or a missing session, and 0 otherwise.
 */
package com.tridium.platDaemon.command;

import com.tridium.platDaemon.util.DaemonGlob;
import com.tridium.platform.command.BDaemonSessionCommand;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.DaemonFileUtil;
import com.tridium.platform.daemon.file.BDefaultDaemonFileSpace;
import com.tridium.platform.daemon.message.DeleteFileTransferMessageElement;
import com.tridium.platform.daemon.message.FileTransferMessage;
import com.tridium.platform.daemon.task.DaemonSessionTask;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.util.CommandLineArguments;

import javax.baja.file.FilePath;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BFileDeleteCommand
  extends BDaemonSessionCommand
{

  public static final BFileDeleteCommand INSTANCE = new BFileDeleteCommand();

  public static final Type TYPE = Sys.loadType(BFileDeleteCommand.class);
  public Type getType() { return TYPE; }

  /** Protected constructor.  Singleton. */
  protected BFileDeleteCommand()  {}

  /**
   * Get command name used as input command
   */
  public String getCommandName()  { return "fdelete"; }

  public String getLicenseVendor() { return "tridium"; }
  public String getLicenseFeature() { return "workbench"; }

  /**
   * Returning false keeps this command out of the command listing, although it can still be
   * invoked by name.
   */
  public boolean includeInCommandListing() { return false; }


  /**
   * Get command description.
   */
  public String getCommandDescription()
  {
    return "delete files or directories from the remote host";
  }

  /**
   * Show usage
   */
  public void usage()
  {
    println("");
    println("usage:");
    println("  plat fdelete <flags> <path>*");
    println("parameters:");
    println("  path               path to be deleted");
    println("required flags:");
    println("  -h:<hostord>       ORD for the remote host");
    println("optional flags:");
    println("  -usr:<userName>    user name for the host's platform daemon");
    println("  -pwd:<password>    password for the host's platform daemon");
    println("  -noinput           if given, command will fail when username");
    println("                       and password are missing or incorrect,");
    println("                       instead of prompting and reading them");
    println("                       from stdin");    
    println("  -prompt            prompt before each delete, default");
    println("  -noprompt          do not prompt before each delete");
    println("  -p:<port>          port for the remote host's platform daemon");
    println("                       if omitted, default port 3011 is used");
    println("  -locale:<x>        set the default locale (en_US)");
    println("  -@<option>         pass option to Java VM");
    println("  -buildreg          force rebuild of the registry");
    println("");
  }

  /**
   * Invoke command.
   */
  public int invoke(CommandLineArguments args)
    throws Exception
  {
    // if help flag or no paths ...
    if (args.hasHelpOption() || args.parameters.length < 1)
    {
      usage();
      return 2;
    }

    // get session
    BDaemonSession session = getSession(args);

    // if no session, assume bad parameters
    if (session == null)
    {
      usage();
      return 2;
    }

    // Prompting is the default and only -noprompt turns it off, so -prompt needs no check of its
    // own.
    boolean prompt = !args.hasOption("noprompt");

    // get the remote file space
    BDefaultDaemonFileSpace targetSpace = session.getFileSpace();

    // create message (we are deleting on the remote host)
    FileTransferMessage msg = new FileTransferMessage(targetSpace);

    // for each path ...
    for(int i=0; i<args.parameters.length; i++)
    {
      // make sure to expand wildcards
      FilePath[] filePaths = DaemonGlob.expandPathString(targetSpace, args.parameters[i]);
      // Patterns are expanded against the remote file space, so matches come from the host's
      // files; a pattern with no matches adds nothing.
      for(int j = 0; j < filePaths.length; j++)
      {
        // if prompting, ask before deleteing
        if (!prompt || promptDelete(filePaths[j]))
        {
          // Declined paths are simply left out, and nothing is deleted until the transfer below
          // runs.
          msg.addElement(new DeleteFileTransferMessageElement(filePaths[j], targetSpace));
        }
      }
    }

    // execute transfer
    Listener listener = new Listener();
    // All collected deletions go out in one transfer; if every prompt was declined, the message
    // carries no elements.
    DaemonFileUtil.transfer(session, msg, null, listener);


    // The transfer's outcome is not inspected here, so 0 is returned whenever it completes without
    // throwing.
    return 0;

  }

  /**
   * Builds a y/n question from the path body and returns the answer given to promptBoolean.
   */
  private boolean promptDelete(FilePath path)
    throws Exception
  {
    String prompt = "Delete " + path.getBody() + " (y/n)? ";

    return promptBoolean(prompt);
  }

  /**
   * Prints each task message to stdout, skipping a message equal to the last one printed. Updates
   * are handled like starts, and cancelling is reported as unavailable.
   */
  private static class Listener
    implements DaemonSessionTaskListener
  {
    public void taskStarted(DaemonSessionTask task)
    {
      if (!task.getMessage().equals(lastText))
      {
        System.out.println(task.getMessage());
        lastText = task.getMessage();
      }

    }
    public void taskUpdated(DaemonSessionTask task) { taskStarted(task); }
    public void taskFinished(DaemonSessionTask task) {}
    public boolean isCancelEnabled() { return false; }
    String lastText = null;
  }

}
