package com.tridium.install.part;

import com.tridium.install.BDependency;
import com.tridium.install.BVersion;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BModulePart is the module part of a platform: a module's name and version, when it was built,
 * whether its file holds its manifest, and the modules it depends on (from its manifest).
 */
public class BModulePart
  extends BPart
{
  public static final Property buildAbsTime = newProperty(0, BAbsTime.NULL, null);
  public BAbsTime getBuildAbsTime() { return (BAbsTime)get(buildAbsTime); }
  public void setBuildAbsTime(BAbsTime v) { set(buildAbsTime, v, null); }

  public static final Property status = newProperty(0, BModuleStatus.ok, null);
  public BModuleStatus getStatus() { return (BModuleStatus)get(status); }
  public void setStatus(BModuleStatus v) { set(status, v, null); }

  public BModulePart() {}

  public BModulePart(String name, BVersion v) { super(name, v); }

  /**
   * The array is kept as given, not copied.
   */
  public BModulePart(String name, BVersion v, BDependency[] dependencies)
  {
    super(name, v);
    this.dependencies = dependencies;
  }

  /** The modules this module depends on, as its manifest names them. */
  public BDependency[] getDependencyArray() { return dependencies; }

  public void setDependencyArray(BDependency[] dependencies) { this.dependencies = dependencies; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModulePart.class);

  /**
   * The bytes of the module's file as a platform of that module content keeps it: with runtime
   * content the entries of its doc/ folder are left out (their compressed sizes); line numbers
   * are kept as the file holds them (this project's install copies class files unchanged), so
   * stripping them changes nothing here. 0 when the part was not read from a local file.
   */
  public long getFilteredFileSize(com.tridium.platform.daemon.BModuleContent content, boolean stripLineNumbers)
  {
    // With no installable or no local file, the size is 0.
    javax.baja.file.BIFile file = getInstallable() == null ? null : getInstallable().getLocalInstallableFile();
    if (file == null) return 0;
    // Content other than runtime keeps the whole file.
    if (content != com.tridium.platform.daemon.BModuleContent.runtime) return file.getSize();
    long size = file.getSize();
    try (java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(file.getInputStream()))
    {
      for (java.util.zip.ZipEntry e; (e = in.getNextEntry()) != null;)
      {
        if (!e.getName().startsWith("doc/")) continue;
        long n = 0;
        byte[] buf = new byte[8192];
        // The entry is read to its end. The byte count, which is uncompressed, is used only when
        // the compressed size is unknown (-1).
        for (int r; (r = in.read(buf)) > 0;) n += r;
        // For example, a 100000-byte file with doc/ entries compressed to 30000 bytes gives 70000.
        size -= e.getCompressedSize() >= 0 ? e.getCompressedSize() : n;
      }
    }
    catch (java.io.IOException e)
    {
      // A file that cannot be read as a zip counts at its full size.
      return file.getSize();
    }
    // The uncompressed fallback can subtract more than the file holds, so the result is kept at
    // zero or above.
    return Math.max(size, 0);
  }

  /**
   * Starts empty, so modules made without a manifest report no dependencies.
   */
  private BDependency[] dependencies = new BDependency[0];
}
