package com.tridium.workbench.shell;

import java.io.File;

import javax.baja.file.BFileSystem;
import javax.baja.license.Feature;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;

/**
 * LicenseGenerator gives the shell's licence pages ("workbench:/licenses/licenseAgreement.txt"
 * and "workbench:/licenses/readmeLicenses.txt"): the files of that name in the home's licenses
 * folder where the home has them; else a page, under the user home, that says what this
 * runtime holds (the licence features installed, none without a licence file).
 */
public final class LicenseGenerator
{
  public static BObject makeLicenseAgreement()
    throws Exception
  {
    return page("licenseAgreement.txt", "Licence agreement");
  }

  public static BObject makeThirdPartyLicenses()
    throws Exception
  {
    return page("readmeLicenses.txt", "Licences of the outside libraries");
  }

  private static BObject page(String name, String title)
    throws Exception
  {
    File f = new File(new File(Sys.getBajaHome(), "licenses"), name);
    // A licence file in the home wins, and it is returned where it lies.
    if (f.isFile()) return (BObject)BFileSystem.INSTANCE.findFile(BFileSystem.INSTANCE.localFileToPath(f));
    // Otherwise a page of the same name is written to the user home's help folder and rewritten on
    // every call.
    StringBuilder s = new StringBuilder(title).append("\n\nThis home has no licenses/").append(name).append(".\n");
    // With no licence features the page says "0" and lists none.
    Feature[] fs = Sys.getLicenseManager().getFeatures();
    s.append("Licence features installed: ").append(fs.length).append('\n');
    // Each feature takes one line, as vendor:feature.
    for (int i=0; i<fs.length; ++i) s.append("  ").append(fs[i].getVendorName()).append(':').append(fs[i].getFeatureName()).append('\n');
    return (BObject)HelpGenerator.write(name, s);
  }

  private LicenseGenerator() {}
}
