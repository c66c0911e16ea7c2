package com.tridium.sys.license.dom;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;

import javax.baja.file.BDirectory;
import javax.baja.file.BIFile;
import javax.baja.nre.util.TextUtil;

/**
 * CertificateSet is used to hold a bundle of parsed VendorCertificate
 * objects.
 *
 */
public class CertificateSet
{
////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////

  /**
   * Get the set of all certificates contained by this set.
   * @throws Exception if error occurs.
   */
  public VendorCertificate[] getCertificates() throws Exception
  {   
    // Returns a new array each call, so changing it does not change the set.
    VendorCertificate[] a = new VendorCertificate[list.size()];
    list.toArray(a);
    return a;
  }  

  /**
   * Add a new VendorCertificate to this set.
   * @param c VendorCertificate instance to add to this set.
   * @return always false.
   * @throws Exception if error occurs.
   */
  public boolean add(VendorCertificate c) throws Exception
  {   
    // Duplicates are kept and vendors are not checked. CertificateDatabase overrides this to
    // replace by vendor.
    list.add(c);
    return false;
  }

  /**
   * Remove one VendorCertificate from this set.
   * @param c VendorCertificate instance to remove from this set.
   * @return false if the certificate doesn't exist in this set.
   * @throws Exception if error occurs
   */
  public boolean remove(VendorCertificate c) throws Exception
  {
   // Removes the first element equal to c under equals.
   return list.remove(c);
  }
  
  /**
   * Clear all certificates from this set.
   */
  public void clear() throws Exception 
  { 
    list.clear(); 
  }
  
////////////////////////////////////////////////////////////////
// Utils
////////////////////////////////////////////////////////////////  
  
  /**
   * Bulk load all the vendor certificates within specified directory.
   * @param dir is scanned for *.certificate files which are parsed;
   * subdirectories are skipped.
   */
  public void load(BDirectory dir)   
  {
    BIFile[] files = dir.listFiles();
    // A null listing is treated as empty.
    for (int i=0; (files != null && i<files.length); ++i)
    {
      BIFile file = files[i];
      if (file.isDirectory()) continue;
      if (!"certificate".equals(file.getExtension())) continue;
      try
      {
        // add is overridable, so in CertificateDatabase each loaded certificate is written to its
        // store.
        add(VendorCertificate.make(file));
      }
      catch(Exception err)
      {
        // An unreadable file is reported and skipped, and the remaining files still load.
        System.out.println("ERROR: Cannot read \"" + file + '"');
        err.printStackTrace();
      }      
    }
  }
  
  /**
   * Dump bundle data to System.out.
   */
  public void dump() throws Exception
  {
    dump(new PrintWriter(System.out));
  }
  
  /**
   * Dump data to a PrintWriter.
   */
  public void dump(PrintWriter out) throws Exception
  {
    out.println(TextUtil.getClassName(getClass()));
    for(Iterator it = list.iterator(); it.hasNext();)
    {
      VendorCertificate vc = (VendorCertificate)it.next();
      vc.dump(out);
    }
  }
 
//////////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////////

  public CertificateSet() 
  {
    // Called from the constructor through a final method, so list is never null, even in
    // subclasses.
    initList();
  }
  
///////////////////////////////////////////////////////////////
// fields
///////////////////////////////////////////////////////////////

  private ArrayList list;
  private final void initList() { list = new ArrayList(); }
  
}
