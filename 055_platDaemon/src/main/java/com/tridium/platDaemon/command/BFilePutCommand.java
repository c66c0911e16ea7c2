/*
 * Implements the plat fput command, which copies local files and directory contents to a directory
 * on a remote host through its platform daemon. invoke validates the flags and builds a FileCache
 * over the remote file space and a single FileTransferMessage. Each source argument is then
 * expanded against the local file system: files go to addFile, and directories go to
 * addDirectoryContents, which recurses into subdirectories when asked. addFile applies the
 * overwrite policy to the remote target, looked up through the shared cache, before adding the
 * file. After the one transfer, an OS update message can be sent when -osupdate is given.
 */
package com.tridium.platDaemon.command;

import com.tridium.platDaemon.util.DaemonGlob;
import com.tridium.platform.command.BDaemonSessionCommand;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.DaemonFileUtil;
import com.tridium.platform.daemon.file.FileCache;
import com.tridium.platform.daemon.message.FileTransferMessage;
import com.tridium.platform.daemon.message.OSUpdateMessage;
import com.tridium.platform.daemon.task.DaemonSessionTask;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.util.CommandLineArguments;

import javax.baja.file.BDirectory;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.log.Log;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BFilePutCommand
    extends BDaemonSessionCommand
{

  public static final BFilePutCommand INSTANCE = new BFilePutCommand();
  public static final Type TYPE = Sys.loadType(BFilePutCommand.class);
  public Type getType() { return TYPE; }

  /** Protected constructor.  Singleton. */
  protected BFilePutCommand() {}

  /**
   * Get command name used as input command
   */
  public String getCommandName() { return "fput"; }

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
    return "send one or more files to a remote host";
  }

  public String getLicenseVendor() { return "tridium"; }
  public String getLicenseFeature() { return "workbench"; }

  /**
   * Show usage
   */
  public void usage()
  {
    println("");
    println("usage:");
    println("  plat fput <flags> <srcPath>* <destPath>");
    println("parameters:");
    println("  srcPath            path of a file on the local computer to be copied");
    println("  destPath           path of a directory to which the files are to be");
    println("                       copied");
    println("required flags:");
    println("  -h:<hostord>       ORD for the remote host");
    println("optional flags:");
    println("  -usr:<userName>    user name for the host's platform daemon");
    println("  -pwd:<password>    password for the host's platform daemon");
    println("  -noinput           if given, command will fail when username");
    println("                       and password are missing or incorrect,");
    println("                       instead of prompting and reading them");
    println("                       from stdin");    
    println("  -recurse           copy children of the directories identified by");
    println("                       <srcPath> recursively");
    println("  -r                 same as -recurse");
    println("  -overwrite:<opt>   overwrite option, default is 'prompt', values are:");
    println("                       'all'    unconditionally overwrite");
    println("                       'prompt' prompt for each overwrite");
    println("                       'none'   never overwrite");
    println("                       'crc'    overwrite only if crc is different");
    println("  -o:<opt>           same as -overwrite");
    println("  -notransact        by default, files are written to a temporary");
    println("                       location, then copied by the niagarad to");
    println("                       their final location once all transmission");
    println("                       is successful.  -notransact disables this");
    println("                       feature. WARNING: using this option increases");
    println("                       the chance of file corruption, and can result");
    println("                       in a Jace that is not remotely servicable");
    println("  -nt                same as -notransact");    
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
    // if help flag ...
    if (args.hasHelpOption())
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

    // Transactional writing is the default; either spelling of the flag turns it off, and the
    // result is passed into the message constructor.
    boolean noTransact = args.hasOption("notransact") || args.hasOption("nt");

    // The short -o option is checked first, so it wins when both -o and -overwrite are given. Any
    // value other than all, prompt, crc or none prints usage and returns 2.
    String overwrite = "prompt";
    if (args.hasOption("o"))
      overwrite = args.getOption("o");
    else if (args.hasOption("overwrite"))
      overwrite = args.getOption("overwrite");

    if (!overwrite.equals("all") &&
        !overwrite.equals("prompt") &&
        !overwrite.equals("crc") &&
        !overwrite.equals("none"))
    {
      usage();
      return 2;
    }

    // The -osupdate flag is read here but used only after the transfer has finished.
    boolean recurse = args.hasOption("r") || args.hasOption("recurse");
    boolean updateOS = args.hasOption("osupdate");

    // At least one source and one destination are required; this check runs only after the session
    // has been opened.
    if (args.parameters.length < 2)
    {
      usage();
      return 2;
    }

    // create the cache for the remote file space
    FileCache cache = new FileCache(session.getFileSpace());

    // create message (we are copying from local to remote)
    FileTransferMessage msg = new FileTransferMessage(noTransact, cache, session.getFileSpace());

    // make target file path
    FilePath targetPath = new FilePath(args.parameters[args.parameters.length - 1]);

    // find the target on the remote host
    BIFile targetFile = DaemonFileUtil.findFile(session.getFileSpace(), targetPath, cache);

    // if we are copying multiple sources to a destination, it must be a directory
    if ((targetFile != null && !targetFile.isDirectory()) &&
        args.parameters.length > 2)
    {
      // An existing file target is allowed only with a single source; for example, fput a.txt
      // b.txt dir/f.txt fails here with code 2.
      log.error("Multiple file sources with one file target");
      return 2;
    }
    else if (targetFile != null && !targetFile.isDirectory())
    {
      // With one source and an existing file target, copying goes into that file's parent
      // directory, because addFile merges each source's own name onto the directory path. A target
      // that does not exist is kept and treated as a directory path.
      targetPath = targetPath.getParent();
    }

    // for each path ...
    for (int i = 0; i < args.parameters.length - 1; i++)
    {
      // Each argument is turned into a file path string and expanded against the local file
      // system, so wildcards match local files.
      FilePath[] sourcePaths = DaemonGlob.expandPathString(BFileSystem.INSTANCE,
                                                           DaemonGlob.makeFilePathString(args.parameters[i]));

      // add file (or find files if directory)
      for (int j = 0; j < sourcePaths.length; j++)
      {

        // first find source file
        BIFile sourceFile = BFileSystem.INSTANCE.findFile(sourcePaths[j]);
        // A directory contributes its contents, not itself: its own name is not appended to the
        // target path at this level.
        if (sourceFile.isDirectory())
          addDirectoryContents(msg, (BDirectory)sourceFile, targetPath, recurse, overwrite, cache);
        else
          addFile(msg, sourceFile, targetPath, overwrite, cache);
      }
    }

    // execute transfer
    Listener listener = new Listener();
    // Every file collected from all sources goes out in one transfer; any overwrite prompts were
    // already answered while the message was built.
    DaemonFileUtil.transfer(session, msg, null, listener);

    // update the OS if requested and either the flag -o:all was set
    // or the user wants to
    if (updateOS && (overwrite.equals("all") || promptBoolean("Apply OS Update (y/n)? ")))
    {
        // This runs only with -osupdate. With -o:all the update is sent without asking; otherwise
        // it is sent only after a yes to the prompt.
        int osUpdateTimeout = 60000;
        session.sendMessage(OSUpdateMessage.getInstance(), osUpdateTimeout);
        log.message("OS update requested");
    }

    // Returns 0 once the transfer and the optional OS update finish without throwing.
    return 0;
  }

  /**
   * The target path is the directory path merged with the source file's name. With "all", the file
   * is added without looking up the target. Otherwise the remote target is looked up through the
   * cache, and a missing target is always added. An existing target is replaced under "crc" only
   * when the two CRCs differ, under "prompt" only after a yes, and never under "none".
   */
  private void addFile(FileTransferMessage msg, BIFile file, FilePath targetDirectoryPath,
                       String overwrite, FileCache cache)
      throws Exception
  {
    FilePath targetPath = targetDirectoryPath.merge(file.getFileName());

    // add file
    if (overwrite.equals("all"))
    {
      msg.addFile(file, targetPath);
    }

    else
    {
      BIFile targetFile = DaemonFileUtil.findFile(msg.getTargetFileSpace(), targetPath, cache);

      // if file does not exist yet ...
      if (targetFile == null || overwrite.equals("all"))
      {
        msg.addFile(file, targetPath);
      }
      else if (overwrite.equals("crc"))
      {
        // Both CRCs come from DaemonFileUtil.getCrc, one from the local file and one from the
        // remote target found through the cache.
        long sourceCrc = DaemonFileUtil.getCrc(file);
        long targetCrc = DaemonFileUtil.getCrc(targetFile);
        if (sourceCrc != targetCrc)
          msg.addFile(file, targetPath);
        else
          log.message(targetPath.getBody() + " not overwritten");
      }
      else if (overwrite.equals("prompt"))
      {
        if (promptBoolean("Replace \"" + targetPath.getBody() + "\" (y/n)? "))
          msg.addFile(file, targetPath);
      }
      else if (overwrite.equals("none"))
      {
        log.message(targetPath.getBody() + " not overwritten");
      }
    }
  }

  /**
   * Lists the local directory once and sends each file to addFile with the same target directory.
   * Subdirectories are skipped unless recurse is set; when it is, the subdirectory name is
   * appended to the target path. For example, copying src to /dest with -r places src/sub/x.txt at
   * /dest/sub/x.txt.
   */
  private void addDirectoryContents(FileTransferMessage msg, BDirectory dir, FilePath targetDirectoryPath, boolean recurse, String overwrite, FileCache cache)
      throws Exception
  {
    BIFile[] files = dir.listFiles();

    for (int i = 0; i < files.length; i++)
    {
      if (files[i].isDirectory())
      {
        if (recurse)
          addDirectoryContents(msg, (BDirectory)files[i], targetDirectoryPath.merge(files[i].getFileName()), recurse,
                               overwrite, cache);
      }
      else
        addFile(msg, files[i], targetDirectoryPath, overwrite, cache);
    }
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

  /**
   * Messages and errors from this command go to the "fput" log.
   */
  private static Log log = Log.getLog("fput");

}
