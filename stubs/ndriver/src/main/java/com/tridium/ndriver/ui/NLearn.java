// Stands in for a part this project does not ship: the network driver framework (com.tridium.ndriver).
package com.tridium.ndriver.ui;

import com.tridium.ndriver.discover.BINDiscoveryHost;
import com.tridium.ndriver.discover.BINDiscoveryIcon;
import com.tridium.ndriver.discover.BNDiscoveryJob;
import com.tridium.ndriver.discover.BNDiscoveryLeaf;
import com.tridium.ndriver.discover.BNDiscoveryPreferences;

import javax.baja.gx.BImage;
import javax.baja.job.BJob;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * NLearn is the discovery table of the network driver managers: Discover runs a discovery job of
 * the discovery host shown (its own submitDiscoveryJob action where it has one), and the leaves
 * it finds are listed with the columns of their type's included properties; a leaf is added as
 * its first valid type, named by its discovery name and filled by its updateTarget.
 */
public class NLearn
  extends MgrLearn
{
  public NLearn(BAbstractManager manager)
  {
    super(manager);
  }

  protected MgrColumn[] makeColumns()
  {
    MgrColumn[] cols = NMgrUtil.makeColumns((BComplex)getPreferences().getDiscoveryLeafType().getInstance());
    MgrColumn[] all = new MgrColumn[cols.length + 1];
    all[0] = new MgrColumn("Name")
    {
      public Object get(Object row) { return row instanceof BNDiscoveryLeaf ? javax.baja.naming.SlotPath.unescape(((BNDiscoveryLeaf)row).getDiscoveryName()) : String.valueOf(row); }
    };
    System.arraycopy(cols, 0, all, 1, cols.length);
    return all;
  }

  /** The discovery preferences of the host shown (its "discoveryPreferences"), or the defaults. */
  BNDiscoveryPreferences getPreferences()
  {
    BComponent host = getManager().getTarget();
    BValue v = host == null ? null : host.get("discoveryPreferences");
    return v instanceof BNDiscoveryPreferences ? (BNDiscoveryPreferences)v : new BNDiscoveryPreferences();
  }

  /** Submits the discovery job of the host shown and follows it. */
  public void discover()
    throws Exception
  {
    BComponent host = getManager().getTarget();
    if (!(host instanceof BINDiscoveryHost)) throw new IllegalStateException(host.getName() + " does not discover");
    BOrd ord;
    if (host.getAction("submitDiscoveryJob") != null)
      ord = (BOrd)host.invoke(host.getAction("submitDiscoveryJob"), getPreferences().newCopy(), null);
    else
    {
      BNDiscoveryJob job = new BNDiscoveryJob((BINDiscoveryHost)host);
      job.setDiscoveryPreferences((BNDiscoveryPreferences)getPreferences().newCopy());
      ord = job.submit(null);
    }
    updateRoots(new Object[0]);
    setJob(ord);
  }

  public void jobComplete(BJob job)
  {
    super.jobComplete(job);
    if (job instanceof BNDiscoveryJob) updateRoots(((BNDiscoveryJob)job).getDiscoveryObjects());
  }

  public BImage getIcon(Object discovery)
  {
    if (discovery instanceof BINDiscoveryIcon) return ((BINDiscoveryIcon)discovery).getDiscoveryIcon();
    return super.getIcon(discovery);
  }

  public MgrTypeInfo[] toTypes(Object discovery)
  {
    if (!(discovery instanceof BNDiscoveryLeaf)) return new MgrTypeInfo[0];
    return MgrTypeInfo.makeArray(((BNDiscoveryLeaf)discovery).getValidDatabaseTypes());
  }

  public void toRow(Object discovery, MgrEditRow row)
  {
    BNDiscoveryLeaf leaf = (BNDiscoveryLeaf)discovery;
    if (row.isNew()) row.setDefaultName(javax.baja.naming.SlotPath.unescape(leaf.getDiscoveryName()));
    leaf.updateTarget(row.getTarget());
  }

  public boolean isExisting(Object discovery, BComponent component)
  {
    return discovery instanceof BNDiscoveryLeaf && ((BNDiscoveryLeaf)discovery).isExisting(component);
  }
}
