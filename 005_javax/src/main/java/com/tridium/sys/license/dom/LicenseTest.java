/*
 * Exercises the license document model end to end: main runs readTridium, fromScratch and
 * licenseSet in that order. Each check goes through verify, which counts passes in verifies and
 * throws on the first failure, so later tests never run. readTridium reads the installed Tridium
 * or Vykon license, fromScratch builds a VendorLicense in memory, and licenseSet writes license
 * files under !licenses/test and loads them as a LicenseSet. After each change, roundRobinIO
 * serializes the license, parses the bytes into a new instance, and compares the two field by
 * field and byte for byte.
 */
package com.tridium.sys.license.dom;

import com.tridium.sys.NreLib;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.baja.file.BDirectory;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.util.Version;
import javax.baja.xml.XWriter;

public class LicenseTest
{
  public static void main(String[] args) throws Exception
  {
    LicenseTest ut = new LicenseTest();
    ut.readTridium();
    ut.fromScratch();
    ut.licenseSet();

    // The bracketed count is the number of verify calls that passed, and this line is reached only
    // if none failed.
    System.out.println("ALL TESTS PASSED [" + ut.verifies + ']');
  }
  
  public void readTridium() throws Exception
  {
    // read vykon or tridium license file
    BIFile file;
    // Tridium.license is tried first, and Vykon.license is looked up only when findFile returns
    // null for it.
    file = BFileSystem.INSTANCE.findFile(new FilePath("!licenses/Tridium.license"));
    if (file == null)
      file = BFileSystem.INSTANCE.findFile(new FilePath("!licenses/Vykon.license"));
    
    // The loaded license is also kept in the trid field.
    VendorLicense trid = this.trid = new VendorLicense();
    trid.load(file);
    
    // basic attrs
    verify(trid.getExpiration() == NEVER);
    // The installed license must be bound to this machine, so its host id has to match the one
    // NreLib reports.
    verify(trid.getHostId().equals(NreLib.getHostId()));
    verify(trid.getVendor().equals("Tridium"));
    verify(trid.getVersion() != null);
    
    // test basic features
    Feature about = trid.getFeature("about");
    // Feature lookup ignores case and returns the same instance, so == rather than equals is the
    // check.
    verify(about == trid.getFeature("AbOuT"));  // case insensitive
    verify(about.getName().equals("about"));
    verify(about.getKey().equals("about"));
    verify(about.getExpiration() == NEVER);
    verify(about.get("owner") != null);
    verify(about.get("project") != null);
    verify(about.get("foobar") == null);
    // The identity comparison confirms that, for a missing attribute, the default argument object
    // itself is returned.
    verify(about.get("foobar", "rocking") == "rocking");
    
    // test Brand Feature
    Feature.Brand brand = trid.getBrandFeature();
    // An installed license is expected to allow every brand in and out, written as "*".
    verifyEq(brand.getStationIn(), "*");
    verifyEq(brand.getStationOut(), "*");
    verifyEq(brand.getWbIn(), "*");
    verifyEq(brand.getWbOut(), "*");
    
    // roundtrip test
    trid.save(new ByteArrayOutputStream());
    roundRobinIO(trid);
  }
  
  public void fromScratch() throws Exception
  {
    // vendor license basics
    VendorLicense vlic = new VendorLicense();
    vlic.setVendor("sampleco");
    vlic.setVersion(new Version("3.2"));
    vlic.setHostId("win-host-id");
    vlic.setSignature("abcdefghijklmnopqrstuvwxyz");
    // Even a license with no features must survive a save and parse unchanged.
    roundRobinIO(vlic);
    
    // add feature
    Feature kickIt = vlic.addFeature("kickIt");
    verify(vlic.getFeature("KickIt") == kickIt);
    verify(kickIt.getParent() == vlic);
    verify(kickIt.getName().equals("kickIt"));
    verify(kickIt.list().length == 0);
    roundRobinIO(vlic);
    
    // add attrs
    kickIt.set("alpha", "bravo");
    kickIt.set("charlie", "delta");
    // Boolean and int values are read back with typed getters whose second argument is the
    // default. The defaults here are the opposite of the stored values, so a fallback would fail
    // the check.
    kickIt.set("bool", false);
    kickIt.set("int", 77);
    verify(kickIt.list().length == 4);
    verifyEq(kickIt.get("alpha"), "bravo");
    verifyEq(kickIt.get("charlie"), "delta");
    verify(!kickIt.getb("bool", true));
    verify(kickIt.geti("int", 99) == 77);
    roundRobinIO(vlic);
    
    // remove feature
    vlic.removeFeature("kickIt");
    // Lookup still resolves names regardless of case, so null here shows the feature is really
    // gone rather than missed by case.
    verify(vlic.getFeature("KickIt") == null);    
    roundRobinIO(vlic);
  }
  
  public void licenseSet() throws Exception
  {
    // setup test directory
    BFileSystem fs = BFileSystem.INSTANCE;
    // Every makeLic call below writes its file into this directory, so ls.load sees all seven
    // licenses.
    BDirectory dir = fs.makeDir(new FilePath("!licenses/test"), null);
                                         
    // setup host id "A" with Tridium (Vykon), and ACME licenses
    VendorLicense a1 = makeLic(dir, "A", "tridium", "vykon", null);
    VendorLicense a2 = makeLic(dir, "A", "acme",    null, null);
    
    // setup host id "B" with just Tridium license
    VendorLicense b1 = makeLic(dir, "B", "tridium", "vykon", null);
    
    // setup host id "C" with multiple tridium licenses
    makeLic(dir, "C", "tridium", "vykon", "C-tridium-1.license");
    makeLic(dir, "C", "tridium", "vykon", "C-tridium-2.license");
    
    // setup host id "D" with different Vykon and Tridium brand features
    VendorLicense d_Trid = makeLic(dir, "D", "tridium", "tridium", "D-tridium-1.license");
    VendorLicense d_Vykn = makeLic(dir, "D", "tridium", "vykon", "D-tridium-2.license");
    
    // load the directory
    LicenseSet ls = new LicenseSet();
    ls.load(dir);

    // test "no-way" host id
    HostLicenseSet nw = ls.toHostLicenseSet("no way", "vykon");
    verify(nw == null);
    
    // test A
    HostLicenseSet a = ls.toHostLicenseSet("A", "vykon"); 
    verifyEq(a.getHostId(), "A");
    verifyEq(a.getVendorLicense("acme"), a2);
    verifyEq(a.getVendorLicense("tridium"), a1);
    verifyEq(a.getTridiumLicense(), a1);
    verifyEq(a.getBrandFeature().getBrandId(), "vykon");
    
    // test B
    HostLicenseSet b = ls.toHostLicenseSet("B", "vykon");
    verifyEq(b.getHostId(), "B");
    verifyEq(b.getTridiumLicense(), b1);
    verifyEq(b.getBrandFeature().getBrandId(), "vykon");
    
    // test C
    Exception err = null;
    // Any thrown exception counts as success; if err is still null afterwards, the test fails.
    try
    {
      ls.toHostLicenseSet("C", "vykon");
    }
    catch(Exception e)
    {
      err = e;
    }
    verify(err != null);
    
    // test D (Vykon and Tridium)
    HostLicenseSet d_t = ls.toHostLicenseSet("D", "tridium");
    verifyEq(d_t.getHostId(), "D");
    verifyEq(d_t.getTridiumLicense(), d_Trid);
    verifyEq(d_t.getBrandFeature().getBrandId(), "tridium");

    HostLicenseSet d_v = ls.toHostLicenseSet("D", "vykon");
    verifyEq(d_v.getHostId(), "D");
    verifyEq(d_v.getTridiumLicense(), d_Vykn);
    verifyEq(d_v.getBrandFeature().getBrandId(), "vykon");
    
  }
  
  /**
   * Builds a license with fixed version 3.3 and signature "sig", saves it under dir, and returns
   * the in-memory object for later comparison with what LicenseSet loaded.
   */
  VendorLicense makeLic(BIFile dir, String hostId, String vendor, String brandId, String filename) throws Exception
  {
    VendorLicense l = new VendorLicense();
    l.setHostId(hostId);
    l.setVendor(vendor);
    l.setVersion(new Version("3.3"));
    l.setSignature("sig");
    // Only tridium licenses get a brand feature, and a null brandId falls back to "vykon".
    if (vendor.equals("tridium"))
      l.addFeature("brand").set("brandId", brandId == null ? "vykon" : brandId);
    
    if (filename == null)
      filename = hostId + '-' + vendor + ".license";
    l.save(BFileSystem.INSTANCE.makeFile(dir.getFilePath().merge(filename), null));
    
    return l;
  }
  
  public void roundRobinIO(VendorLicense orig) throws Exception
  {
    byte[] buf = saveToBuf(orig);
    InputStream in = new ByteArrayInputStream(buf);
    VendorLicense parsed = new VendorLicense();
    parsed.load(orig.getSource(), in);
    verifyEq(orig, parsed);
  }
  
  public void verifyEq(VendorLicense a, VendorLicense b) throws Exception
  {
    // verify top levels
    verifyEq(a.getVendor(), b.getVendor());
    verifyEq(a.getExpiration(), b.getExpiration());
    verifyEq(a.getHostId(), b.getHostId());
    
    // verify features
    Feature[] af = a.getFeatures();
    Feature[] bf = b.getFeatures();
    verify(af.length == bf.length);
    for (int i=0; i<af.length; ++i)
      verifyEq(af[i], bf[i]);
      
    // verify byte-for-byte
    verifyEq(saveToBuf(a), saveToBuf(b));
  }
  
  public void verifyEq(Feature a, Feature b)
  {
    // verify top levels
    verifyEq(a.getName(), b.getName());
    verifyEq(a.getExpiration(), b.getExpiration());
    
    // verify attributes
    String[] an = a.list();
    String[] bn = b.list();
    verify(an.length == bn.length);
    for (int i=0; i<an.length; ++i)
    {
      verifyEq(an[i], bn[i]);
      verifyEq(a.get(an[i]), b.get(bn[i]));
    }
  }
  
  public void verifyEq(String a, String b)
  {
    // Two nulls count as equal, while a null against a non-null fails.
    if (a == null) verify(b == null);
    else verify(a.equals(b));
  }
  
  public void verifyEq(long a, long b)
  {
    verify(a == b);
  }    
  
  public void verifyEq(byte[] a, byte[] b)
  {
    // A length mismatch throws inside verify before the loop, so the loop never reads past the end
    // of b.
    verify(a.length == b.length);
    boolean equal = true;
    for (int i=0; i<a.length; ++i)
      if (a[i] != b[i]) { equal = false; break; }
    verify(equal);
  }    
  
  public void verify(boolean val)
  {
    // A passing check only increments the counter; the first failing one aborts the whole run with
    // a RuntimeException.
    if (val) verifies++;
    else throw new RuntimeException("Test failed");
  }
  
  public byte[] saveToBuf(VendorLicense l) throws Exception
  {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    XWriter out = new XWriter(buf);
    l.save(out);
    return buf.toByteArray();
  }
  
  /**
   * The expiration value the tests expect from a license or feature that does not expire.
   */
  static final long NEVER = Long.MAX_VALUE;
  
////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  int verifies = 0;
  /**
   * Set by readTridium to the license it loaded.
   */
  VendorLicense trid;
}
