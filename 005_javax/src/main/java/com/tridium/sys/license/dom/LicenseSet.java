package com.tridium.sys.license.dom;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;

import javax.baja.file.BDirectory;
import javax.baja.file.BIFile;
import javax.baja.nre.util.TextUtil;

/**
 * This class contains a set of VendorLicenses that may correspond to
 * multiple hostIds or brands.  This class provides access to the list of licenses
 * stored in a directory.
 *
 */
public
class LicenseSet
{
  /**
   * Returns a VendorLicense iterator.
   *
   * @throws Exception Could be MalformedLicenseException, a
   * FileNotFoundException, an IOException, etc.
   */
  public Iterator iterator()
    throws Exception
  {
    // This is the live list iterator. Adding during iteration throws
    // ConcurrentModificationException.
    return list.iterator();
  }

  /**
   * Adds the given VendorLicense to the set.
   *
   * @throws Exception Could be MalformedLicenseException, a
   * FileNotFoundException, an IOException, etc.
   */
  public boolean add(VendorLicense obj)
    throws Exception
  {
    list.add(obj);
    // This always returns false, even though the license was stored. Only LicenseDatabase gives
    // the result its added-or-replaced meaning.
    return false; // used by LicenseDatabase override
  }

  /**
   * Removes the given VendorLicense from the set.
   *
   * @throws Exception Could be MalformedLicenseException, a
   * FileNotFoundException, an IOException, etc.
   */
  public boolean remove(VendorLicense obj)
    throws Exception
  {
    return list.remove(obj);
  }

  /**
   * Removes all VendorLicenses from the set.
   *
   * @throws Exception Could be MalformedLicenseException, a
   * FileNotFoundException, an IOException, etc.
   */
  public void clear()
    throws Exception
  {
    list.clear();
  }

  /**
   * Convenience wrapper - same as toHostLicenseSet(hostId, null).
   * @throws Exception
   */
  public HostLicenseSet toHostLicenseSet(String hostId)
    throws Exception
  {
    return toHostLicenseSet(hostId, null);
  }

  /**
   * Returns a HostLicenseSet containing the licenses for the given hostId,
   * or null if none match.  Throws if two licenses share the same vendor.
   * @throws Exception
   */
  public HostLicenseSet toHostLicenseSet(String hostId, String brandId)
    throws Exception
  {
    HostLicenseSet hls = null;
    for (Iterator iter = iterator(); iter.hasNext();)
    {
      VendorLicense vl = (VendorLicense)iter.next();
      // The hostId must be non-null, or this throws NullPointerException. "*" licenses match only
      // a request for "*".
      if (hostId.equals(vl.getHostId()))
      {
        if (brandId == null || vl.getBrandId() == null ||
            vl.getBrandId().equals(brandId))
        {
          if (hls == null)
          {
            hls = new HostLicenseSet();
          }
          // Duplicates are detected per vendor after brand filtering, so two licenses of the same
          // vendor under different brands only collide when no brand filter is given.
          if (hls.getVendorLicense(vl.getVendor()) != null)
          {
            throw new RuntimeException("Duplicate licenses for same hostId and vendor: " +
                                       vl.getVendor());
          }
          hls.add(vl);
        }
      }
    }
    return hls;
  }

  /**
   * Loads all the licenses in the given directory.
   */
  public void load(BDirectory dir)
  {
    BIFile[] ab = dir.listFiles();
    // The null check guards against listFiles returning null. A directory with no licenses leaves
    // the set unchanged.
    for (int i = 0; ab != null && i < ab.length; ++i)
    {
      BIFile bf = ab[i];
      if (!bf.isDirectory() && "license".equals(bf.getExtension()))
      {
        try
        {
          VendorLicense vl = VendorLicense.make(bf);
          // Unreadable files are reported and skipped, so loading continues with the rest.
          add(vl);
        }
        catch (Exception e)
        {
          System.out.println("ERROR: Cannot read \"" + bf + "\"");
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Dumps this LicenseSet to System.out.
   * @throws Exception
   */
  public void dump()
    throws Exception
  {
    PrintWriter pw = new PrintWriter(System.out);
    // The writer is not flushed here, so output may stay buffered.
    dump(pw);
  }

  /**
   * Dumps this LicenseSet to the given PrintWriter.
   * @throws Exception
   */
  public void dump(PrintWriter out)
    throws Exception
  {
    out.println(TextUtil.getClassName(getClass()));
    for (Iterator iter = iterator(); iter.hasNext();)
    {
      VendorLicense vl = (VendorLicense)iter.next();
      vl.dump(out);
    }
  }

  /**
   * Object list of licenses for the given hosts.
   */
  private ArrayList list;

  private final void initFields()
  {
    list = new ArrayList();
  }

  public
  LicenseSet()
  {
    initFields();
  }

}
