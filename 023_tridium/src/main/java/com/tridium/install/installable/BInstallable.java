package com.tridium.install.installable;

import com.tridium.install.BDaemonPlatform;
import com.tridium.install.BDependency;
import com.tridium.install.BVersion;
import com.tridium.install.PartSpec;
import com.tridium.install.part.BArchPart;
import com.tridium.install.part.BModulePart;
import com.tridium.install.part.BNrePart;
import com.tridium.install.part.BOsPart;
import com.tridium.install.part.BPart;
import com.tridium.install.part.BVmPart;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;

import javax.baja.file.BIFile;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.Array;
import javax.baja.platform.ICancelHint;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BInstallable is something that can be installed on a platform: a module file, a
 * distribution file, or another file. It provides a part, depends on other parts, may exclude
 * some, and is installed by copying its file(s) into the platform's home.
 */
public abstract class BInstallable
  extends BComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BInstallable.class);

  /** The part that installing this brings. */
  public abstract BPart getPart();

  /** The name of the file of the installable. */
  public abstract String getInstallableFileName();

  /** The file on this machine, or null. */
  public BIFile getLocalInstallableFile() { return file; }

  public void setLocalInstallableFile(BIFile file) { this.file = file; }

  /**
   * Copies the installable into the home of the platform (through its daemon session), telling
   * the listener; stops when the hint is canceled.
   */
  public abstract void install(BDaemonPlatform target, DaemonSessionTaskListener listener, ICancelHint hint)
    throws Exception;

  /**
   * Name and version come from the part unless a subclass overrides them.
   */
  public String getInstallableName() { return getPart().getPartName(); }

  public BVersion getVersion() { return getPart().getVersion(); }

  public PartSpec getPartSpec() { return getPart().getPartSpec(); }

  public String getDescription() { return ""; }

  public BOrd getInstallableFileOrd()
  {
    // An ord set by setInstallableFileOrd wins over the local file's own ord; makeRemote relies on
    // this to keep the session ord.
    if (fileOrd != null) return fileOrd;
    return file == null ? null : file.getFileSpace().getAbsoluteOrd(file.getFilePath());
  }

  /** Points the installable at the file of that ord (its local file is read from it again). */
  public void setInstallableFileOrd(BOrd ord) { fileOrd = ord; }

  /** The installable read again from the file its ord names, or null when there is none. */
  public BInstallable makeLocalInstance()
    throws Exception
  {
    BOrd ord = getInstallableFileOrd();
    // With no ord or a null ord there is nothing to read.
    if (ord == null || ord.isNull()) return null;
    BIFile f;
    try { f = (BIFile)ord.get(); }
    catch (javax.baja.naming.UnresolvedException e) { return null; }
    // The new instance does not carry over this ord; its ord comes from its own file.
    return make(f);
  }

  /** Is the file one of the installable kinds (a module file or a distribution file)? */
  public static boolean isInstallableFile(BIFile file)
  {
    String ext = file.getExtension();
    // The extension match ignores case, so "JAR" and "Dist" count.
    return "jar".equalsIgnoreCase(ext) || "dist".equalsIgnoreCase(ext);
  }

  /**
   * The installable of a module file (.jar) or a distribution file (.dist); null for other
   * files, for a file that cannot be read and for a distribution without a valid manifest.
   */
  public static BInstallable make(BIFile file)
  {
    String ext = file.getExtension();
    try
    {
      if ("jar".equalsIgnoreCase(ext)) return BModuleInstallable.make(file);
      if ("dist".equalsIgnoreCase(ext))
      {
        BDistribution d = new BDistribution(file);
        // A distribution without its manifest is no installable.
        return d.getIsValid() ? d : null;
      }
    }
    catch (Exception e)
    {
      // a file that cannot be read as one is no installable
    }
    return null;
  }

  /** The installable of a file of another host's file space, read over its session. */
  public static BInstallable makeRemote(BIFile file)
  {
    BInstallable inst = make(file);
    // The ord is taken in the session, so the installable can be found again through that session.
    if (inst != null) inst.setInstallableFileOrd(file.getFileSpace().getOrdInSession(file.getFilePath()));
    return inst;
  }

  /** Can it be installed (a distribution tells whether its manifest was read)? */
  public boolean getIsValid() { return true; }

  /**
   * Zero when there is no local file.
   */
  public long getInstallableFileSize() { return file == null ? 0 : file.getSize(); }

  /** What the installable needs installed with it. */
  public BDependency[] getDependencies() { return getPart().getDependencyArray(); }

  /** Its dependencies and those on the platform's own parts. */
  public BDependency[] getAllDependencies() { return getDependencies(); }

  /** The parts it may not be installed with. */
  public BDependency[] getExclusions() { return new BDependency[0]; }

  /** Does installing it change files other than its own? */
  public boolean hasFileUpdates() { return false; }

  /** What processing installing it needs of the platform (reboot, stopped stations...), as flags. */
  public long getProcessingFlags() { return 0; }

  /**
   * Its dependencies on the platform's own parts (operating system, processor, runtime,
   * virtual machine) that the platform does not meet; all of them where there is no platform.
   */
  public Array getUnmetPlatformDependencies(BDaemonPlatform platform)
  {
    Array acc = new Array(BDependency.class);
    BDependency[] deps = getAllDependencies();
    for (int i=0; i<deps.length; ++i)
    {
      Type t = deps[i].getPartType();
      // A dependency whose part type cannot be found (null) is never counted as a platform
      // dependency.
      boolean platformPart = t != null && (t.is(BOsPart.TYPE) || t.is(BArchPart.TYPE) || t.is(BNrePart.TYPE) || t.is(BVmPart.TYPE));
      if (platformPart && (platform == null || !platform.meets(deps[i]))) acc.add(deps[i]);
    }
    return acc;
  }

  public boolean isModule() { return getPart() instanceof BModulePart; }

  public String toString(javax.baja.sys.Context cx) { return BVersion.formatNameVersion(getInstallableName(), getVersion(), cx); }

  private BIFile file;
  private BOrd fileOrd;
}
