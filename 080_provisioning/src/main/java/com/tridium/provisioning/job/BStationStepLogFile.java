/*
 * Keeps one station's result for one provisioning step as a zipped bog document at
 * ^provisioning/stationData/<station>/jobLog/<module>_<type>/<timestamp>.pstp. create writes a
 * component with three slots: a copy of the step record, the job start time and the encoded log
 * text. parse decodes that document on first use and caches the record and job start time
 * together, pointing the record back at this file. getLogContents decodes the file again on every
 * call, and setStore empties the cache. The static find and list methods locate files by
 * rebuilding the same path.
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
import javax.baja.nav.BINavNode;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.nre.util.Array;
import javax.baja.util.BTypeSpec;
import javax.baja.nre.util.TextUtil;

public class BStationStepLogFile
        extends BAbstractFile
{
  // //////////////////////////////////////////////////////////////
  // Fields
  // //////////////////////////////////////////////////////////////

  private BStationStepRecord record = null;

  /**
   * Filled together with record by parse; a null record is the only signal that the file has not
   * been decoded yet.
   */
  private BAbsTime  jobStartTime = null;

  // clear record and jobStartTime when the store changes

  public void setStore(BIFileStore store)
  {
    // The cached values were decoded from the old store's bytes, so both are cleared and the next
    // getter decodes again from the new store.
    super.setStore(store);
    record = null;
    jobStartTime = null;
  }

  // //////////////////////////////////////////////////////////////
  // BINavNode
  // //////////////////////////////////////////////////////////////

  public String getMimeType()
  {
    return "application/niagara-jobstep-log";
  }

  /**
   * The file is a leaf in the nav tree, so it reports no description and no children.
   */
  public String getNavDescription(Context cx)
  {
    return null;
  }

  public boolean hasNavChildren()
  {
    return false;
  }

  public BINavNode[] getNavChildren()
  {
    return new BINavNode[0];
  }

  public BINavNode getNavChild(String name)
  {
    return null;
  }

  // //////////////////////////////////////////////////////////////
  // Instance Methods
  // //////////////////////////////////////////////////////////////

  public BTypeSpec getStepType()
  {
    // The parent directory is named "<module>_<type>" by path(), so splitting on '_' gives the
    // module and type; for "provisioning_BStep" that is module "provisioning" and type "BStep".
    // Only the first two pieces are used.
    String[] str = TextUtil.split(getFilePath().getParent().getName(),'_');

    return BTypeSpec.make(str[0],str[1]);
  }

  public BStationStepRecord getRecord()
          throws Exception
  {
    // parse decodes only when nothing is cached, so repeated calls reuse the first result.
    parse();

    return record;
  }

  public BAbsTime getJobStartTime()
          throws Exception
  {
    parse();

    return jobStartTime;
  }

  public BString getLogContents()
          throws Exception
  {
    // Decodes the whole document on every call and does not touch the cached record.
    BComponent c = (BComponent)new BogDecoder(this).decodeDocument();

    BString s = (BString)c.get("logContents");

    // Files written before logContents became a top-level slot keep the text inside the stepRecord
    // instead. Reading that form leaves the cached record and job start time untouched.
    if (s == null) // check for old format file
    {
      BStationStepRecord oldRecord = (BStationStepRecord)c.get("stepRecord");

      s = (BString)oldRecord.get("logContents");
    }

    // If neither the top-level slot nor the record holds text, an empty string is returned rather
    // than null.
    if (s == null)
    {
      s = BString.DEFAULT;
    }

    return s;
  }

  public BProvisioningJob getJob()
          throws Exception
  {
    return getJobLogFile().getJob();
  }

  public BJobLogFile getJobLogFile()
          throws Exception
  {
    // The cached job start time is the key used to find the job-level log file, and through it the
    // job.
    return BJobLogFile.find(getJobStartTime(),this);
  }

  // //////////////////////////////////////////////////////////////
  // Utility Methods
  // //////////////////////////////////////////////////////////////

  public static BStationStepLogFile find(String     stationName,
                                         BAbsTime   jobStartTime,
                                         BTypeSpec  stepType,
                                         BObject    context)
  {
    // Resolves the ord relative to context, which lets a caller reach a file in another station's
    // space.
    return (BStationStepLogFile)BOrd.make(path(stationName,jobStartTime,stepType)).get(context);
  }

  public static BStationStepLogFile find(BStationStepRecord  rec,
                                         BObject             context)
  {
    return find(rec.getStationName(),rec.getStartTime(),rec.getStepType(),context);
  }

  public static BStationStepLogFile findLocal(String     stationName,
                                              BAbsTime   jobStartTime,
                                              BTypeSpec  stepType)
  {
    // Same path as find, resolved with no base object.
    return (BStationStepLogFile)BOrd.make(path(stationName,jobStartTime,stepType)).get();
  }

  public static BStationStepLogFile create(BStationStepRecord  rec,
                                        BAbsTime            jobStartTime)
          throws Exception
  {
    // The path uses the record's own start time, so find(rec, context) later rebuilds the same
    // path from the same record.
    BStationStepLogFile file = (BStationStepLogFile)BFileSystem.INSTANCE.makeFile(path(rec.getStationName(),
                                                                                       rec.getStartTime(),
                                                                                       rec.getStepType()));

    OutputStream out = file.getOutputStream();

    BogEncoder encoder = new BogEncoder(out);

    // Transient slots on the record copy are written too, so they come back when parse decodes the
    // record.
    encoder.setEncodeTransients(true);

    BComponent fileComp = new BComponent();

    // The slot names stepRecord, jobStartTime and logContents must match what parse and
    // getLogContents read back.
    fileComp.add("stepRecord",rec.newCopy());
    fileComp.add("jobStartTime",jobStartTime);
    // rec.log() must not be null here, so only a record built with a station and a step, which
    // owns a JobLog, can be saved.
    fileComp.add("logContents",BString.make(rec.log().encode()));

    // The document is written zipped, and BogDecoder reads it back through the file in parse and
    // getLogContents.
    encoder.setZipped(true);

    encoder.encodeDocument(fileComp);

    // The encoder is closed before the raw stream.
    encoder.close();
    out.close();

    return file;
  }

  public static BStationStepLogFile[] list(String stationName)
  {
    return list(stationName,null);
  }

  public static BStationStepLogFile[] list(String      stationName,
                                           BTypeSpec   type)
  {
    // Every step directory for this station sits under this jobLog directory.
    FilePath path = new FilePath("^provisioning/stationData").merge(stationName).merge("jobLog");

    Array list = new Array(BStationStepLogFile.class);

    BDirectory jobLog = (BDirectory)BFileSystem.INSTANCE.findFile(path);

    if (jobLog != null)
    {
      // With no type given, each subdirectory of jobLog is searched one level deep, and only step
      // log files are kept.
      if (type == null)
      {
        BIFile[] files = jobLog.listFiles();

        for (int i = 0; i < files.length; i++)
        {
          if (files[i] instanceof BDirectory)
          {
            BIFile[] subFiles = ((BDirectory)files[i]).listFiles();

            for (int j = 0; j < subFiles.length; j++)
            {
              if (subFiles[j] instanceof BStationStepLogFile)
              {
                list.add(subFiles[j]);
              }
            }
          }
        }
      }
      else
      {
        // The directory name is built as in path(), so only files for that one step type are
        // listed.
        BDirectory subDir = (BDirectory)jobLog.getNavChild(type.getModuleName() + "_" + type.getTypeName());

        if (subDir != null)
        {
          BIFile[] subFiles = subDir.listFiles();

          for (int j = 0; j < subFiles.length; j++)
          {
            if (subFiles[j] instanceof BStationStepLogFile)
            {
              list.add(subFiles[j]);
            }
          }
        }
      }
    }

    // Returns an array sized to the matches, which is empty when the jobLog or type directory does
    // not exist.
    return (BStationStepLogFile[])list.trim();
  }

  private static FilePath path(String     stationName,
                               BAbsTime   jobStartTime,
                               BTypeSpec  stepType)
  {
    // For station "S1" and step type mod:Type this gives
    // ^provisioning/stationData/S1/jobLog/mod_Type/<stamp>.pstp, where the stamp follows
    // TIMESTAMP_FORMAT's "YYYYMMDD_HHmmss" pattern.
    String name = TimeFormat.format(jobStartTime,TIMESTAMP_FORMAT) + ".pstp";

    return new FilePath("^provisioning/stationData").merge(stationName).
                merge("jobLog").merge(stepType.getModuleName() + "_" + stepType.getTypeName()).merge(name);
  }

  // //////////////////////////////////////////////////////////////
  // Utility Methods
  // //////////////////////////////////////////////////////////////

  private void parse()
          throws Exception
  {
    if (record == null)
    {
      BComponent c = (BComponent)new BogDecoder(this).decodeDocument();

      record = (BStationStepRecord)c.get("stepRecord");
      jobStartTime = (BAbsTime)c.get("jobStartTime");

      // Linking the record to this file lets record.getLogFile() skip its own path lookup.
      record.setLogFile(this);
    }
  }

  // //////////////////////////////////////////////////////////////
  // Constructors
  // //////////////////////////////////////////////////////////////

  public BStationStepLogFile(BIFileStore store)
  {
    super(store);
  }

  public BStationStepLogFile()
  {
  }

  // //////////////////////////////////////////////////////////////
  // Type
  // //////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStationStepLogFile.class);
  
  // //////////////////////////////////////////////////////////////
  // Static Variables
  // //////////////////////////////////////////////////////////////

  public static final BFacets TIMESTAMP_FORMAT = BFacets.make(new String[] { "timeFormat",     "showDate",   "showTime",   "showSeconds",   "showMilliseconds" },
                                                              new BIDataValue[] { BString.make("YYYYMMDD_HHmmss"), BBoolean.TRUE, BBoolean.TRUE, BBoolean.TRUE, BBoolean.TRUE      });

}
