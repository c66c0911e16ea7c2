package com.tridium.install.installable;

import com.tridium.install.BDaemonPlatform;
import com.tridium.install.BVersion;
import com.tridium.install.part.BGenericPart;
import com.tridium.install.part.BPart;
import com.tridium.platform.daemon.DaemonFileUtil;
import com.tridium.platform.daemon.message.FileTransferMessage;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;

import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.platform.ICancelHint;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFileInstallable is a file to copy into a folder of the platform (a station's bog, a
 * configuration file), under its own name or another.
 */
public class BFileInstallable
  extends BInstallable
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFileInstallable.class);

  public BFileInstallable() {}

  public BFileInstallable(BIFile source, FilePath destDir)
  {
    // The file keeps the source's own name at the destination.
    this(source, source.getFileName(), destDir);
  }

  public BFileInstallable(BIFile source, String destFileName, FilePath destDir)
  {
    setLocalInstallableFile(source);
    this.destFileName = destFileName;
    this.destDir = destDir;
    part = new BGenericPart();
    // The part is named by the destination path, so two installables to the same path share a part
    // name. The version is always zero.
    part.setPartName(destDir.merge(destFileName).getBody());
    part.setVersion(BVersion.ZERO);
  }

  public BPart getPart() { return part; }

  /**
   * The name at the destination, which may differ from the source file's name.
   */
  public String getInstallableFileName() { return destFileName; }

  /** The path the file is copied to. */
  public FilePath getDestinationPath() { return destDir.merge(destFileName); }

  public boolean hasFileUpdates() { return true; }

  public void install(BDaemonPlatform target, DaemonSessionTaskListener listener, ICancelHint hint)
    throws Exception
  {
    FileTransferMessage msg = new FileTransferMessage(target.getDaemonSession().getFileSpace());
    // A single file sent in one transfer message to the destination path.
    msg.addFile(getLocalInstallableFile(), getDestinationPath());
    DaemonFileUtil.transfer(target.getDaemonSession(), msg, hint, listener);
  }

  private String destFileName;
  private FilePath destDir;
  /**
   * The full constructor replaces it; the no-arg constructor leaves an unnamed part and null
   * destination fields.
   */
  private BGenericPart part = new BGenericPart();
}
