// Stands in for a part this project does not ship: the network driver framework (com.tridium.ndriver).
package com.tridium.ndriver.discover;

import javax.baja.job.BSimpleJob;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNDiscoveryJob asks its host what it finds with the preferences given and keeps each discovery
 * object in its "discovered" folder, where the managers read them.
 */
public class BNDiscoveryJob
  extends BSimpleJob
{
  public static final Property discoveryPreferences = newProperty(0, new BNDiscoveryPreferences(), null);
  public BNDiscoveryPreferences getDiscoveryPreferences() { return (BNDiscoveryPreferences)get(discoveryPreferences); }
  public void setDiscoveryPreferences(BNDiscoveryPreferences v) { set(discoveryPreferences, v, null); }

  public static final Property discovered = newProperty(0, new BComponent(), null);
  public BComponent getDiscovered() { return (BComponent)get(discovered); }
  public void setDiscovered(BComponent v) { set(discovered, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNDiscoveryJob.class);

  public BNDiscoveryJob() {}

  public BNDiscoveryJob(BINDiscoveryHost host)
  {
    this.host = host;
  }

  public void run(Context cx)
    throws Exception
  {
    BINDiscoveryObject[] found = host.getDiscoveryObjects(getDiscoveryPreferences());
    for (int i = 0; i < found.length; ++i)
      getDiscovered().add("d" + i, (BValue)found[i]);
    log().add(new javax.baja.job.JobLogItem(javax.baja.job.JobLogItem.MESSAGE, "Found " + found.length));
  }

  /** What the job found, in order. */
  public BINDiscoveryObject[] getDiscoveryObjects()
  {
    return getDiscovered().getChildren(BINDiscoveryObject.class);
  }

  private BINDiscoveryHost host;
}
