package com.tridium.install.installable;

import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.tridium.install.BDaemonPlatform;
import com.tridium.install.BDependency;
import com.tridium.install.BVersion;
import com.tridium.install.part.BModulePart;
import com.tridium.install.part.BModuleStatus;
import com.tridium.install.part.BPart;
import com.tridium.platform.daemon.DaemonFileUtil;
import com.tridium.platform.daemon.message.FileFileTransferElement;
import com.tridium.platform.daemon.message.FileTransferMessage;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;

import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.nre.util.Array;
import javax.baja.platform.ICancelHint;
import javax.baja.platform.install.BVersionRelation;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * BModuleInstallable is a module, installed on a platform or in a module file (jar) that can be
 * installed: its part comes from the module's manifest (META-INF/module.xml). Installing it
 * copies its file into the modules folder of the platform's home.
 */
public class BModuleInstallable
  extends BInstallable
{
  public static final Property modulePart = newProperty(0, new BModulePart(), null);

  public BModulePart getModulePart() { return (BModulePart)get(modulePart); }
  public void setModulePart(BModulePart v) { set(modulePart, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModuleInstallable.class);

  public BModuleInstallable() {}

  public BModuleInstallable(BModulePart part, BIFile file)
  {
    setModulePart(part);
    setLocalInstallableFile(file);
    // Links the part back to this installable, so BModulePart.getFilteredFileSize can reach the
    // local file through getInstallable().
    part.setInstallable(this);
  }

  /** The module of a module file, its part read from the file's manifest (a file that cannot be read: BajaRuntimeException). */
  public static BModuleInstallable make(BIFile jar)
  {
    // The stream is closed whether the part is read or reading fails.
    try (InputStream in = jar.getInputStream())
    {
      BModulePart part = readPart(in, jar.getFileName());
      return new BModuleInstallable(part, jar);
    }
    catch (RuntimeException e)
    {
      // Runtime exceptions pass through unchanged; only checked ones are wrapped below.
      throw e;
    }
    catch (Exception e)
    {
      throw new javax.baja.sys.BajaRuntimeException("Cannot read module file " + jar.getFilePath(), e);
    }
  }

  /**
   * The module part of a module file's bytes: name, vendor version, description and the modules
   * it depends on from META-INF/module.xml; a file without it is named by its file name, with
   * the status nomanifest.
   */
  public static BModulePart readPart(InputStream jar, String fileName)
    throws Exception
  {
    ZipInputStream zip = new ZipInputStream(jar);
    for (ZipEntry e; (e = zip.getNextEntry()) != null;)
    {
      // Only the manifest entry is parsed; every other entry is skipped without reading.
      if (!e.getName().equals("META-INF/module.xml")) continue;
      // The parser reads from the zip stream, which now sits at the start of the manifest entry's
      // data.
      XElem m = XParser.make(zip).parse();
      Array deps = new Array(BDependency.class);
      XElem d = m.elem("dependencies");
      // A manifest with no dependencies element gives an empty dependency array, never null.
      XElem[] ds = d == null ? new XElem[0] : d.elems("dependency");
      // Each dependency must be met by at least the version it names; a missing vendor is "" and a
      // missing vendorVersion is "0".
      for (int i=0; i<ds.length; ++i)
        deps.add(new BDependency(ds[i].get("name"), new BVersion(ds[i].get("vendor", ""), ds[i].get("vendorVersion", "0")),
          BVersionRelation.atLeast, BModulePart.TYPE.getTypeSpec()));
      // Returns at the first manifest entry. The stream is left open for the caller to close.
      return new BModulePart(m.get("name"), new BVersion(m.get("vendor", ""), m.get("vendorVersion", "0")), (BDependency[])deps.trim());
    }
    // Only a ".jar" suffix is removed: "alarm.jar" gives "alarm", while "alarm.zip" stays whole.
    String name = fileName.endsWith(".jar") ? fileName.substring(0, fileName.length() - 4) : fileName;
    // Version zero, since without a manifest the file gives no version.
    BModulePart p = new BModulePart(name, BVersion.ZERO);
    p.setStatus(BModuleStatus.nomanifest);
    return p;
  }

  /** The installable of a module installed in this runtime (its file in the home's modules). */
  public static BModuleInstallable make(javax.baja.registry.ModuleInfo mi)
  {
    BModulePart part = new BModulePart(mi.getModuleName(), new BVersion(mi.getVendor(), mi.getVendorVersion().toString()));
    BModuleInstallable m = new BModuleInstallable(part, javax.baja.file.BFileSystem.INSTANCE.findFile(new FilePath("!modules/" + mi.getModuleName() + ".jar")));
    m.setDescription(mi.getDescription());
    return m;
  }

  public BPart getPart() { return getModulePart(); }

  public String getInstallableFileName()
  {
    // With no local file the name comes from the part: part "alarm" gives "alarm.jar".
    return getLocalInstallableFile() != null ? getLocalInstallableFile().getFileName() : getModulePart().getPartName() + ".jar";
  }

  public String getDescription() { return description; }

  public void setDescription(String description) { this.description = description; }

  /** Copies the module file to modules/ of the platform's home. */
  public void install(BDaemonPlatform target, DaemonSessionTaskListener listener, ICancelHint hint)
    throws Exception
  {
    FileTransferMessage msg = new FileTransferMessage(target.getDaemonSession().getFileSpace());
    // The target is named from the part name, not the local file name, so "alarm-x.jar" lands as
    // "!modules/alarm.jar".
    msg.addElement(new FileFileTransferElement(new FilePath("!modules/" + getModulePart().getPartName() + ".jar"), getLocalInstallableFile(), target.getDaemonSession().getFileSpace()));
    DaemonFileUtil.transfer(target.getDaemonSession(), msg, hint, listener);
  }

  private String description = "";
}
