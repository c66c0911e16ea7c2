/*
 * Node-locked licensing that reads every ".license" file under the baja home "licenses" directory.
 * A file is accepted when its host id matches this machine or is the wildcard "*".
 */
package com.tridium.sys.license;

import com.tridium.sys.Nre;
import com.tridium.sys.license.dom.LicenseDatabase;

import java.io.File;
import java.util.ArrayList;

import javax.baja.sys.Sys;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * NodeLockedLicenseManager implements a node locked
 * license manager.
 */
public class NodeLockedLicenseManager extends NLicenseManager
{
  protected LicenseFile[] loadLicenses()
  {
    ArrayList list = new ArrayList();
    LicenseDatabase userLicenseDb = LicenseDatabase.LOCAL_INSTANCE;
    // Host ids in the local license database are read before any license file loads.
    userLicenseDb.getHostIds(); // force reading the host ids from the database
    File dir = new File(Sys.getBajaHome(), "licenses");
    File[] files = dir.listFiles();
    for(int i=0; files != null && i<files.length; ++i)
    {
      // The suffix test ignores case, and a missing directory gives no licenses.
      if (!files[i].getName().toLowerCase().endsWith(".license")) continue;
      LicenseFile file = new NodeLockedLicense(files[i]);
      file.load(this);
      list.add(file);
    }
    return (LicenseFile[])list.toArray(new LicenseFile[list.size()]);
  }
  
  public NodeLockedLicenseManager() { }
  
////////////////////////////////////////////////////////////////
// NodeLockedLicense
////////////////////////////////////////////////////////////////
  
  private static class NodeLockedLicense extends LicenseFile
  {
    protected String getLicenseName()
    {
      return file.getName();
    }
      
    protected XElem getRoot() throws Exception
    {
      return XParser.make(file).parse();
    }
  
    /**
     * hostId is inherited from LicenseFile. A license for another host fails this test.
     */
    protected boolean isLicenseHostIdValid()
    {
      // check license is for this host or any
      return hostId.equals(Nre.getHostId()) || hostId.equals("*");
    }
    
    public NodeLockedLicense(File file)
    {
      this.file = file;
    }
    
    File file;
  }
}
