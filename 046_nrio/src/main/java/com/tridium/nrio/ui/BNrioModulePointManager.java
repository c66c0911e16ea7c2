package com.tridium.nrio.ui;

import com.tridium.nrio.BNrio34Module;
import com.tridium.nrio.BNrio34SecModule;
import com.tridium.nrio.BNrioInputOutputModule;
import com.tridium.nrio.components.BInputOutputModulePoints;
import com.tridium.nrio.components.BNrioIOPointEntry;
import com.tridium.nrio.components.BUIPointEntry;
import com.tridium.nrio.enums.BNrioIoTypeEnum;
import com.tridium.nrio.points.BNrio16ModulePoints;
import com.tridium.nrio.points.BNrio16ProxyExt;
import com.tridium.nrio.points.BNrio34ModulePoints;
import com.tridium.nrio.points.BNrioBooleanInputProxyExt;
import com.tridium.nrio.points.BNrioCounterInputProxyExt;
import com.tridium.nrio.points.BNrioProxyExt;
import com.tridium.nrio.points.BNrioRelayOutputProxyExt;
import com.tridium.nrio.points.BNrioResistiveInputProxyExt;
import com.tridium.nrio.points.BNrioVoltageInputProxyExt;
import com.tridium.nrio.points.BNrioVoltageOutputProxyExt;

import javax.baja.control.BBooleanPoint;
import javax.baja.control.BBooleanWritable;
import javax.baja.control.BControlPoint;
import javax.baja.control.BNumericPoint;
import javax.baja.control.BNumericWritable;
import javax.baja.control.ext.BAbstractProxyExt;
import javax.baja.sys.BComponent;
import javax.baja.sys.BInteger;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.CommandArtifact;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * BNrioModulePointManager is the point manager of an IO module: its
 * hardware points are the io channels of the module's kind (each the entry
 * of its kind and instance, with the point that uses it); Add makes the
 * point of a channel, of one of the kinds that the channel takes, its proxy
 * at the channel's instance.
 */
public class BNrioModulePointManager
  extends BNrioPointManager
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNrioModulePointManager.class);

  public Class getPointEntryClass() { return BNrioIOPointEntry.class; }

  protected MgrModel makeModel() { return new ModuleModel(this); }
  protected MgrLearn makeLearn() { return new ModuleLearn(this); }
  protected MgrController makeController() { return new ModuleController(this); }

  /** The io channels of the module of the points shown. */
  BComponent channels()
  {
    BComponent device = deviceExt.getNrioDevice();
    // Both halves of a dual module list the 34 point channels.
    if (device instanceof BNrio34Module || device instanceof BNrio34SecModule) return new BNrio34ModulePoints();
    if (device instanceof BNrioInputOutputModule) return new BInputOutputModulePoints();
    // Every other device lists the 16 point channels.
    return new BNrio16ModulePoints();
  }

  /** The points, with the instance of each point's proxy: the channel it uses. */
  class ModuleModel extends Model
  {
    ModuleModel(BNrioModulePointManager m) { super(m); }

    protected MgrColumn[] makeColumns()
    {
      MgrColumn[] base = super.makeColumns();
      MgrColumn[] cols = new MgrColumn[base.length + 1];
      System.arraycopy(base, 0, cols, 0, base.length);
      // The instance column goes after the base columns.
      cols[base.length] = instanceColumn;
      return cols;
    }
  }

  final MgrColumn instanceColumn = new MgrColumn("Instance", MgrColumn.EDITABLE)
  {
    public Object get(Object row)
    {
      BAbstractProxyExt ext = ((BControlPoint)row).getProxyExt();
      if (ext instanceof BNrio16ProxyExt) return BInteger.make(((BNrio16ProxyExt)ext).getInstance());
      if (ext instanceof BNrioProxyExt) return BInteger.make(((BNrioProxyExt)ext).getInstance());
      // A point whose proxy is of neither kind shows an empty cell, and a save to it changes
      // nothing.
      return null;
    }

    public void save(MgrEditRow row, BValue value, Context cx)
    {
      BAbstractProxyExt ext = ((BControlPoint)row.getTarget()).getProxyExt();
      int i = ((BInteger)value).getInt();
      if (ext instanceof BNrio16ProxyExt) ((BNrio16ProxyExt)ext).setInstance(i);
      else if (ext instanceof BNrioProxyExt) ((BNrioProxyExt)ext).setInstance(i);
    }
  };

  class ModuleController extends Controller
  {
    ModuleController(BNrioModulePointManager m) { super(m); }

    public CommandArtifact doDiscover(Context cx)
      throws Exception
    {
      super.doDiscover(cx);
      // A new channel list is made on every Discover.
      updateDiscoveryRows(channels());
      return null;
    }
  }

  class ModuleLearn extends Learn
  {
    ModuleLearn(BNrioModulePointManager m) { super(m); }

    protected MgrColumn[] makeColumns()
    {
      return new MgrColumn[]
      {
        new MgrColumn.Prop(BNrioIOPointEntry.ioType),
        new MgrColumn.Prop(BNrioIOPointEntry.instance),
        new MgrColumn.Prop(BNrioIOPointEntry.usedByPoint),
      };
    }

    /** The point kinds the channel takes, the first the default. */
    public MgrTypeInfo[] toTypes(Object item)
    {
      BNrioIOPointEntry e = (BNrioIOPointEntry)item;
      BNrioIoTypeEnum t = e.getIoType();
      // Channels other than universal ones use the generic proxy. A relay becomes a boolean
      // writable, an input a boolean point, and isSdi marks a supervised input.
      if (!(item instanceof BUIPointEntry))
      {
        BNrioProxyExt ext = new BNrioProxyExt();
        ext.setIsSdi(t == BNrioIoTypeEnum.supervisedDigitalInput);
        return new MgrTypeInfo[] { point(t == BNrioIoTypeEnum.relayOutput ? new BBooleanWritable() : new BBooleanPoint(), ext) };
      }
      // The kinds a channel takes are listed in order, and the first is the default.
      if (t == BNrioIoTypeEnum.relayOutput) return new MgrTypeInfo[] { point(new BBooleanWritable(), new BNrioRelayOutputProxyExt()) };
      if (t == BNrioIoTypeEnum.analogOutput) return new MgrTypeInfo[] { point(new BNumericWritable(), new BNrioVoltageOutputProxyExt()) };
      // A universal input takes four kinds, and the boolean input is the default.
      return new MgrTypeInfo[]
      {
        point(new BBooleanPoint(), new BNrioBooleanInputProxyExt()),
        point(new BNumericPoint(), new BNrioVoltageInputProxyExt()),
        point(new BNumericPoint(), new BNrioResistiveInputProxyExt()),
        point(new BNumericPoint(), new BNrioCounterInputProxyExt()),
      };
    }

    private MgrTypeInfo point(BControlPoint p, BAbstractProxyExt ext)
    {
      // Each type info carries a prototype point together with its proxy.
      p.setProxyExt(ext);
      return MgrTypeInfo.make(p);
    }

    /** The point is named after the channel and its proxy is at the channel's instance. */
    public void toRow(Object item, MgrEditRow row)
    {
      BNrioIOPointEntry e = (BNrioIOPointEntry)item;
      row.setDefaultName(e.getName());
      // The instance is set through the instance column, whose save then sets the new point's
      // proxy instance.
      row.setCell(instanceColumn, BInteger.make(e.getInstance()));
    }

    /** The point uses the channel (which then names it). */
    public boolean isExisting(Object item, BComponent c)
    {
      BNrioIOPointEntry e = (BNrioIOPointEntry)item;
      // Matching marks the entry with the point's name, so usedByPoint shows which point uses the
      // channel.
      if (!e.matches(c)) return false;
      e.setUsedByPoint(c.getName());
      return true;
    }
  }
}
