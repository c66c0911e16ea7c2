/*
 * Sets up and runs a file import in a station so it pulls a file or directory from the supervisor.
 * doJoin checks that the file ord is a single file query, resolves it, caches its base name, and
 * builds the supervisor directory ord by substituting $(stationName) and $(currentLocation). It
 * then finds or creates a BNiagaraFileImport under the station's files extension, copies the
 * trigger mode, file map and overwrite policy onto it, optionally records the join's category mask
 * for the supervisor ord, and executes it. CurrentLocationHandler supplies the source file's
 * folder path for the substitution.
 */
package com.tridium.exporttags.tags;

import com.tridium.exporttags.BNiagaraExportTag;
import com.tridium.exporttags.util.ExportTagException;
import com.tridium.exporttags.util.OrdVariableProcessor;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.file.BFileOverwritePolicy;
import com.tridium.nd.file.BNiagaraFileDeviceExt;
import com.tridium.nd.file.BNiagaraFileImport;
import com.tridium.nd.util.BSimpleMap;

import javax.baja.category.BCategoryMask;
import javax.baja.category.BCategoryService;
import javax.baja.control.trigger.BManualTriggerMode;
import javax.baja.control.trigger.BTimeTrigger;
import javax.baja.control.trigger.BTriggerMode;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.file.FileUtil;
import javax.baja.job.BJob;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.SlotPath;
import javax.baja.nd.BINiagaraStation;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;

public final class BFileImportTag extends BNiagaraExportTag
{


////////////////////////////////////////////////////////////////
// Property
////////////////////////////////////////////////////////////////
  public static final Property stationSlotPath = newProperty(0,  BOrd.make("slot:files"), makeStationSlotPathFacets());

/**
 * User specified name for the File Import Slot in the station.
 */
  public static final Property fileImportName = newProperty(0,  BFormat.make("%defaultFileImportName%"), null);
  /**
   * The default format reads getDefaultFileImportName, so a cached base name of log gives
   * logImport; doJoin caches the name before formatting it.
   */
  public final BFormat getFileImportName() { return (BFormat)get(fileImportName); }
  public final void setFileImportName(BFormat v) { set(fileImportName,v,null); }

/**
 * The ord which is going to be imported to a File Import in the station.
 * This ord must be a file or directory (in the filespace of the supervisor)
 * and supervisor must be able to see the file.
 */
  public static final Property file = newProperty(0,  BOrd.make("file:^"), null);
  public final BOrd getFile() { return (BOrd)get(file); }
  public final void setFile(BOrd v) { set(file,v,null); }

/**
 * Supervisor directory the station imports from; $(stationName) and
 * $(currentLocation) are substituted before use.
 */
  public static final Property supervisorDirectory = newProperty(0,  BOrd.make("file:^nstations$(stationName)$(currentLocation)"), BFacets.make("fieldEditor" ,"exportTags:OrdVariableFE"));
  /**
   * Example: for station east and a source file at file:^data/log.csv, stationName becomes /east
   * and currentLocation becomes /data, giving file:^nstations/east/data.
   */
  public final BOrd getSupervisorDirectory() { return (BOrd)get(supervisorDirectory); }
  public final void setSupervisorDirectory(BOrd v) { set(supervisorDirectory,v,null); }



/**
 * File Overwrite Policy
 */
  public static final Property fileOverwritePolicy = newProperty(0,  BFileOverwritePolicy.checksum, null);
  public final BFileOverwritePolicy getFileOverwritePolicy() { return (BFileOverwritePolicy)get(fileOverwritePolicy); }
  public final void setFileOverwritePolicy(BFileOverwritePolicy v) { set(fileOverwritePolicy,v,null); }

/**
 * Execution Time for File Import.
 */
  public static final Property executionTime = newProperty(0,  BManualTriggerMode.make(), null);
  public final BTriggerMode getExecutionTime() { return (BTriggerMode)get(executionTime); }
  public final void setExecutionTime(BTriggerMode v) { set(executionTime,v,null); }


  /**
   * When true, doJoin writes the join's category mask for the supervisor ord into the category
   * service's ord map.
   */
  public static final Property useCategoryMask = newProperty(0, true, null);
  public final boolean getUseCategoryMask() { return getBoolean(useCategoryMask); }
  public final void setUseCategoryMask(boolean v) { setBoolean(useCategoryMask, v, null); }


////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BFileImportTag.class);

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public BFileImportTag()
  {
    // Until a join resolves the file, the cached name is empty and the default import name is just
    // "Import".
    init();
  }


////////////////////////////////////////////////////////////////
// Join
////////////////////////////////////////////////////////////////


  protected void doJoin(BINiagaraStation target, BJob job, Subscriber subscriber, BCategoryMask answer, Context cx) throws Exception
  {
// validate the file ord
    if (getFile().isNull())
    {
      // A null file ord is rejected before anything is parsed or resolved.
      throw new ExportTagException("fileImpExpTag.noFileOrd");
    }
// the file ord must be a single file query
    OrdQuery[] fileOrdQuerys = getFile().parse();
    // Only a single file query is accepted, so an ord of more than one query, or one that is not a
    // FilePath, fails here.
    if (fileOrdQuerys.length > 1)
    {
      throw new ExportTagException("fileImpExpTag.invalidFileOrd", getFile().toString());
    }
    if (!(fileOrdQuerys[0] instanceof FilePath))
    {
      throw new ExportTagException("fileImpExpTag.invalidFileOrd", getFile().toString());
    }

    BIFile srcFile = (BIFile) getFile().get(this);
    // Must be cached before the import name is formatted below, since the default name format
    // reads it.
    cachedDefaultFileName = FileUtil.getBase(srcFile.getFileName());




// break apart supervisorDirectory Ord
    if (getSupervisorDirectory().isNull())
    {
      throw new ExportTagException("fileImpExpTag.noSupOrd");
    }

    // The cast requires the join target to be a BNiagaraStation, whose name and files extension
    // are needed below.
    BNiagaraStation station = (BNiagaraStation)target;

    OrdVariableProcessor ordVarProcessor = new OrdVariableProcessor();
    // The leading slash lets the name append as a path segment, e.g. ^nstations plus /east.
    ordVarProcessor.add(new OrdVariableProcessor.Replace("stationName", "/" + station.getName()));
    ordVarProcessor.add(new CurrentLocationHandler(srcFile));

    // After substitution the ord is parsed again and must still be exactly one file query.
    BOrd supOrd = BOrd.make(ordVarProcessor.process(getSupervisorDirectory()).toString());
    OrdQuery[] supOrdQuerys = supOrd.parse();
    if (supOrdQuerys.length != 1)
    {
      throw new ExportTagException("fileImpExpTag.invalidSupDirOrd", supOrd.toString());
    }
    if (!(supOrdQuerys[0] instanceof FilePath))
    {
      throw new ExportTagException("fileImpExpTag.invalidSupDirOrd", supOrd.toString());
    }

    // For a single file, its name is merged onto the directory so the supervisor ord names the
    // file itself; a directory source keeps the directory ord.
    if (!srcFile.isDirectory())
    {
      FilePath supFP = ((FilePath)supOrdQuerys[0]).merge(srcFile.getFileName());
      supOrd = BOrd.make(supFP);
    }

    BNiagaraFileDeviceExt files = station.getFiles();
    subscriber.subscribe(files);
    String importName = getFileImportName().format(this);
    // A formatted name that is not a valid slot name is escaped rather than rejected.
    if (!SlotPath.isValidName(importName))
    {
      importName = SlotPath.escape(importName);
    }

    BNiagaraFileImport stationFileImp = (BNiagaraFileImport)findInstance(files, importName, BNiagaraFileImport.TYPE);
    // A copy of this tag's trigger mode is set into the import's execution time trigger.
    stationFileImp.getExecutionTime().set(BTimeTrigger.triggerMode, getExecutionTime().newCopy(), cx);
    // The import's file map pairs the supervisor ord with this tag's file ord.
    stationFileImp.set(BNiagaraFileImport.files, BSimpleMap.make(BSimpleMap.DEFAULT, supOrd, getFile()), cx);
    stationFileImp.set(BNiagaraFileImport.fileOverwritePolicy, getFileOverwritePolicy(), cx);
    if (getUseCategoryMask())
    {
      BCategoryService catService = (BCategoryService) Sys.getService(BCategoryService.TYPE);
      // A new ord map with the mask for the supervisor ord is set back on the service.
      catService.setOrdMap(catService.getOrdMap().setCategoryMask(supOrd, answer));
    }
    addTarget(importName, stationFileImp, cx);
    // The import is registered as a target and then executed at once on every join, apart from its
    // configured execution time.
    stationFileImp.doExecute();
  }


////////////////////////////////////////////////////////////////
// Tag Initialization
////////////////////////////////////////////////////////////////

  private void init()
  {
    cachedDefaultFileName = "";
  }

////////////////////////////////////////////////////////////////
// Cache Info to propogate down to File Import
////////////////////////////////////////////////////////////////


  public String getDefaultFileImportName()
  {
    return cachedDefaultFileName + "Import";
  }

  /**
   * Written by doJoin from the resolved source file and read by getDefaultFileImportName.
   */
  private String cachedDefaultFileName;


////////////////////////////////////////////////////////////////
// Custom Ord Handler
////////////////////////////////////////////////////////////////

  public static final class CurrentLocationHandler implements OrdVariableProcessor.IVarHandler
  {

    public boolean accept(String name)
    {
      // Only the currentLocation variable is handled here; stationName uses a plain Replace.
      return name.equals("currentLocation");
    }

    public BFacets get()
    {
      // The source's parent folder is used, or the path itself when it has no parent.
      FilePath soruceDir = sourceFile.getFilePath().getParent();
      if (soruceDir == null)
        soruceDir = sourceFile.getFilePath();

      String body  = soruceDir.getBody();

      // Leading ^, then !, then / are each stripped at most once and in this order, e.g. ^data
      // becomes data.
      if (body.startsWith("^"))
        body = body.substring(1, body.length());

      if (body.startsWith("!"))
        body = body.substring(1, body.length());

      if (body.startsWith("/"))
        body = body.substring(1, body.length());

      // A non-empty result gets a leading slash so it appends as a path segment, e.g. /data; an
      // empty one adds nothing to the ord.
      if (body.length() > 0)
        body = "/" + body;
      return BFacets.make("currentLocation", BString.make(body));
    }

    public CurrentLocationHandler(BIFile sourceFile)
    {
      this.sourceFile = sourceFile;
    }

    private BIFile sourceFile;
  }


}
