package com.tridium.install.installable;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.tridium.install.BDaemonPlatform;
import com.tridium.install.BDependency;
import com.tridium.install.BVersion;
import com.tridium.install.part.BGenericPart;
import com.tridium.install.part.BPart;
import com.tridium.platform.daemon.BModuleContent;
import com.tridium.platform.daemon.DaemonFileUtil;
import com.tridium.platform.daemon.message.FileFileTransferElement;
import com.tridium.platform.daemon.message.FileTransferMessage;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.platform.tcpip.BTcpIpHostSettings;

import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.platform.ICancelHint;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDistribution is a distribution file (".dist"): a zip of files of a home with its manifest
 * META-INF/dist.xml, which names the part it provides, its dependencies and exclusions and what
 * installing it needs of the platform. Installing it copies its files into the platform's home.
 */
public class BDistribution
  extends BInstallable
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDistribution.class);

  public BDistribution() {}

  public BDistribution(BIFile file)
    throws Exception
  {
    this(file, null);
  }

  /** The distribution of the file, its manifest read at once. */
  public BDistribution(BIFile file, ICancelHint hint)
    throws Exception
  {
    setLocalInstallableFile(file);
    InputStream in = file.getInputStream();
    try
    {
      ZipInputStream zip = new ZipInputStream(in);
      // Stops reading at the manifest. A zip without META-INF/dist.xml leaves manifest null, so
      // getIsValid is false.
      for (ZipEntry e; (e = zip.getNextEntry()) != null;)
        if (e.getName().equals("META-INF/dist.xml")) { manifest = DistributionManifest.make(zip); break; }
    }
    finally
    {
      // Closing the file stream also ends the zip reading.
      in.close();
    }
  }

  /** Was a manifest found in the file? */
  public boolean getIsValid() { return manifest != null; }

  public DistributionManifest getManifest() { return manifest; }

  /** The first part the manifest provides, else a part of the distribution's own name. */
  public BPart getPart()
  {
    // Made once and cached, so each call returns the same part object.
    if (part != null) return part;
    // Without a manifest, the part is an unnamed generic part.
    if (manifest == null) return part = new BGenericPart();
    BPart[] provided = manifest.getProvidedParts(null);
    if (provided.length > 0) return part = provided[0];
    BGenericPart p = new BGenericPart();
    p.setPartName(manifest.getInstallableName());
    p.setVersion(manifest.getInstallableVersion());
    p.setDescription(manifest.getDescription());
    return part = p;
  }

  public String getInstallableName() { return manifest == null ? getInstallableFileName() : manifest.getInstallableName(); }

  public BVersion getVersion() { return manifest == null ? BVersion.ZERO : manifest.getInstallableVersion(); }

  public String getInstallableFileName() { return getLocalInstallableFile() == null ? "" : getLocalInstallableFile().getFileName(); }

  public String getDescription() { return manifest == null ? "" : manifest.getDescription(); }

  public BDependency[] getDependencies() { return manifest == null ? new BDependency[0] : manifest.getDependencies(); }

  public BDependency[] getExclusions() { return manifest == null ? new BDependency[0] : manifest.getExclusions(); }

  public boolean getIsStandalone() { return manifest != null && manifest.isStandalone(); }

  public boolean hasFileUpdates() { return true; }

  /**
   * Would installing it on the platform change a file there: is a file of it missing from the
   * platform's home or of another size?
   */
  public boolean hasFileUpdates(BDaemonPlatform platform, com.tridium.platform.daemon.file.StoreCache cache, ICancelHint hint, DaemonSessionTaskListener listener)
    throws Exception
  {
    InputStream in = getLocalInstallableFile().getInputStream();
    try
    {
      ZipInputStream zip = new ZipInputStream(in);
      for (ZipEntry e; (e = zip.getNextEntry()) != null;)
      {
        // install never copies directories or META-INF entries, so they cannot differ.
        if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
        long n = 0;
        byte[] buf = new byte[8192];
        // The size is counted by reading the entry, because a streamed zip entry may not know its
        // size until it has been read.
        for (int r; (r = zip.read(buf)) > 0;) n += r;
        // The "!" path is relative to the home of the platform's file space, the same place
        // install writes to.
        BIFile there = platform.getDaemonSession().getFileSpace().findFile(new FilePath("!" + e.getName()));
        // Only sizes are compared, so a file of the same size counts as unchanged. The first
        // difference ends the scan.
        if (there == null || there.getSize() != n) return true;
      }
      return false;
    }
    finally
    {
      in.close();
    }
  }

  public BTcpIpHostSettings getTcpIpChanges() { return manifest == null ? null : manifest.getTcpIpSettings(); }

  public BModuleContent getUpdateModuleContent() { return manifest == null ? null : manifest.getUpdateModuleContent(); }

  /**
   * Flags of what installing it needs: 0x1 no running application, 0x2 no running station,
   * 0x10000 a reboot, 0x20000 an operating system update, 0x40000 new daemon binaries,
   * 0x80000 TCP/IP changes.
   */
  public long getProcessingFlags()
  {
    // Without a manifest nothing is required.
    if (manifest == null) return 0;
    // For example, a manifest needing stopped stations and a reboot gives 0x2 | 0x10000 = 0x10002.
    long f = 0;
    if (manifest.noRunningApp()) f |= 0x1L;
    if (manifest.noRunningStation()) f |= 0x2L;
    if (manifest.isRebootRequired()) f |= 0x10000L;
    if (manifest.isOsUpdateRequired()) f |= 0x20000L;
    if (manifest.isDaemonBinaryUpdateRequired()) f |= 0x40000L;
    if (manifest.getTcpIpSettings() != null) f |= 0x80000L;
    return f;
  }

  /** Copies each file of the distribution (all but its manifest) to its path in the platform's home. */
  public void install(BDaemonPlatform target, DaemonSessionTaskListener listener, ICancelHint hint)
    throws Exception
  {
    FileTransferMessage msg = new FileTransferMessage(target.getDaemonSession().getFileSpace());
    InputStream in = getLocalInstallableFile().getInputStream();
    try
    {
      ZipInputStream zip = new ZipInputStream(in);
      for (ZipEntry e; (e = zip.getNextEntry()) != null;)
      {
        if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
        // Each file is held whole in memory until the single transfer below.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = zip.read(buf)) > 0;) b.write(buf, 0, n);
        msg.addElement(new FileFileTransferElement(new FilePath("!" + e.getName()), b.toByteArray(), target.getDaemonSession().getFileSpace()));
      }
    }
    finally
    {
      in.close();
    }
    // All files go in one message, sent only after the whole zip has been read, so nothing is sent
    // if reading fails.
    DaemonFileUtil.transfer(target.getDaemonSession(), msg, hint, listener);
  }

  private DistributionManifest manifest;
  private BPart part;
}
