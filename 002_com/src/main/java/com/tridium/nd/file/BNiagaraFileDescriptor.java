/*
 * Base for a descriptor that copies files between a remote station's file space, reached over the
 * Fox client connection, and another file space. An invoked action is handed to the network's
 * worker pool. There doExecute lets only one run of a descriptor proceed at a time, engages the
 * client connection and checks the remote version when the checksum policy is chosen. It then
 * wraps the file channel in a BFoxFileSpace and passes it to the subclass's doFileExecute.
 * Subclasses call createAllFiles, which walks directories recursively, and createFile uses the
 * overwrite policy to decide whether each destination file is replaced. Run times and success and
 * failure counts are kept in memory and shown on the spy page.
 */
package com.tridium.nd.file;

import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.fox.sys.file.BFileChannel;
import com.tridium.fox.sys.file.BFoxFileSpace;
import com.tridium.nd.util.BSimpleMap;

import javax.baja.driver.util.BDescriptor;
import javax.baja.file.BAbstractFile;
import javax.baja.file.BFileScheme;
import javax.baja.file.BFileSpace;
import javax.baja.file.BIDirectory;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.file.FileUtil;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;
import javax.baja.util.Version;

/**
 * BNiagaraFileDescriptor
 */
public abstract class BNiagaraFileDescriptor
  extends BDescriptor
  implements BFoxClientConnection.Interest
{

//////////////////////////////////////////////////////////////////////////
// Properties
//////////////////////////////////////////////////////////////////////////

  public BSimpleMap getFiles() { return (BSimpleMap)get(files); }
  /**
   * Keys and values are ORDs that must contain a file scheme segment. BNiagaraFileImport reads
   * each value as a remote source and its key as the local destination.
   */
  public void setFiles(BSimpleMap vec) { set(files, vec, null); }
  /**
   * Slot for the files property.
   */
  public static final Property files = newProperty(0, BSimpleMap.NULL,
                                                   BFacets.make("fieldEditor", "niagaraDriver:FileOrdsFE"));

  public BFileOverwritePolicy getFileOverwritePolicy() { return (BFileOverwritePolicy)get(fileOverwritePolicy); }
  /**
   * With the checksum policy, doExecute rejects a remote station whose version is below
   * checksumVersionStart.
   */
  public void setFileOverwritePolicy(BFileOverwritePolicy vec) { set(fileOverwritePolicy, vec, null); }
  /**
   * Slot for the fileOverwritePolicy property.
   */
  public static final Property fileOverwritePolicy = newProperty(0, BFileOverwritePolicy.checksum, null);

//////////////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////////////

  /**
   * Default constructor.
   */
  public BNiagaraFileDescriptor()
  {
    // The fields are not initialized where they are declared, so without this call syncObj would
    // be null and doExecute would fail on its first synchronized block.
    initFields();
  }

//////////////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////////////

  /**
   * Get the type.
   */
  public Type getType() { return TYPE; }
  /**
   * The type for this class.
   */
  public static final Type TYPE;

  static Class typeClass;
  static
  {
    Class c = typeClass;
    if (c == null)
      typeClass = c = loadClass("[Lcom.tridium.nd.file.BNiagaraFileDescriptor;", false);
    TYPE = Sys.loadType(c);
  }
  static Class loadClass(String className, boolean asArray)
  {
    try {
      Class c = Class.forName(className);
      if (asArray) return c;
      else return c.getComponentType();
    }
    catch (ClassNotFoundException cnfe) { throw new NoClassDefFoundError(cnfe.getMessage()); }
  }

//////////////////////////////////////////////////////////////////////////
// Component
//////////////////////////////////////////////////////////////////////////

  public boolean isParentLegal(BComponent parent)
  {
    // postExecute and doExecute cast the parent to BNiagaraFileDeviceExt, so this check keeps
    // those casts valid.
    return parent instanceof BNiagaraFileDeviceExt;
  }

//////////////////////////////////////////////////////////////////////////
//// BDescriptor Implementation
//////////////////////////////////////////////////////////////////////////

  protected IFuture postExecute(Action action, BValue argument, Context cx)
  {
    BNiagaraFileDeviceExt ext = (BNiagaraFileDeviceExt)getParent();

    //Run action in seperate Thread
    ext.getNiagaraNetwork().getWorkers().process(new Invocation(this, action, argument, cx));

    // No future is returned, so the caller cannot wait on the work queued to the worker pool.
    return null;
  }

  /**
   * Runs on a worker thread. Calls for the same descriptor are serialized: a second caller blocks
   * in the wait loop until the first one's finally block clears the flag.
   */
  public void doExecute()
  {
    BNiagaraFileDeviceExt ndExt = (BNiagaraFileDeviceExt)getDeviceExt();

    try
    {
      //Block for other in progress executions
      synchronized (syncObj)
      {
        // Looping instead of waiting once means a woken thread rechecks the flag before it claims
        // it.
        while (executeInProgress)
        {
          try
          {
            syncObj.wait();
          }
          catch (InterruptedException e)
          {
            // An interrupt is only printed and the loop keeps waiting, so interrupting a blocked
            // caller does not cancel its run.
            e.printStackTrace();
          }
        }
        // The flag is set while the lock is still held, so two threads cannot both get past the
        // loop.
        executeInProgress = true;
      }

      // This calls the inherited status method of the same name, not the private lock flag.
      executeInProgress();

      //Engage Client Connection
      ndExt.getClientConnection().engageNoRetry(this);

      //Check version
      if ((getFileOverwritePolicy() == BFileOverwritePolicy.checksum)
              && (ndExt.getClientConnection().getRemoteVersion().compareTo(checksumVersionStart) < 0))
      {
        // The exception is caught below, so an old remote version counts as a failed execution,
        // not a crash.
        throw new Exception("Checksum File Overwrite Policy only supported from version 3.5 onwards");
      }

      //Get File Channel
      BFoxFileSpace fs = new BFoxFileSpace((BFileChannel)ndExt.getClientConnection()
              .getChannels().get("file", BFileChannel.TYPE));

      //Check for files
      if (!getFiles().isNull())
      {
        //Do file actions
        long tStart = Clock.ticks();

        // The timer covers only the file work and executeOk, not connecting or the version check.
        doFileExecute(fs);

        //Complete execution
        executeOk();

        //Set last execution time
        lastExecutionTime = BRelTime.make(Clock.ticks() - tStart);

        //Set longest time
        if (lastExecutionTime.getMillis() > longestExecutionTime.getMillis())
          longestExecutionTime = lastExecutionTime;

        //Set shortest time (the first successful execution always sets it)
        if (totalSuccessfulExecutions == 0
                || lastExecutionTime.getMillis() < shortestExecutionTime.getMillis())
          shortestExecutionTime = lastExecutionTime;

        //Increase total number of successful executions
        totalSuccessfulExecutions++;
      }
      else
      {
        // An empty files map is counted as a failure, not as a no-op success.
        totalFailedExecutions++;
        executeFail("No files to process!");
      }

    }
    catch (Throwable t)
    {
      // Every Throwable, including Errors, is counted, reported to the descriptor status and
      // logged.
      totalFailedExecutions++;
      executeFail(t);
      log.error("Running Niagara File Descriptor", t);
    }
    finally
    {
      //Disengage Client Connection
      try
      {
        // Engage may have failed before this point, so disengage runs only if the connection is
        // engaged. Its exceptions are ignored so that the flag reset below still happens.
        if(ndExt.getClientConnection().isEngaged(this))
          ndExt.getClientConnection().disengage(this);
      }
      catch (Exception e)
      {
      }

      synchronized (syncObj)
      {
        executeInProgress = false;
        // notify wakes a single waiting caller, which then rechecks the flag and claims it.
        syncObj.notify();
      }
    }
  }

  /**
   * Do the specific file Execution
   */
  protected abstract void doFileExecute(BFileSpace s) throws Exception;

//////////////////////////////////////////////////////////////////////////
//// Methods
//////////////////////////////////////////////////////////////////////////

  /**
   * Create all files below the Directory supplied, including any sub Directories
   */
  protected void createAllFiles(BFileSpace s, BOrd src, BFileSpace d, BOrd dst) throws Exception
  {
    //Get src and dst files
    BIFile srcFile = s.findFile(getFilePath(src));
    // The destination may not exist yet, so dstFile can be null.
    FilePath dstFilePath = getFilePath(dst);
    BIFile dstFile = d.findFile(dstFilePath);

    // A missing source throws, which stops the whole execution, including any entries after this
    // one.
    if (srcFile == null)
      throw new Exception("Could not find " + toSpaceText(s) + " File: " + src);
    if (srcFile.isDirectory())
    {
      //Make sure it is a Directory
      if (dstFile != null)
      {
        if (!dstFile.isDirectory())
          throw new Exception(toSpaceText(d) + " File is not a Directory: " + dstFilePath);
      }
      else
      {
        //Create dst directory
        d.makeDir(dstFilePath);
      }

      //Recursively copy files
      BIFile[] children = ((BIDirectory)srcFile).listFiles();
      for (int i = 0; i < children.length; i++)
      {
        // The child's destination is its file name merged onto the destination directory path,
        // which mirrors the source tree.
        FilePath newFilePath = dstFilePath.merge(children[i].getFileName());

        //Create the dir
        if (children[i].isDirectory())
          d.makeDir(newFilePath);

        // For a directory child, the destination directory was made just above, so the recursive
        // call finds it as an existing directory and descends into it.
        createAllFiles(s, BOrd.make(children[i].getFilePath()), d, BOrd.make(newFilePath));
      }
    }
    else
    {
      // A plain source file cannot replace an existing destination directory.
      if (dstFile != null)
      {
        if (dstFile.isDirectory())
          throw new Exception(toSpaceText(d) + " File is a Directory!");
      }

      //Copy file
      createFile(s, src, d, dst);
    }
  }

  /**
   * Create file in destination file space
   * Allows for different File Overwrite Policy
   */
  private final void createFile (BFileSpace s, BOrd src, BFileSpace d, BOrd dst) throws Exception
  {
    //Get src and dst files
    FilePath srcFilePath = getFilePath(src);
    // The source is looked up again from its ORD, because only ORDs are passed in.
    BIFile srcFile = s.findFile(srcFilePath);

    if (srcFile == null)
      throw new Exception("Could not find " + toSpaceText(s) + " File: " + srcFilePath);

    FilePath dstFilePath = getFilePath(dst);
    BIFile dstFile = d.findFile(dstFilePath);

    if (dstFile == null)
    {
      //Destination file doesn't exist
      if (log.isTraceOn())
        log.trace("Creating file from " + toSpaceText(s) + ": " + srcFilePath);
      
      // With no destination file, the file is copied whatever the policy.
      createFile(d, dstFilePath, srcFile);
    }
    //Src and Dst files exists
    //Overwrite / Overwrite if modified
    else if (dstFile != null && getFileOverwritePolicy() == BFileOverwritePolicy.lastModified)
    {
      //Overwrite file if modified
      if (toNearestSecond(srcFile.getLastModified()).isAfter(toNearestSecond(dstFile.getLastModified())))
      {
        // Reached only when the source time, with milliseconds dropped, is later. For example,
        // source 10:00:05.900 and destination 10:00:05.100 both become 10:00:05, so that file is
        // skipped.
        if (log.isTraceOn())
          log.trace("File lastModified different. Creating/overwriting file from " + toSpaceText(s) + ": " + srcFilePath);
        
        //Create file overwriting exsisting file
        createFile(d, dstFilePath, srcFile);
      }
      else
      {
        //File is the same
        if (log.isTraceOn())
          log.trace("File dates are the same - ignoring: " + srcFilePath);
      }
    }
    //Checksum
    else if (dstFile != null
            && getFileOverwritePolicy() == BFileOverwritePolicy.checksum
            && dstFile instanceof BAbstractFile
            && srcFile instanceof BAbstractFile)
    {
      //Compare checksums of src and dst files
      long srcCrc = ((BAbstractFile)srcFile).getCrc();
      // CRCs can only be read from BAbstractFile instances, which is why the branch condition
      // requires both files to be of that type.
      long dstCrc = ((BAbstractFile)dstFile).getCrc();

      // A CRC of -1 means it could not be read, so the run fails rather than guessing equality.
      if (srcCrc == -1)
        throw new Exception("Failed to get CRC from file: " + srcFile.getFilePath());

      if (dstCrc == -1)
        throw new Exception("Failed to get CRC from file: " + dstFile.getFilePath());

      // Equal CRCs skip the copy, and any difference overwrites the destination, whichever file is
      // newer.
      if (srcCrc != dstCrc)
      {
        if (log.isTraceOn())
        {
          // The message is built only when trace is on, to avoid string work otherwise.
          StringBuffer logMsg = new StringBuffer();

          logMsg.append("File checksum is different. Creating/overwriting file from ")
            .append(toSpaceText(s))
            .append(": ")
            .append(srcFilePath)
            .append(" (")
            .append(srcCrc)
            .append(") (")
            .append(dstCrc)
            .append(")");

          log.trace(logMsg.toString());
        }
        
        //Create file overwriting exsisting file
        createFile(d, dstFilePath, srcFile);
      }
      else
      {
        //File is the same
        if (log.isTraceOn())
          log.trace("File checksums are the same - ignoring: " + srcFilePath);
      }
    }
    else
    {
      // Reached when the destination exists, the policy is checksum, and either file is not a
      // BAbstractFile.
      throw new Exception("Failed to create " + toSpaceText(s) + " file: " + dst);
    }
  }

  /**
   * Create the file in the destination FileSpace
   */
  private final BIFile createFile (BFileSpace d, FilePath dstFilePath, BIFile srcFile) throws Exception
  {
    //Make the new and replace the old if already existing
    d.delete(dstFilePath);
    // The destination is deleted first, so makeFile always starts from an empty file even when
    // overwriting.
    BIFile dstFile = d.makeFile(dstFilePath);
    // Copies the source content into the new destination file.
    FileUtil.pipe(srcFile, dstFile);

    //Set last modified on destination file
    if (dstFile instanceof BAbstractFile
            && !(((BAbstractFile)dstFile).setLastModified(srcFile.getLastModified())))
    {
      // Copying the source timestamp means the lastModified policy will see equal times on the
      // next run and skip the file.
      throw new Exception("Could not set lastModified on " + toSpaceText(d) + "file: " + dstFilePath);
    }

    return dstFile;
  }

  /**
   * Return the FilePath from the Ord
   */
  private final FilePath getFilePath(BOrd ord) throws Exception
  {
    // Only the first segment whose scheme is the file scheme is used. Its body becomes the path,
    // and any later segments are ignored.
    OrdQuery[] oqs = ord.parse();
    for (int i = 0; i < oqs.length; i++)
    {
      if (oqs[i].getScheme().equals(BFileScheme.INSTANCE.getId()))
      {
        return new FilePath(oqs[i].getBody());
      }
    }

    // An ORD with no file scheme segment fails the execution.
    throw new Exception("Could not find File Scheme in ORD: " + ord);
  }

  /**
   * Remove the milliseconds from a BAbsTime
   */
  private final BAbsTime toNearestSecond(BAbsTime t)
  {
    // Rebuilds the time with the same fields and zone but zero milliseconds. For example,
    // 12:30:45.678 becomes 12:30:45.000.
    return BAbsTime.make(t.getYear(), t.getMonth(), t.getDay(),
            t.getHour(), t.getMinute(), t.getSecond(),
            0 , t.getTimeZone());
  }

  /**
   * Return simple File Space Text
   */
  private final static String toSpaceText(BFileSpace s)
  {
    // The label is used only in log and error messages. Fox file spaces are "Remote" and every
    // other space is "Local".
    if (s instanceof BFoxFileSpace)
    {
      return "Remote";
    }
    else
    {
      return "Local";
    }
  }

//////////////////////////////////////////////////////////////////////////
//// Spy
//////////////////////////////////////////////////////////////////////////

  public void spy(SpyWriter out)
          throws Exception
  {
    out.startProps("Niagara File Descriptor");
    {
      // These statistics are plain fields, not properties, so they start again at their initial
      // values in each new instance.
      out.prop("Last Execution Time", lastExecutionTime);
      out.prop("Longest Execution Time", longestExecutionTime);
      out.prop("Shortest Execution Time", shortestExecutionTime);
      out.prop("Total Successful Executions", String.valueOf(totalSuccessfulExecutions));
      out.prop("Total Failed Executions", String.valueOf(totalFailedExecutions));
    }
    out.endProps();

    super.spy(out);
  }

//////////////////////////////////////////////////////////////////////////
//// Fields
//////////////////////////////////////////////////////////////////////////
  private Object syncObj;
  /**
   * Guarded by syncObj. True while a doExecute call holds the right to run.
   */
  private boolean executeInProgress;

  private BRelTime lastExecutionTime;
  private BRelTime longestExecutionTime;
  private BRelTime shortestExecutionTime;
  private long totalSuccessfulExecutions;
  private long totalFailedExecutions;

  /**
   * Housekeeping for class fields
   */
  private final void initFields()
  {
    // The lock object belongs to each instance, so different descriptors can run at the same time
    // on separate workers.
    syncObj = new Object();

    executeInProgress = false;

    lastExecutionTime = BRelTime.DEFAULT;
    longestExecutionTime = BRelTime.DEFAULT;
    // Before the first success, shortestExecutionTime holds this default, which doExecute then
    // replaces regardless of its value.
    shortestExecutionTime = BRelTime.DEFAULT;
    totalSuccessfulExecutions = 0;
    totalFailedExecutions = 0;
  }

  //////////////////////////////////////////////////////////////////////////
//// Constants
//////////////////////////////////////////////////////////////////////////
  private final static Log log = Log.getLog("niagara.file");
  /**
   * Compared against the remote station's version when the checksum policy is chosen. Any version
   * that compares below this one is rejected.
   */
  private final static Version checksumVersionStart = new Version("3.5");

}
