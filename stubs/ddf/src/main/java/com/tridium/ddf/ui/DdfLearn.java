// Stands in for a part this project does not ship: the developer driver framework (com.tridium.ddf.ui).
package com.tridium.ddf.ui;

import com.tridium.ddf.BDdfDevice;
import com.tridium.ddf.discover.BDdfDiscoveryPreferences;
import com.tridium.ddf.discover.BIDdfDiscoveryHost;
import com.tridium.ddf.discover.BIDdfDiscoveryLeaf;
import com.tridium.ddf.discover.BDdfPointDiscoveryLeaf;
import com.tridium.ddf.discover.auto.BDdfAutoDiscoveryJob;
import com.tridium.ddf.discover.auto.BDdfAutoDiscoveryPreferences;
import com.tridium.ddf.identify.BDdfIdParams;

import javax.baja.control.BControlPoint;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.job.BJob;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * DdfLearn is the discovery table of the developer driver managers: Discover submits a discovery
 * job of the host shown (its submitDiscoveryJob action where it has one) with the host's discovery
 * preferences, and lists the leaves it finds with the included columns of the leaf type. A leaf is
 * added as its first valid type, named by its discovery name; the cells of the row whose path,
 * below its first property (the device id, the proxy extension), the leaf has are the leaf's, and
 * a point gets the leaf's facets. A device whose id is equivalent to a device id leaf, and a point
 * whose proxy extension has what a point leaf has, are the leaf's existing component.
 */
public class DdfLearn
  extends MgrLearn
{
  public DdfLearn(BAbstractManager manager)
  {
    super(manager);
  }

  protected MgrColumn[] makeColumns()
  {
    Type leaf = getLeafType();
    MgrColumn name = new MgrColumn("Name")
    {
      public Object get(Object row) { return row instanceof BIDdfDiscoveryLeaf ? SlotPath.unescape(((BIDdfDiscoveryLeaf)row).getDiscoveryName()) : String.valueOf(row); }
    };
    MgrColumn[] cols = leaf == null ? new MgrColumn[0] : DdfMgrUtil.makeColumns((BComplex)leaf.getInstance(), new Property[0]);
    return DdfMgrUtil.append(new MgrColumn[] { name }, cols);
  }

  /** The type of the leaves: the preferences', else the id of a new device of a network. */
  Type getLeafType()
  {
    Type t = getPreferences().getDiscoveryLeafType();
    BComponent host = getManager().getTarget();
    if (t == null && host instanceof BDeviceNetwork)
    {
      BDdfIdParams id = ((BDdfDevice)((BDeviceNetwork)host).getDeviceType().getInstance()).getDeviceId();
      if (id instanceof BIDdfDiscoveryLeaf) t = id.getType();
    }
    return t;
  }

  BDdfDiscoveryPreferences getPreferences()
  {
    BComponent host = getManager().getTarget();
    return host instanceof BIDdfDiscoveryHost ? ((BIDdfDiscoveryHost)host).getDiscoveryPreferences() : new BDdfAutoDiscoveryPreferences();
  }

  /** Submits the discovery job of the host shown and follows it. */
  public void discover()
    throws Exception
  {
    BComponent host = getManager().getTarget();
    BValue prefs = getPreferences().newCopy();
    BOrd ord;
    if (host.getAction("submitDiscoveryJob") != null)
      ord = (BOrd)host.invoke(host.getAction("submitDiscoveryJob"), prefs, null);
    else
    {
      BDdfAutoDiscoveryJob job = new BDdfAutoDiscoveryJob((BIDdfDiscoveryHost)host);
      if (prefs instanceof BDdfAutoDiscoveryPreferences) job.setDiscoveryPreferences((BDdfAutoDiscoveryPreferences)prefs);
      ord = job.submit(null);
    }
    updateRoots(new Object[0]);
    setJob(ord);
  }

  public void jobComplete(BJob job)
  {
    super.jobComplete(job);
    if (job instanceof BDdfAutoDiscoveryJob) updateRoots(((BDdfAutoDiscoveryJob)job).getDiscoveryObjects());
  }

  public MgrTypeInfo[] toTypes(Object discovery)
  {
    if (!(discovery instanceof BIDdfDiscoveryLeaf)) return new MgrTypeInfo[0];
    TypeInfo[] t = ((BIDdfDiscoveryLeaf)discovery).getValidDatabaseTypes();
    return t == null ? new MgrTypeInfo[0] : MgrTypeInfo.makeArray(t);
  }

  public void toRow(Object discovery, MgrEditRow row)
  {
    BComplex leaf = (BComplex)discovery;
    if (row.isNew()) row.setDefaultName(((BIDdfDiscoveryLeaf)discovery).getDiscoveryName());
    MgrColumn[] cols = row.getColumns();
    for (int i = 0; i < cols.length; ++i)
    {
      if (!(cols[i] instanceof MgrColumn.Prop) || !cols[i].isEditable()) continue;
      Property[] path = ((MgrColumn.Prop)cols[i]).props;
      BValue v = null;
      if (path.length == 1 && path[0] == BControlPoint.facets && discovery instanceof BDdfPointDiscoveryLeaf)
        v = ((BDdfPointDiscoveryLeaf)discovery).getDiscoveryPointFacets();
      else if (path.length > 1)
        v = find(leaf, path);
      if (v != null) row.setCell(i, v.newCopy());
    }
  }

  /** The value of the leaf at the path below its first property, or null. */
  private static BValue find(BComplex leaf, Property[] path)
  {
    BValue v = leaf;
    for (int i = 1; i < path.length; ++i)
    {
      if (!(v instanceof BComplex) || ((BComplex)v).getProperty(path[i].getName()) == null) return null;
      v = ((BComplex)v).get(path[i].getName());
    }
    return v;
  }

  public boolean isExisting(Object discovery, BComponent component)
  {
    if (discovery instanceof BDdfIdParams)
      return component instanceof BDdfDevice && discovery.getClass() == ((BDdfDevice)component).getDeviceId().getClass()
        && ((BDdfIdParams)discovery).equivalent(((BDdfDevice)component).getDeviceId());
    if (!(discovery instanceof BDdfPointDiscoveryLeaf) || !(component instanceof BControlPoint)) return false;
    BComplex ext = ((BControlPoint)component).getProxyExt();
    BComplex leaf = (BComplex)discovery;
    SlotCursor c = leaf.getProperties();
    while (c.next())
    {
      Property p = c.property();
      if (!(leaf.get(p) instanceof BDdfIdParams)) continue;
      if (ext.getProperty(p.getName()) == null || !leaf.get(p).equivalent(ext.get(p.getName()))) return false;
    }
    return true;
  }
}
