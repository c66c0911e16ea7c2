package com.tridium.install.installable;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import com.tridium.install.BDependency;
import com.tridium.install.BVersion;
import com.tridium.install.FilenameFilterUtil;
import com.tridium.install.PartSpec;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;

import javax.baja.file.BDirectory;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.log.Log;
import javax.baja.nre.util.IFilter;

/**
 * LocalInstallableRegistry is the software of this machine that installs draw on: the module
 * files (jar) and distribution files (dist) in the software folder of the home ("!sw", any
 * depth) and the home's own modules. It is read again whenever the folder changes.
 */
public class LocalInstallableRegistry
  implements InstallableRegistry
{
  public static final FilePath SW_PATH = new FilePath("!sw");

  public static LocalInstallableRegistry getInstance() { return INSTANCE; }

  /** Reads the software folder and the home's modules. */
  public synchronized void init(DaemonSessionTaskListener listener)
  {
    // The new list is built apart and swapped in, so lists already handed out by all() are never
    // changed.
    List acc = new ArrayList();
    // The software folder is searched at every depth; modules only at the top level.
    scan(BFileSystem.INSTANCE.findFile(SW_PATH), acc, true);
    scan(BFileSystem.INSTANCE.findFile(new FilePath("!modules")), acc, false);
    installables = acc;
    // The stamp lets all() tell later whether the folders changed and must be read again.
    stamp = stamp();
    // Listeners run on the calling thread while the registry's lock is held.
    for (int i=0; i<listeners.size(); ++i) ((Runnable)listeners.get(i)).run();
  }

  /** Hears every new reading of the registry. */
  public void addListener(Runnable r) { listeners.add(r); }

  /** Hears each installable that is registered from now on. */
  public interface RegistryListener
  {
    public void installableRegistered(BInstallable installable);
  }

  public void addListener(RegistryListener l) { registryListeners.add(l); }

  /** The highest version of that name, version (at least) and type, or null. */
  public BInstallable findInstallable(String name, javax.baja.util.Version version, javax.baja.sys.Type type, DaemonSessionTaskListener taskListener)
  {
    // A null type becomes "", which matches installables of any type.
    return findInstallable(new BDependency(name, new BVersion(version.toString()), type == null ? "" : type.getTypeSpec().toString()), taskListener);
  }

  private void scan(BIFile dir, List acc, boolean recurse)
  {
    if (dir == null || !dir.isDirectory()) return;
    BIFile[] files = ((BDirectory)dir).listFiles();
    for (int i=0; i<files.length; ++i)
    {
      try
      {
        // Folders are entered only when recurse is set; with it off they are skipped.
        if (files[i].isDirectory()) { if (recurse) scan(files[i], acc, true); }
        else if ("jar".equalsIgnoreCase(files[i].getExtension())) acc.add(BModuleInstallable.make(files[i]));
        else if ("dist".equalsIgnoreCase(files[i].getExtension()))
        {
          BDistribution d = new BDistribution(files[i]);
          // Distributions that are not valid are left out without a log entry.
          if (d.getIsValid()) acc.add(d);
        }
      }
      catch (Exception e)
      {
        // An unreadable file is logged and skipped, so it cannot stop the rest of the scan.
        log.error("cannot read installable " + files[i].getFilePath(), e);
      }
    }
  }

  /** The names and times of the software folder's files, to see it changed. */
  private static String stamp()
  {
    StringBuffer s = new StringBuffer();
    stamp(BFileSystem.INSTANCE.findFile(SW_PATH), s);
    stamp(BFileSystem.INSTANCE.findFile(new FilePath("!modules")), s);
    return s.toString();
  }

  private static void stamp(BIFile dir, StringBuffer s)
  {
    if (dir == null || !dir.isDirectory()) return;
    BIFile[] files = ((BDirectory)dir).listFiles();
    for (int i=0; i<files.length; ++i)
    {
      // Each file adds its path, its modified time in milliseconds and ";", so adding, removing or
      // touching a file changes the stamp.
      s.append(files[i].getFilePath()).append(files[i].getLastModified().getMillis()).append(';');
      if (files[i].isDirectory()) stamp(files[i], s);
    }
  }

  private synchronized List all()
  {
    // Every query walks both folders to rebuild the stamp, and reads them fully again on the first
    // call or after any change.
    if (installables == null || !stamp.equals(stamp())) init(null);
    return installables;
  }

  public BInstallable findInstallable(BDependency dependency, DaemonSessionTaskListener taskListener)
  {
    BInstallable[] found = findInstallables(dependency, taskListener);
    // All matches share one name, so after the sort the first one holds the highest version.
    return found.length == 0 ? null : found[0];
  }

  public BInstallable[] findInstallables(BDependency dependency, DaemonSessionTaskListener taskListener)
  {
    List acc = new ArrayList();
    List all = all();
    for (int i=0; i<all.size(); ++i)
    {
      BInstallable inst = (BInstallable)all.get(i);
      // Names must match exactly and case-sensitively. An empty type spec in the dependency
      // accepts any part type.
      if (inst.getInstallableName().equals(dependency.getPartName()) && dependency.isMetBy(inst.getVersion())
          && (dependency.getPartTypeSpec().length() == 0 || inst.getPart().getType().getTypeSpec().toString().equals(dependency.getPartTypeSpec())))
        acc.add(inst);
    }
    Collections.sort(acc, HIGHEST_FIRST);
    return (BInstallable[])acc.toArray(new BInstallable[acc.size()]);
  }

  /** The installables that meet the dependency, highest version first. */
  public ClosableCursor getInstallables(BDependency dependency, DaemonSessionTaskListener taskListener)
  {
    return CursorUtil.closable(CursorUtil.cursor(java.util.Arrays.asList(findInstallables(dependency, taskListener))));
  }

  public ClosableCursor getInstallables(boolean getLatest, DaemonSessionTaskListener taskListener)
  {
    return getInstallables(getLatest, taskListener, null, null);
  }

  public ClosableCursor getInstallables(boolean getLatest, DaemonSessionTaskListener taskListener, String include)
  {
    return getInstallables(getLatest, taskListener, include, null);
  }

  public ClosableCursor getInstallables(boolean getLatest, DaemonSessionTaskListener taskListener, String include, String exclude)
  {
    IFilter filter = FilenameFilterUtil.make(include, exclude);
    List acc = new ArrayList();
    HashMap latest = new HashMap();
    List all = all();
    for (int i=0; i<all.size(); ++i)
    {
      BInstallable inst = (BInstallable)all.get(i);
      // The file-name filter applies before the latest version is picked, so an excluded newer
      // file never hides an older one.
      if (!filter.accept(inst.getInstallableFileName())) continue;
      if (!getLatest) { acc.add(inst); continue; }
      PartSpec spec = inst.getPartSpec();
      BInstallable best = (BInstallable)latest.get(spec);
      // Of two equal versions, the first one found is kept.
      if (best == null || inst.getVersion().compareTo(best.getVersion()) > 0) latest.put(spec, inst);
    }
    if (getLatest) acc.addAll(latest.values());
    Collections.sort(acc, HIGHEST_FIRST);
    return CursorUtil.closable(CursorUtil.cursor(acc));
  }

  public void register(BInstallable installable, DaemonSessionTaskListener taskListener)
    throws Exception
  {
    BIFile f = installable.getLocalInstallableFile();
    register(installable.getInstallableName(), installable.getInstallableFileName(), installable.getVersion(), f.getInputStream(), taskListener);
  }

  /** Keeps the file's bytes in the software folder as sw/name/version/fileName. */
  public void register(String name, String fileName, BVersion version, InputStream in, DaemonSessionTaskListener taskListener)
    throws Exception
  {
    // The path is sw/name/vendorVersion/fileName, for example sw/alarm/4.0/alarm.jar. The vendor
    // is not part of the path.
    BIFile f = BFileSystem.INSTANCE.makeFile(SW_PATH.merge(name).merge(version.getVendorVersion().toString()).merge(fileName), null);
    OutputStream out = f.getOutputStream();
    try
    {
      byte[] buf = new byte[8192];
      for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
    }
    finally
    {
      // This method owns both streams and closes them even when the copy fails.
      out.close();
      in.close();
    }
    // The registry is read again so the new file can be found at once.
    init(taskListener);
    BInstallable registered = BInstallable.make(f);
    // Listeners are told only when the stored file makes an installable.
    for (int i=0; registered != null && i<registryListeners.size(); ++i)
      ((RegistryListener)registryListeners.get(i)).installableRegistered(registered);
  }

  /** Orders by name, then highest version first. */
  static final java.util.Comparator HIGHEST_FIRST = new java.util.Comparator()
  {
    public int compare(Object a, Object b)
    {
      BInstallable x = (BInstallable)a, y = (BInstallable)b;
      // Names compare case-sensitively.
      int c = x.getInstallableName().compareTo(y.getInstallableName());
      return c != 0 ? c : y.getVersion().compareTo(x.getVersion());
    }
  };

  private static final Log log = Log.getLog("install");
  private static final LocalInstallableRegistry INSTANCE = new LocalInstallableRegistry();

  private List installables;
  private String stamp = "";
  private final List listeners = new ArrayList();
  private final List registryListeners = new ArrayList();
}
