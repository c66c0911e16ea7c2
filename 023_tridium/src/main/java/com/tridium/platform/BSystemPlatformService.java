package com.tridium.platform;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.Map;

import com.tridium.platform.archive.FileArchive;
import com.tridium.platform.daemon.BStationSurrogate;
import com.tridium.platform.daemon.LocalSessionUtil;

import javax.baja.naming.SlotPath;
import javax.baja.sys.BString;
import javax.baja.sys.BVector;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSystemPlatformService is the service of the host platform: it places the runtime data of a
 * part (e.g. the alarm database) in a folder of the home, dumps the threads and collects the
 * garbage of the station's VM, and asks the host's platform daemon to restart the station or
 * reboot the host.
 * The host keeps no archives of such data, so none is enabled or extracted.
 */
public class BSystemPlatformService
  extends BPlatformService
{
  /** The port of the host's platform daemon (system property "daemon.port", default 3011). */
  public static final Property localDaemonPort = newProperty(Flags.READONLY|Flags.TRANSIENT, Integer.getInteger("daemon.port", 3011).intValue(), null);
  public int getLocalDaemonPort() { return getInt(localDaemonPort); }
  public void setLocalDaemonPort(int v) { setInt(localDaemonPort, v, null); }

  /** The daemon's TLS port: the daemon offers none (-1). */
  public static final Property localDaemonSslPort = newProperty(Flags.READONLY|Flags.TRANSIENT, -1, null);
  public int getLocalDaemonSslPort() { return getInt(localDaemonSslPort); }
  public void setLocalDaemonSslPort(int v) { setInt(localDaemonSslPort, v, null); }

  /** The file systems of the host (sizes in KB), by escaped mount point. */
  public static final Property filesystemAttributes = newProperty(Flags.READONLY|Flags.TRANSIENT, new BVector(), null);
  public BVector getFilesystemAttributes() { return (BVector)get(filesystemAttributes); }
  public void setFilesystemAttributes(BVector v) { set(filesystemAttributes, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSystemPlatformService.class);

  /** Reads the sizes of the host's file systems: its roots and those asked for by path. */
  public void loadPlatformServiceProperties()
  {
    File[] roots = File.listRoots();
    for (int i=0; i<roots.length; ++i) filesystem(roots[i].getPath());
    BFilesystemAttributes[] fs = (BFilesystemAttributes[])getFilesystemAttributes().getChildren(BFilesystemAttributes.class);
    for (int i=0; i<fs.length; ++i)
    {
      File f = new File(SlotPath.unescape(fs[i].getName()));
      fs[i].setTotalSpace(f.getTotalSpace() / 1024);
      fs[i].setFreeSpace(f.getUsableSpace() / 1024);
    }
  }

  /**
   * The mount point of the file system that holds the path (the highest folder above it on the
   * same file store), whose attributes then stand in getFilesystemAttributes().
   */
  public BString getFilesystemForPath(BString path)
  {
    try
    {
      Path p = Paths.get(path.getString()).toAbsolutePath();
      while (!Files.exists(p)) p = p.getParent();
      FileStore store = Files.getFileStore(p);
      for (Path q = p.getParent(); q != null && Files.getFileStore(q).equals(store); q = q.getParent()) p = q;
      filesystem(p.toString());
      return BString.make(p.toString());
    }
    catch (IOException e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  private void filesystem(String mount)
  {
    String name = SlotPath.escape(mount);
    if (getFilesystemAttributes().get(name) != null) return;
    File f = new File(mount);
    getFilesystemAttributes().add(name, new BFilesystemAttributes(f.getTotalSpace() / 1024, f.getUsableSpace() / 1024, 4096, -1, -1, false));
  }

  public Type[] getServiceTypes() { return new Type[] { TYPE }; }

  /** No runtime data is archived by this host. */
  public boolean archiveEnabled(String archiveId)
  {
    return false;
  }

  /** Nothing is archived, so there is nothing to extract. */
  public void extractArchive(String archiveId)
  {
  }

  /** A new archive for the runtime data of the given id: data/&lt;id&gt;.zip in the home. */
  public FileArchive createFileArchive(String archiveId)
    throws IOException
  {
    return new FileArchive(new File(Sys.getBajaHome(), "data" + File.separator + archiveId + ".zip"));
  }

  /**
   * The folder for the runtime data of the given id: data/&lt;id&gt; in the home,
   * as a local file path.
   */
  public String getRuntimeDirectory(String archiveId)
  {
    return new File(Sys.getBajaHome(), "data" + File.separator + archiveId).getAbsolutePath();
  }

  /** Prints the stack of every thread of the VM to its console. */
  public void sendThreadDumpToConsole()
  {
    StringBuffer s = new StringBuffer("Thread dump:\n");
    for (Iterator it = Thread.getAllStackTraces().entrySet().iterator(); it.hasNext();)
    {
      Map.Entry e = (Map.Entry)it.next();
      s.append('"').append(((Thread)e.getKey()).getName()).append("\"\n");
      StackTraceElement[] st = (StackTraceElement[])e.getValue();
      for (int i=0; i<st.length; ++i) s.append("    at ").append(st[i]).append('\n');
    }
    System.out.println(s);
  }

  public void requestGarbageCollection()
  {
    System.gc();
  }

  /** Asks the local platform daemon to reboot the host. */
  public void reboot()
    throws Exception
  {
    LocalSessionUtil.getLocalSession().sendForceRebootRequest();
  }

  /** Asks the local platform daemon to restart this station. */
  public void restartStation()
    throws Exception
  {
    BStationSurrogate.make(LocalSessionUtil.getLocalSession(), Sys.getStation().getStationName()).restartStationAsync(false);
  }

  /** Asks the local platform daemon to take the station under a new name and restart it. */
  public void renameAndRestartStation(BString newStationName)
  {
    try
    {
      BStationSurrogate s = BStationSurrogate.make(LocalSessionUtil.getLocalSession(), newStationName.getString());
      s.setIsAutoRestart(true);
      s.restartStationAsync(false);
    }
    catch (Exception e)
    {
      throw new BajaRuntimeException(e);
    }
  }
}
