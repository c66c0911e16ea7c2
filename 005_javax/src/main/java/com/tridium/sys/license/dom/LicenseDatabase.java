package com.tridium.sys.license.dom;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.baja.file.BDirectory;
import javax.baja.file.BFileSpace;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.log.Log;
import javax.baja.nre.util.Array;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.xml.XWriter;

/**
 * This class provides access to the licenses in the local license database.
 * The license database is a file system directory hierarchy that looks like this:
 * <ul>
 * <li>licensedb/[hostId]/[brandId].license</li>
 * <li>licensedb/[hostId]/[vendor].license</li>
 * </ul>
 * Each unique combination hostId and brandId or vendor contains a license that
 * is valid for the given hostId and brandId or vendor.
 *
 */
public
class LicenseDatabase
  extends LicenseSet
{
  /**
   * The local NiagaraAX license database is accessed
   * via this instance.
   */
  public static final LicenseDatabase LOCAL_INSTANCE = new LocalLicenseDatabase();

////////////////////////////////////////////////////////////////
// LicenseSet overrides
////////////////////////////////////////////////////////////////

  /**
   * Returns a VendorLicense iterator over all licenses in the database.
   * @throws Exception - typically, MalformedLicenseException, a SecurityException,
   *                     a FileNotFoundException or an IOException.
   */
  public Iterator iterator()
    throws Exception
  {
    return new LicenseDatabaseIterator();
  }

  /**
   * Adds the given license to the database.  If a license
   * for the given host, brand id and vendor id already
   * exists, then it is replaced.
   *
   * @return true if the license was added or replaced, false if
   *         the license was rejected (should only happen with an
   *         old license and a new one is already in the database).
   * @throws Exception Could be a MalformedLicenseException, a
   *         FileNotFoundException, or an IOException.
   */
  public boolean add(VendorLicense license)
    throws Exception
  {
    // A hostId of "*" matches any host, so such a license is never stored in the per-host
    // database; the caller sees false, the same as a rejected older license.
    if (license.getHostId().equals("*"))
      return false;
    VendorLicense lic =
      getLicense(license.getHostId(),
                 license.getVendor(),
                 license.getBrandId());
    // An incoming license is refused only when it is strictly older. An equal generated time still
    // replaces the stored file, so re-importing the same license rewrites it.
    if (lic != null && license.getGenerated() < lic.getGenerated())
      return false;

    // The hostId and license name become a directory and a file name. A value like "..", one
    // holding '/' or '\\', or an empty one would put the file outside licensedb/[hostId], so it is
    // rejected before any directory is made.
    if (!isPathSegment(license.getHostId()) || !isPathSegment(license.getLicenseName()))
    {
      throw new IllegalArgumentException(
        "Invalid license hostId or name: " + license.getHostId() +
        ", " + license.getLicenseName());
    }

    BDirectory dir = makeHostDirectory(license.getHostId());
    FilePath path = dir.getFilePath().merge(license.getLicenseName() + ".license");
    // The file is opened before writing, so an existing license of the same name is overwritten in
    // place. If writeLicense throws, the stream is not closed here.
    OutputStream out = getSpace().makeFile(path).getOutputStream();
    writeLicense(license, out);
    try
    {
      out.close();
    }
    catch (Exception ignore) {}
    return true;
  }

  /**
   * Removes the given license to the database.
   *
   * @return true if the license was removed, false if
   *         the license was not found.
   * @throws Exception Could be a MalformedLicenseException, a
   *         FileNotFoundException, or an IOException.
   */
  public boolean remove(VendorLicense license)
    throws Exception
  {
    return removeLicense(
      license.getHostId(),
      license.getVendor(),
      license.getBrandId());
  }

  /**
   * Removes all licenses in the license database.
   * @throws Exception
   */
  public void clear()
    throws Exception
  {
    // makeDir creates the root when it is absent, so clear on an empty database leaves an empty
    // root directory rather than failing.
    BIFile[] files = getSpace().makeDir(getRootPath(), null).listFiles();
    for (int i = 0; i < files.length; ++i)
    {
      if (files[i] instanceof BDirectory)
      {
        BIFile[] files2 = ((BDirectory)files[i]).listFiles();
        boolean hasOtherFiles = false;
        for (int j = 0; j < files2.length; ++j)
        {
          if ("license".equals(files2[j].getExtension()))
          {
            files2[j].delete();
          }
          else
          {
            hasOtherFiles = true;
          }
        }
        // A host directory is deleted only when every entry in it was a .license file. Any other
        // file keeps the directory and that file in place.
        if (!hasOtherFiles)
        {
          // no non-license files found, so also remove the host directory
          files[i].delete();
        }
      }
    }
  }

  /**
   * Returns a HostLicenseSet containing all of the database's licenses
   * for the given hostId.  Returns null if no licenses are found.
   * Note that each <i>vendor</i> license is unique, even
   * those with equivalent brandIds.
   *
   * @param hostId  The hostId of the subject licenses.
   * @param brandId If non-null, then all non-null brandIds that do not equal brandId
   * are excluded from the set.
   * @throws Exception - typically, MalformedLicenseException, a SecurityException,
   *                     a FileNotFoundException or an IOException.
   */
  public HostLicenseSet toHostLicenseSet(String hostId, String brandId)
    throws Exception
  {
    HostLicenseSet hls = null;
    init();
    BDirectory hostDir = getHostDirectory(hostId);
    if (hostDir != null)
    {
      BIFile[] files = hostDir.listFiles();
      for (int i = 0; i < files.length; ++i)
      {
        if ("license".equals(files[i].getExtension()))
        {
          VendorLicense lic = VendorLicense.make(files[i]);
          // A license with no brandId matches every requested brand, and a null brandId request
          // matches every license.
          if (brandId == null || lic.getBrandId() == null ||
              lic.getBrandId().equals(brandId))
          {
            if (hls == null)
              hls = new HostLicenseSet();
            // Two .license files in one host directory that name the same vendor make the whole
            // set unusable, so this throws instead of keeping either one.
            if (hls.getVendorLicense(lic.getVendor()) != null)
            {
              throw new RuntimeException("Duplicate licenses for same hostId and vendor: " +
                                         lic.getVendor());
            }
            hls.add(lic);
          }
        }
      }
    }
    return hls;
  }

  /**
   * Gets the hostIds for which we have at least one license.
   *
   * @return an array containing the unique hostIds of
   * the licenses in the license database root directory.
   */
  @SuppressWarnings("unchecked")
  public String[] getHostIds()
  {
    init();
    Array ar = new Array(String.class);
    BFileSpace fs = getSpace();
    BDirectory dir = (BDirectory)fs.findFile(getRootPath());
    if (dir != null)
    {
      BIFile[] files = dir.listFiles();
      for (int i = 0; i < files.length; ++i)
      {
        if (files[i] instanceof BDirectory)
        {
          BIFile[] files2 = ((BDirectory)files[i]).listFiles();
          for (int j = 0; j < files2.length; ++j)
          {
            if ("license".equals(files2[j].getExtension()))
            {
              // A hostId is listed once, on the first .license file found. Directories holding
              // only other files are skipped.
              ar.add(files[i].getFileName());
              break;
            }
          }
        }
      }
    }
    // This is empty, never null, when the root is missing.
    return (String[])ar.trim();
  }

  /**
   * Gets the list of licenses for the given hostId.
   */
  public VendorLicense[] getLicenses(String hostId)
  {
    return getLicenses(hostId, null);
  }

  /**
   * Gets the list of all VendorLicenses for the given hostId
   * and brandId.
   *
   * @param hostId  The hostId of the subject licenses.
   * @param brandId If non-null, then all non-null brandIds that do not equal brandId
   *                are excluded from the set.
   */
  @SuppressWarnings("unchecked")
  public VendorLicense[] getLicenses(String hostId, String brandId)
  {
    init();
    Array ar = new Array(VendorLicense.class);
    BDirectory hostDir = getHostDirectory(hostId);
    if (hostDir != null)
    {
      BIFile[] files = hostDir.listFiles();
      for (int i = 0; i < files.length; ++i)
      {
        if ("license".equals(files[i].getExtension()))
        {
          // A file that cannot be parsed is logged and skipped, so one bad license does not hide
          // the rest for this host.
          try
          {
            VendorLicense lic = VendorLicense.make(files[i]);
            if (brandId == null || lic.getBrandId() == null ||
                lic.getBrandId().equals(brandId))
            {
              ar.add(lic);
              // After the first match the filter narrows to that license's brandId. For example, a
              // request with null brand that first meets a license of brand "x" then keeps only
              // licenses of brand "x" or with no brand. A match with a null brand resets the
              // filter to accept everything again.
              brandId = lic.getBrandId();
            }
          }
          catch(Exception e)
          {
            e.printStackTrace();
          }
        }
      }
    }
    return (VendorLicense[])ar.trim();
  }

  /**
   * Gets the VendorLicense for the given hostId, vendor and brandId.
   *
   * @return the VendorLicense for the specified hostId, vendor and brandId
   * or null if no such license is in the database.
   */
  public VendorLicense getLicense(
    String hostId,
    String vendor,
    String brandId)
  {
    init();
    BDirectory hostDir = getHostDirectory(hostId);
    if (hostDir != null)
    {
      // Licenses for this vendor name are stored under the brandId as the file name, so the lookup
      // uses the brandId when one is given. For any other vendor the vendor name is the file name.
      if ("tridium".equalsIgnoreCase(vendor) && brandId != null)
      {
        vendor = brandId;
      }
      // The vendor string is not checked as a path segment here. Only the host part goes through
      // isPathSegment.
      BIFile file = (BIFile)hostDir.getNavChild(vendor + ".license");
      try
      {
        // A malformed file is printed and treated as absent, so callers such as add see null and
        // will overwrite it.
        return (file != null ? VendorLicense.make(file) : null);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    return null;
  }

  /**
   * Removes a license for the given hostId, vendor and brandId.
   * Returns true if removed, false if not found.
   * @throws Exception - typically, MalformedLicenseException, a SecurityException,
   *                     a FileNotFoundException or an IOException.
   */
  public boolean removeLicense(
    String hostId,
    String vendor,
    String brandId)
    throws Exception
  {
    BDirectory hostDir = getHostDirectory(hostId);
    if (hostDir != null)
    {
      // This uses the same vendor-to-file-name rule as getLicense, so remove finds exactly what
      // getLicense returns.
      if ("tridium".equalsIgnoreCase(vendor) && brandId != null)
      {
        vendor = brandId;
      }
      BIFile file = (BIFile)hostDir.getNavChild(vendor + ".license");
      if (file != null)
      {
        file.delete();
        BIFile[] files = hostDir.listFiles();
        // The host directory is removed only when it becomes fully empty. Any other file keeps it.
        if (files.length == 0)
        {
          hostDir.delete();
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Imports licenses from the given file, overwriting previously
   * installed brand licenses.  BIFile files are expected to be
   * either license archives or individual license files.
   * @throws Exception - typically, MalformedLicenseException, a SecurityException,
   *                     a FileNotFoundException or an IOException.
   */
  public void importFile(BIFile file) throws Exception
  {
    if ("lar".equals(file.getExtension()))
    {
      importLicenses(file);
    }
    else if ("license".equals(file.getExtension()))
    {
      VendorLicense lic = VendorLicense.make(file);
      // The result of add is ignored, so an older or "*" license in a single file is silently not
      // stored.
      add(lic);
    }
    else
    {
      throw new IllegalArgumentException(
        "importFile argument must be a license file or " +
        "license archive");
    }
  }

  /**
   * Imports the licenses (as in LicenseDatabase.exportLicenses()) from the
   * given file.
   *
   * @throws Exception - typically, MalformedLicenseException, a SecurityException,
   *                     a FileNotFoundException or an IOException.
   */
  public void importLicenses(BIFile file)
    throws Exception
  {
    InputStream in = file.getInputStream();
    try
    {
      importLicenses(in);
    }
    finally
    {
      try
      {
        in.close();
      }
      catch (Exception e) {}
    }
  }

  /**
   * Imports the licenses (as in LicenseDatabase.exportLicenses()) from the
   * given input stream.
   *
   * @throws Exception - typically, MalformedLicenseException, a SecurityException,
   *                     a FileNotFoundException or an IOException.
   */
  public void importLicenses(InputStream in)
    throws Exception
  {
    ZipInputStream zin;
    // A caller-supplied ZipInputStream is read but left open for the caller. Only a stream wrapped
    // here is closed below.
    if (in instanceof ZipInputStream)
    {
      zin = (ZipInputStream)in;
    }
    else
    {
      zin = new ZipInputStream(in);
    }
    try
    {
      for(ZipEntry ze = zin.getNextEntry(); ze != null; ze = zin.getNextEntry())
      {
        // Only entries ending in ".license" are imported. Directory entries and other files are
        // skipped, but each entry is still closed so the loop advances.
        if (ze.getName().endsWith(".license"))
        {
          // The stream is positioned at the current entry, so make reads only that entry's data.
          VendorLicense lic = VendorLicense.make("lar", zin, false);
          add(lic);
        }
        zin.closeEntry();
      }
    }
    finally
    {
      if (!(in instanceof ZipInputStream))
      {
        try
        {
          zin.close();
        }
        catch (Exception ignore) {}
      }
    }
  }

  /**
   * Exports all licenses to the destination as a zipped licenses archive.
   * @throws Exception - typically, MalformedLicenseException, a SecurityException,
   *                     a FileNotFoundException or an IOException.
   */
  public void exportLicenses(OutputStream out)
    throws Exception
  {
    init();
    ZipOutputStream zout;
    // A caller-supplied ZipOutputStream is left open so the caller can add more entries. Only a
    // stream created here is closed, which writes the zip directory.
    if (out instanceof ZipOutputStream)
    {
      zout = (ZipOutputStream)out;
    }
    else
    {
      zout = new ZipOutputStream(out);
    }
    try
    {
      BFileSpace fs = getSpace();
      BDirectory dir = (BDirectory)fs.findFile(getRootPath());
      // With no root directory, the finally block still closes a wrapping stream, which yields an
      // empty but valid archive.
      if (dir == null)
        return;
      BIFile[] files = dir.listFiles();
      for (int i = 0; i < files.length; ++i)
      {
        if (files[i] instanceof BDirectory)
        {
          BIFile[] files2 = ((BDirectory)files[i]).listFiles();
          for (int j = 0; j < files2.length; ++j)
          {
            if ("license".equals(files2[j].getExtension()))
            {
              VendorLicense lic = VendorLicense.make(files2[j]);
              // The entry path "licenses/[hostId]/[name].license" ends in ".license", which is
              // what importLicenses filters on.
              String entryName =
                "licenses/" + lic.getHostId() + '/' +
                lic.getLicenseName() + ".license";
              ZipEntry zent = new ZipEntry(entryName);
              zout.putNextEntry(zent);
              writeLicense(lic, zout);
              zout.closeEntry();
            }
          }
        }
      }
    }
    finally
    {
      if (!(out instanceof ZipOutputStream))
      {
        try
        {
          zout.close();
        }
        catch (Exception ignore) {}
      }
    }
  }

  /**
   * Exports the licenses of the given hostIds to the destination as a
   * zipped licenses archive.
   * @throws Exception - typically, MalformedLicenseException, a SecurityException,
   *                     a FileNotFoundException or an IOException.
   */
  public void exportLicenses(String[] hostIds, OutputStream out)
    throws Exception
  {
    init();
    ZipOutputStream zout;
    if (out instanceof ZipOutputStream)
    {
      zout = (ZipOutputStream)out;
    }
    else
    {
      zout = new ZipOutputStream(out);
    }
    try
    {
      BFileSpace fs = getSpace();
      BDirectory dir = (BDirectory)fs.findFile(getRootPath());
      if (dir == null)
        return;
      for (int i = 0; i < hostIds.length; ++i)
      {
        // A hostId that has no directory is skipped without error.
        BDirectory hostDir = (BDirectory)dir.getNavChild(hostIds[i]);
        if (hostDir != null)
        {
          BIFile[] files2 = hostDir.listFiles();
          for (int j = 0; j < files2.length; ++j)
          {
            if ("license".equals(files2[j].getExtension()))
            {
              VendorLicense lic = VendorLicense.make(files2[j]);
              String entryName =
                "licenses/" + lic.getHostId() + '/' +
                lic.getLicenseName() + ".license";
              ZipEntry zent = new ZipEntry(entryName);
              zout.putNextEntry(zent);
              writeLicense(lic, zout);
              zout.closeEntry();
            }
          }
        }
      }
    }
    finally
    {
      if (!(out instanceof ZipOutputStream))
      {
        try
        {
          zout.close();
        }
        catch (Exception ignore) {}
      }
    }
  }

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * Construct a license database located at the given directory.
   */
  public LicenseDatabase(BDirectory rootDirectory)
  {
    licenseDbRoot = rootDirectory;
  }

////////////////////////////////////////////////////////////////
// Package scope
////////////////////////////////////////////////////////////////

  /**
   * Returns the file path to the given hostId.
   */
  protected BDirectory getHostDirectory(String hostId)
  {
    // A hostId such as ".." or one containing a separator is treated as not found, so lookups
    // never leave the root.
    if (!isPathSegment(hostId))
      return null;
    return (BDirectory)getSpace().findFile(getRootPath().merge(hostId));
  }

  /**
   * Returns true if the given name is a single file name
   * within a directory.
   */
  private static boolean isPathSegment(String name)
  {
    return name != null && name.length() > 0 &&
           !name.equals(".") && !name.equals("..") &&
           name.indexOf('/') < 0 && name.indexOf('\\') < 0;
  }

  /**
   * Makes the file path to the given hostId.
   */
  protected BDirectory makeHostDirectory(String hostId)
    throws Exception
  {
    // add checks the hostId with isPathSegment before calling this; this method does not check it
    // itself.
    return getSpace().makeDir(getRootPath().merge(hostId));
  }

  /**
   * Returns the BFileSpace.
   */
  protected BFileSpace getSpace()
  {
    return licenseDbRoot.getFileSpace();
  }

  /**
   * Returns the BFileSpace root path.
   */
  protected FilePath getRootPath()
  {
    return licenseDbRoot.getFilePath();
  }

  /**
   * Perform initialization for the given license database.
   */
  protected void init()
  {
  }

////////////////////////////////////////////////////////////////
// Private methods
////////////////////////////////////////////////////////////////

  /**
   * Writes the license as XML to the given stream.
   */
  protected void writeLicense(VendorLicense lic, OutputStream outputStream)
    throws Exception
  {
    XWriter out = new XWriter(outputStream);
    lic.save(out);
    out.flush();
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  /**
   * The license database root directory.
   */
  protected BDirectory licenseDbRoot;

////////////////////////////////////////////////////////////////
// inner classes
////////////////////////////////////////////////////////////////

  private
  class LicenseDatabaseIterator
    implements Iterator
  {

    public boolean hasNext()
    {
      try
      {
        while (true)
        {
          // Between hosts licensesForHost is null. The loop advances to the next host and skips
          // hosts whose license array is empty.
          if (licensesForHost == null)
          {
            if (hostIdx + 1 < hostIds.length)
            {
              ++hostIdx;
              // The licenses of each host are read only when iteration reaches that host, so file
              // changes made after construction to hosts not yet reached are seen.
              licensesForHost = owner.getLicenses(hostIds[hostIdx]);
              licenseIdx = 0;
            }
            else
            {
              licensesForHost = null;
              licenseIdx = -1;
              return false;
            }
          }
          else
          {
            if (licenseIdx < licensesForHost.length)
            {
              return true;
            }
            licensesForHost = null;
            licenseIdx = -1;
          }
        }
      }
      catch (RuntimeException re)
      {
        throw re;
      }
      catch (Exception e)
      {
        throw new BajaRuntimeException(e);
      }
    }

    public Object next()
    {
      // next calls hasNext first, so it may advance to the next host. Calling next without hasNext
      // still works.
      if (hasNext())
      {
        Object obj = licensesForHost[licenseIdx];
        ++licenseIdx;
        return obj;
      }
      else
      {
        throw new IllegalStateException("Called next() when hasNext==false");
      }
    }

    public void remove()
    {
      throw new UnsupportedOperationException();
    }

    final LicenseDatabase owner;
    private String[] hostIds;
    private int hostIdx;
    private VendorLicense[] licensesForHost;
    private int licenseIdx;

    public LicenseDatabaseIterator()
      throws Exception
    {
      owner = LicenseDatabase.this;
      // The host list is captured once at construction. Hosts added later are not visited.
      hostIds = owner.getHostIds();
      hostIdx = -1;
      licensesForHost = null;
      licenseIdx = -1;
    }
  }

  private static
  class LocalLicenseDatabase
    extends LicenseDatabase
  {

    ////////////////////////////////////////////////////////////////
    // LicenseDatabase overrides
    ////////////////////////////////////////////////////////////////

    /**
     * Perform one-time initialization for the local license
     * database.  Import all license files and archives located in the
     * !licenses and !licenses/inbox directories, then export the newly
     * added local licenses back to !licenses.
     */
    protected void init()
    {
      // This flag is set before any work, so a failure, or a nested init call made through add or
      // getLicense during the import, does not repeat the import.
      if (initialized)
        return;

      initialized = true;

      Log log = Log.getLog("sys.license");

      try
      {
        // The brand is found before importing, because add only fills in brandId when it is still
        // null.
        brandId = getBrand();

        // does the actual importing
        importDir(BFileSystem.INSTANCE.makeDir(new FilePath("!licenses")), false);
        // Inbox files are always deleted after import. Files in !licenses are kept when they
        // belong to this host or to "*".
        importDir(BFileSystem.INSTANCE.makeDir(new FilePath("!licenses/inbox")), true);
        // Exporting runs last so that copyList holds every license accepted from archives and the
        // inbox.
        exportNewLicenses();
      }
      catch (Exception ex)
      {
        log.error("Error initializing local license database", ex);
        ex.printStackTrace();
      }
    }

    // Attempt to determine my brand id by looking at the
    // file fs:!lib/brand.properties.  If that file does not
    // exist, then look for a license with a brand id.
    private final String getBrand()
    {
      BIFile f = BFileSystem.INSTANCE.findFile(new FilePath("!lib/brand.properties"));
      if (f != null)
      {
        Properties p = new Properties();
        InputStream in = null;
        try
        {
          in = f.getInputStream();
          p.load(in);
          // A brand.properties file without brand.id, or one that cannot be read, falls through to
          // the license scan below.
          if (p.containsKey("brand.id"))
          {
            return p.getProperty("brand.id");
          }
        }
        catch (Exception e) {}
        finally
        {
          if (in != null)
          {
            try
            {
              in.close();
            }
            catch (Exception e) {}
          }
        }
      }
      // no brand.properties file, so look for a brandId license
      BIFile dir = BFileSystem.INSTANCE.findFile(new FilePath("!licenses"));
      BIFile[] files = (dir == null ? new BIFile[0] : BFileSystem.INSTANCE.getChildren(dir));
      for(int i = 0; i < files.length; ++i)
      {
        if ("license".equals(files[i].getExtension()))
        {
          VendorLicense lic = new VendorLicense();
          try
          {
            lic.load(files[i]);
            String hostId = lic.getHostId();
            // A license for any host ("*") also counts when picking the brand. add never stores
            // such licenses.
            if ((hostId.equals(Sys.getHostId()) || "*".equals(hostId)) &&
              lic.getBrandId() != null)
            {
              return lic.getBrandId();
            }
          }
          catch (Exception e) {}
        }
      }
      return null; // indeterminate
    }

    // Adds the license files and archives of the given directory to the database
    protected
    void importDir(BDirectory inboxDir, boolean forceImport)
      throws Exception
    {
      BIFile[] files;
      Log log = Log.getLog("sys.license");
      files = inboxDir.listFiles();
      for (int i = 0; i < files.length; ++i)
      {
        if ("license".equals(files[i].getExtension()))
        {
          VendorLicense lic = VendorLicense.make(files[i]);
          // add may return false, but the file is still deleted below when it matches the deletion
          // rule, so an older inbox license is discarded.
          add(lic); // internally manage the list of files to export after import...
          if (forceImport || // always move files out of the inbox
              !lic.getHostId().equals(Sys.getHostId()) &&
              !"*".equals(lic.getHostId())) // otherwise keep licenses for this host or any host
          {
            try
            {
              files[i].delete();
              log.message("moved " + files[i]);
            }
            catch (Exception e)
            {
              log.warning("error deleting " + files[i], e);
            }
          }
        }
        else if ("lar".equals(files[i].getExtension()))
        {
          // An archive is deleted only when importing it succeeds. An exception stops the whole
          // directory scan and leaves the archive in place.
          importFile(files[i]);
          try
          {
            files[i].delete();
            log.message("imported and removed license archive " + files[i]);
          }
          catch (Exception e)
          {
            log.warning("error deleting " + files[i], e);
          }
        }
      }
    }

    @Override
    public boolean add(VendorLicense license)
      throws Exception
    {
      boolean result = super.add(license);
      if (!result)
      {
        return result;
      }
      String src = license.getSource();
      // Only licenses for this host that came from an archive or the inbox are queued for copying
      // back to !licenses. Licenses read from !licenses itself are not queued again. indexOf must
      // be greater than 0, so a source that begins with the inbox path does not match.
      if(Sys.getHostId().equals(license.getHostId()) && 
          ("lar".equals(src) || src.indexOf("licenses/inbox/")>0))
      {
        copyList.add(license);
      }
      // If we haven't found a local brandId yet,
      // grab it from a local license.
      if (brandId == null &&
        Sys.getHostId().equals(license.getHostId()) &&
        license.getBrandId() != null)
      {
        brandId = license.getBrandId();
      }
      return result;
    }

    private final void exportNewLicenses()
    {
      Log log = Log.getLog("sys.license");
      // Without a brand nothing is exported and copyList is not cleared.
      if (brandId == null)
      {
        log.error("Could not determine brand");
        return;
      }
      Iterator vl =  copyList.iterator();
      while (vl.hasNext())
      {
        VendorLicense lic = (VendorLicense)vl.next();
        // Don't copy licenses locked to a different brand.
        if (lic.getBrandId() == null ||
            lic.getBrandId().equals(brandId))
        {
          try
          {
            // The copy goes flat into !licenses by license name. A later init keeps it there
            // because it belongs to this host.
            FilePath fp = new FilePath("!licenses/" + lic.getLicenseName() + ".license");
            BIFile copy = BFileSystem.INSTANCE.makeFile(fp);
            log.message("LicenseDatabase is exporting new license to "+copy);
            lic.save(copy);
          }
          catch(IOException io)
          {
            // Only IOException is caught. Any other exception ends the loop and is logged by init.
            log.error("LicenseDatabase could not copy license file to !licenses",io);
          }
        }
      }
      // don't try re-exporting!
      copyList.clear();
    }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

    private boolean initialized;
    private String brandId;
    private ArrayList copyList;

    private final void initFields()
    {
      initialized = false;
      copyList = new ArrayList();
    }

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

    /**
     * Create a local license database.
     */
    public LocalLicenseDatabase()
    {
      initFields();
      try
      {
        // The database root is !licenses/db. It is created when the singleton is built, so
        // failures surface as runtime exceptions during class initialization.
        licenseDbRoot = BFileSystem.INSTANCE.makeDir(new FilePath("!licenses/db"));
      }
      catch (RuntimeException re)
      {
        throw re;
      }
      catch (Exception e)
      {
        throw new BajaRuntimeException(e);
      }
    }

  }

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  protected
  LicenseDatabase()
  {
  }

}
