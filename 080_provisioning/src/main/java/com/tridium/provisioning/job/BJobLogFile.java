/*
 * Saves a finished provisioning job as a zipped bog document in ^provisioning/jobLog, with a file
 * name built from the job's start time, and reads it back. create writes a wrapper component that
 * holds a copy of the job and its encoded log text. list, find and findLocal locate these files.
 * getJob decodes the file once and caches the job. getLogContents decodes the file on every call.
 * Both readers accept either the wrapper component or a document whose root is the job itself.
 * setStore drops the cached job so that the next getJob parses again.
 */
package com.tridium.provisioning.job;

import com.tridium.util.TimeFormat;

import java.io.OutputStream;

import javax.baja.data.BIDataValue;
import javax.baja.file.BAbstractFile;
import javax.baja.file.BDirectory;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.BIFileStore;
import javax.baja.file.FilePath;
import javax.baja.io.BogDecoder;
import javax.baja.io.BogEncoder;
import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.nav.BINavNode;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.nre.util.Array;

/**
 * Log file for a provisioning job.
 */
public class BJobLogFile
  extends BAbstractFile
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/


////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BJobLogFile.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public BJobLogFile(BIFileStore store)
  {
    super(store);
  }

  public BJobLogFile() {}

  public static BJobLogFile[] list()
  {
    Array a = new Array(BJobLogFile.class);
    BFileSystem fs = BFileSystem.INSTANCE;
    // If the directory is missing, the result is an empty array rather than null.
    BDirectory dir = (BDirectory)fs.findFile(new FilePath("^provisioning/jobLog"));
    if (dir != null)
    {
      BIFile[] files = dir.listFiles();
      for(int i = 0; i < files.length; i++)
        if (files[i] instanceof BJobLogFile)
          a.add(files[i]);
    }
    // The Array was built with BJobLogFile.class, so trim yields an array of that type for the
    // cast.
    return (BJobLogFile[])a.trim();
  }

  public static BJobLogFile find(BAbsTime localStartTime, BObject base)
  {
    // A null start time cannot produce a file name, so it is reported as unresolved instead of
    // building a path.
    if (localStartTime.isNull()) throw new UnresolvedException();
    // The ord is resolved against base, for example a remote session, whereas findLocal resolves
    // it without a base.
    return (BJobLogFile)BOrd.make(pathForStartTime(localStartTime)).get(base);
  }

  public static BJobLogFile findLocal(BAbsTime localStartTime)
  {
    if (localStartTime.isNull()) throw new UnresolvedException();
    return (BJobLogFile)BOrd.make(pathForStartTime(localStartTime)).get();
  }

  public static BJobLogFile find(BProvisioningJob job, BObject base)
    throws UnresolvedException
  {
    if (job.getStartTime().isNull()) throw new UnresolvedException();
    return find(job.getStartTime(), base);
  }

  public static BJobLogFile create(BProvisioningJob job)
    throws Exception
  {
    // The file path comes from the job's start time, which is formatted by pathForStartTime.
    BJobLogFile jobLogFile = (BJobLogFile)BFileSystem.INSTANCE.makeFile(pathForStartTime(job.getStartTime()));
    OutputStream out = jobLogFile.getOutputStream();
    BogEncoder enc = new BogEncoder(out);
    // Transient slots are encoded too, so the saved job keeps its runtime-only values.
    enc.setEncodeTransients(true);
    enc.setZipped(true);
    BComponent component = new BComponent();
    // The job is copied because the live instance already has a parent and cannot be added to a
    // second component.
    component.add("job",  job.newCopy());
    component.add("logContents", BString.make(job.log().encode()));

    enc.encodeDocument(component);
    // The encoder is closed first so it can finish the zipped document before the underlying
    // stream is closed.
    enc.close();
    out.close();
    return jobLogFile;
  }

  public BProvisioningJob getJob()
    throws Exception
  {
    // parse decodes only when nothing is cached, so repeated calls reuse one job instance.
    parse();
    return job;
  }

  public BString getLogContents()
    throws Exception
  {
    BComponent component = null;
    // Each call decodes the file again instead of using the cached job.
    BValue val = new BogDecoder(this).decodeDocument();
    BString logContents;
    if (val instanceof BProvisioningJob)
    {
      job = (BProvisioningJob)val;
      // In a document whose root is the job, the log lives in a logContents slot on the job;
      // BString.DEFAULT stands in when that slot is absent.
      logContents = (BString)job.get("logContents");
      if (logContents == null)
        logContents = BString.DEFAULT;
    }
    else
    {
      component = (BComponent)val;
      logContents = (BString)component.get("logContents");
    }
    return logContents;
  }

  private void parse()
    throws Exception
  {
    // The job is decoded only on first use or after setStore has cleared the cache.
    if (job == null)
    {
      BComponent component = null;
      BValue val = new BogDecoder(this).decodeDocument();
      if (val instanceof BProvisioningJob)
      {
        job = (BProvisioningJob)val;
      }
      else
      {
        component = (BComponent)val;
        job = (BProvisioningJob)component.get("job");
      }
      // The job is given a back-reference to this file.
      job.setLogFile(this);
    }
  }

  public void setStore(BIFileStore newStore)
  {
    super.setStore(newStore);
    // A new store may hold different content, so the cached job is cleared and getJob parses
    // again.
    job = null;
  }

  public String getMimeType() { return "application/niagara-job-log"; }

  public String getNavDescription(Context cx) { return null; }

  /**
   * A job log appears as a leaf in the nav tree, with no children and no description.
   */
  public boolean hasNavChildren() { return false; }

  public BINavNode[] getNavChildren() { return new BINavNode[0]; }

  public BINavNode getNavChild(String n) { return null; }

  private static FilePath pathForStartTime(BAbsTime localStartTime)
  {
    // The result is a name such as ^provisioning/jobLog/<formatted start time>.pjob, so equal
    // start times map to the same file.
    String timestamp = TimeFormat.format(localStartTime, TIMESTAMP_FORMAT);
    return new FilePath("^provisioning/jobLog").merge(timestamp + ".pjob");
  }

  /**
   * The job is cached by parse and cleared by setStore.
   */
  private BProvisioningJob job = null;
  public static final BFacets TIMESTAMP_FORMAT =
    BFacets.make(
      new String[] { "timeFormat", "showDate", "showTime", "showSeconds", "showMilliseconds" },
      new BIDataValue[] { BString.make("YYYYMMDD_HHmmss"), BBoolean.TRUE, BBoolean.TRUE, BBoolean.TRUE, BBoolean.TRUE }
    );
}
