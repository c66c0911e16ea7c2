package com.tridium.sys.license.dom;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.baja.file.BDirectory;
import javax.baja.file.BFileSpace;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.xml.XWriter;

/**
 * CertificateDatabase is used as the flat file database for the
 * VendorCertificates on this station.
 *
 */
public class CertificateDatabase
  extends CertificateSet
{
  /**
   * Every path this database uses is resolved in the file space of this directory.
   */
  public CertificateDatabase(BDirectory certDbRoot)
  {
    this.certDbRoot = certDbRoot;
  }

////////////////////////////////////////////////////////////////
// Access Database
////////////////////////////////////////////////////////////////

  /**
   * Get the list of all certificates in the database.  
   * @throws Exception if error occurs.
   */
  public VendorCertificate[] getCertificates()
    throws Exception
  {   
    // The element class is resolved once and cached in a static field shared by all instances. The
    // array descriptor is loaded and its component type is taken, so the result is
    // VendorCertificate itself.
    if (vendorCertificateClass == null)
    {
      vendorCertificateClass = loadClass("[Lcom.tridium.sys.license.dom.VendorCertificate;", false);
    }    
    Array array = new Array(vendorCertificateClass);
    // A missing root directory gives an empty array. Only ".certificate" files are parsed, and any
    // exception from parsing one of them propagates and ends the listing.
    BDirectory dir = (BDirectory)getSpace().findFile(getRootPath());
    if (dir != null)
    {
      BIFile[] files = dir.listFiles();
      for (int i=0; i<files.length; ++i)
      {
        if (!"certificate".equals(files[i].getExtension())) continue;
        array.add(VendorCertificate.make(files[i]));
      }
    }
    // The cast relies on the Array having been built with the VendorCertificate element class.
    return (VendorCertificate[])array.trim();
  }

  /**
   * Add a new VendorCertificate to the database.  If an old entry already
   * exists for the same vendor, then it is replaced with the specified
   * certificate unless the new certificate has an earlier generated date.
   * @param certificate VendorCertificate instance to add to database.
   * @return true if an existing certificate for the vendor was replaced.
   * @throws Exception if error occurs.
   */
  public boolean add(VendorCertificate certificate) throws Exception
  {   
    // get existing if one exists already for the vendor
    VendorCertificate old = getCertificate(certificate.getVendor());

    // check for toss
    if (old != null && certificate.getGenerated() < old.getGenerated())
      return false;
        
    // write to file
    BIFile newFile = getSpace().makeFile(getFilePath(certificate.getVendor()));
    // The vendor maps to a fixed file path, so a newer certificate overwrites the stored one in
    // place. An equal generated time also replaces it, because only a strictly earlier time is
    // rejected.
    OutputStream out = newFile.getOutputStream();
    writeCertificate(certificate, out);
    try { out.close(); } catch (Exception e) {}
        
    // True whenever a stored certificate existed and was overwritten. A rejected older certificate
    // returns false.
    return old != null; 
  }

  /**
   * Remove one VendorCertificate from the database.
   * @param certificate VendorCertificate instance to remove from database.
   * @return false if the specified VendorCertificate doesn't already
   * exist in the database.
   * @throws Exception if error occurs.
   */
  public boolean remove(VendorCertificate certificate) throws Exception
  {
    // Removal goes by vendor name only, so the stored certificate for that vendor is deleted even
    // if it is a different instance.
    return removeCertificate(certificate.getVendor());
  }

  /**
   * Clear all certificates from the database.
   */
  public void clear() throws Exception 
  { 
    // This uses makeDir rather than findFile, so no null check is needed before listing. Files
    // without the ".certificate" extension are left in place.
    BIFile[] files = getSpace().makeDir(getRootPath(), null).listFiles();
    for (int i=0; i<files.length; ++i)
      if ("certificate".equals(files[i].getExtension())) 
        files[i].delete();
  }
  
////////////////////////////////////////////////////////////////
// CertificateSet Fields
////////////////////////////////////////////////////////////////

  /**
   * Get an array of vendor names.
   */
  public String[] getVendors()
  {
    // init is an empty hook here. Subclasses can use it to prepare the store before any access.
    init();
    if (stringClass == null)
    {
      stringClass = loadClass("[Ljava.lang.String;", false);
    }    
    Array array = new Array(stringClass);
    BDirectory dir = (BDirectory)getSpace().findFile(getRootPath());
    if (dir != null)
    {
      BIFile[] files = dir.listFiles();
      for (int i=0; i<files.length; ++i)
      {
        if (!"certificate".equals(files[i].getExtension())) continue;
        // Names come from the directory listing, so this never parses certificate contents.
        array.add(files[i].getFileName());
      }
    }
    return (String[])array.trim();
  }

  /**
   * Get the vendor's certificate from the database.
   * @param vendor is case independent.
   * @return certificate or null if doesn't exist.
   */
  public VendorCertificate getCertificate(String vendor)
    throws Exception
  {
    init();
    // Lookup uses the same getFilePath mapping that add uses to write.
    BIFile file = getSpace().findFile(getFilePath(vendor));
    if (file == null) return null;
    return VendorCertificate.make(file);
  }

  /**
   * Remove the vendor's certificate from the database.
   * @param vendor is case independent.
   * @return false if the vendor isn't in the database.
   */
  public boolean removeCertificate(String vendor)
    throws Exception
  {
    init();
    BIFile file = getSpace().findFile(getFilePath(vendor));
    if (file == null) return false;
    file.delete();
    return true;
  }

  /**
   * Read the importFile certificates.
   * @param file is read and imported to the database.
   */
  public void importFile(BIFile file) throws Exception
  {
    // compressed license archive
    if("lar".equals(file.getExtension()))
    {
      // Both branches end in add, so the keep-newer rule of add applies to each imported
      // certificate.
      importCertificates(file);
    }
    // plain certificate file
    else if("certificate".equals(file.getExtension()))
    {
      VendorCertificate cert = VendorCertificate.make(file);
      // The result of add is ignored. A certificate older than the stored one is not imported, and
      // no error is raised.
      add(cert);
    }
    else
    {
      // An unknown extension is rejected rather than silently skipped.
      throw new IllegalArgumentException("importFile argument must be a certificate file or license archive");
    }
  }

  /**
   * Read the lar file and import the certificates.
   */
  public void importCertificates(BIFile lar)
    throws Exception
  {
    InputStream in = lar.getInputStream();
    try
    {
      importLicenses(in);
    }
    finally
    {
      // The stream is closed even when the import fails. Close errors are swallowed so they cannot
      // replace the import exception.
      try { in.close(); } catch (Exception e) {}
    }
  }

  /**
   * Read a compressed license archive.
   */
  public void importLicenses(InputStream inZip)
    throws Exception
  {
    ZipInputStream zinZip;
    // A caller's ZipInputStream is used as is and left open. Any other stream is wrapped, and the
    // wrapper is closed here, which also closes the underlying stream.
    if (inZip instanceof java.util.zip.ZipInputStream)
    {
      zinZip = (ZipInputStream)inZip;
    }
    else
    {
      zinZip = new ZipInputStream(inZip);
    }
    try
    {
      ZipEntry zipEntry = zinZip.getNextEntry();
      while(zipEntry != null)
      {
        String pathname = zipEntry.getName();
        // Only entries under "certificates/" are imported. All other entries in the archive are
        // skipped.
        if(pathname.startsWith("certificates/"))
        {
          // The zip stream is positioned at the current entry's data. closeEntry then skips
          // whatever make left unread, before the next entry is read.
          VendorCertificate cert = VendorCertificate.make("lar", zinZip, false);        
          add(cert);
        }
        zinZip.closeEntry();
        zipEntry = zinZip.getNextEntry();      
      }
    }
    finally
    {
      try
      {
        // Only a wrapper created in this method is closed.
        if (!(inZip instanceof java.util.zip.ZipInputStream)) zinZip.close();
      }
      catch (Exception e) {}
    }
  }
  
  /**
   * Write a compressed license archive containing all certificates on this station.
   */
  public void exportLicenses(OutputStream outZip) throws Exception
  {
    init();
    ZipOutputStream zoutZip;
    if ( outZip instanceof java.util.zip.ZipOutputStream )
    {
      zoutZip = (ZipOutputStream)outZip;
    }
    else
    {
      zoutZip = new ZipOutputStream(outZip);
    }
    
    try
    {
      // Returning early when the directory is missing still runs the finally, so a wrapper created
      // here is closed.
      BDirectory dir = (BDirectory)getSpace().findFile(getRootPath());
      if (dir == null) return;
      BIFile[] files = dir.listFiles();
      for (int i=0; i<files.length; ++i)
      {
        if (!"certificate".equals(files[i].getExtension())) continue;

        VendorCertificate certificate = VendorCertificate.make(files[i]);
        
        // The entry name follows the on-disk naming under the "certificates/" prefix, which
        // importLicenses accepts.
        ZipEntry zipEntry = new ZipEntry("certificates/"  + TextUtil.capitalize(certificate.getVendor()) + ".certificate");
        zoutZip.putNextEntry(zipEntry);
        // writeCertificate only flushes, so the zip stream stays open for the next entry.
        writeCertificate(certificate,zoutZip);
        zoutZip.closeEntry();
      }
    }
    finally
    {
      try
      {
        // A caller's ZipOutputStream is left open and unfinished, so the caller can add more
        // entries.
        if (!(outZip instanceof java.util.zip.ZipOutputStream)) zoutZip.close();
      }
      catch (Exception e) {}
    }
  }

////////////////////////////////////////////////////////////////
// Platform
////////////////////////////////////////////////////////////////

  protected void init()
  {
  }

  protected BFileSpace getSpace()
  {
    // certDbRoot must be set before any access. The protected no-arg constructor leaves it null.
    return certDbRoot.getFileSpace();
  }
  
  protected FilePath getRootPath()
  {   
    return certDbRoot.getFilePath();
  }

  protected FilePath getFilePath(String vendor)
  {   
    // The file name is the capitalized vendor plus ".certificate". This is the one mapping shared
    // by add, getCertificate and removeCertificate.
    return getRootPath().merge(TextUtil.capitalize(vendor) + ".certificate");
  }  
  
  protected void writeCertificate(VendorCertificate certificate, OutputStream out)
    throws Exception 
  {
    // The writer is flushed but not closed, so the caller keeps ownership of out.
    XWriter xw = new XWriter(out);
    certificate.save(xw);
    xw.flush();
  }
  
  protected CertificateDatabase()
  {
  }
  
////////////////////////////////////////////////////////////////
// Access Static
////////////////////////////////////////////////////////////////  

  /**
   * Get singleton for this station.
   */
  public static final CertificateDatabase LOCAL_INSTANCE = new LocalCertificateDatabase();   
   
  /**
   * Built during static initialization of CertificateDatabase. A failure here surfaces as
   * ExceptionInInitializerError.
   */
  private static class LocalCertificateDatabase
    extends CertificateDatabase
  {
    public LocalCertificateDatabase()
    {
      try
      {
        initPlatform();
      }
      catch(RuntimeException e)
      {
        // Unchecked exceptions pass through unchanged. Checked ones are wrapped, because a static
        // field initializer cannot throw them.
        throw e;
      }
      catch(Exception e)
      {
        throw new BajaRuntimeException(e);
      }
    }
    
    private void initPlatform() throws Exception
    {
      // this is the default directory used by the module
      certDbRoot = BFileSystem.INSTANCE.makeDir(new FilePath("!certificates"));
    }
  }
   
////////////////////////////////////////////////////////////////
// Dependency Solution
////////////////////////////////////////////////////////////////  
 
  /**
   * Load a class by name; unless scalar is set, the component
   * type of the named array class is returned.
   */
  static Class loadClass(String name, boolean scalar)
  {
    try
    {
      // For a name like "[Ljava.lang.String;", forName loads the array class and getComponentType
      // gives String. A missing class becomes an unchecked NoClassDefFoundError.
      Class clazz = Class.forName(name);
      if (!scalar) clazz = clazz.getComponentType();
      return clazz;
    }
    catch(ClassNotFoundException e)
    {
      String msg = e.getMessage();
      throw new NoClassDefFoundError(msg);
    }
  }
  
////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////  
  
  protected BDirectory certDbRoot;
  
  /**
   * Filled lazily. Concurrent first calls at most resolve the same class twice.
   */
  static Class vendorCertificateClass;
  static Class stringClass;
}
