// Stands in for a part this project does not ship (javax.baja.driver.ui.point).
package javax.baja.driver.ui.point;

import java.util.ArrayList;

import javax.baja.control.BBooleanPoint;
import javax.baja.control.BBooleanWritable;
import javax.baja.control.BControlPoint;
import javax.baja.control.BEnumPoint;
import javax.baja.control.BEnumWritable;
import javax.baja.control.BNumericPoint;
import javax.baja.control.BNumericWritable;
import javax.baja.control.BStringPoint;
import javax.baja.control.BStringWritable;
import javax.baja.control.ext.BAbstractProxyExt;
import javax.baja.control.ext.BNullProxyExt;
import javax.baja.driver.point.BIPointFolder;
import javax.baja.driver.point.BPointDeviceExt;
import javax.baja.driver.point.BProxyExt;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BEnum;
import javax.baja.sys.BFacets;
import javax.baja.sys.BNumber;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrTypeInfo;
import javax.baja.workbench.mgr.folder.FolderModel;

/**
 * PointModel is the model of a point manager: the rows are the proxy points
 * (and point folders) of the point extension or folder shown; new points get
 * a proxy extension of the driver's proxy type.
 */
public class PointModel
  extends FolderModel
{
  public PointModel(BPointManager manager)
  {
    super(manager);
  }

  /** The point extension of the folder shown, or null. */
  public BPointDeviceExt getDeviceExt()
  {
    BObject v = getManager().getCurrentValue();
    return v instanceof BIPointFolder ? ((BIPointFolder)v).getDeviceExt() : null;
  }

  public Type getFolderType()
  {
    BPointDeviceExt ext = getDeviceExt();
    return ext == null ? super.getFolderType() : ext.getPointFolderType();
  }

  public Type[] getIncludeTypes()
  {
    return new Type[] { BControlPoint.TYPE, getFolderType() };
  }

  /** Points of this driver only (their proxy extension is a driver proxy). */
  public boolean accept(BComponent c)
  {
    return !(c instanceof BControlPoint) || ((BControlPoint)c).getProxyExt() instanceof BProxyExt;
  }

  public MgrTypeInfo[] getNewTypes()
  {
    ArrayList list = new ArrayList();
    addBooleanPointTypes(list, true);
    addNumericPointTypes(list, true);
    addEnumPointTypes(list, true);
    addStringPointTypes(list, true);
    return (MgrTypeInfo[])list.toArray(new MgrTypeInfo[list.size()]);
  }

  /** A new point of the kind, with a proxy extension of the driver's proxy type. */
  public BComponent newInstance(MgrTypeInfo type)
    throws Exception
  {
    BComponent c = super.newInstance(type);
    BPointDeviceExt ext = getDeviceExt();
    if (c instanceof BControlPoint && ext != null && ((BControlPoint)c).getProxyExt() instanceof BNullProxyExt)
      ((BControlPoint)c).setProxyExt((BAbstractProxyExt)ext.getProxyExtType().getInstance());
    return c;
  }

  protected MgrColumn[] makeColumns()
  {
    return new MgrColumn[]
    {
      new MgrColumn.Path(MgrColumn.UNSEEN),
      new MgrColumn.Name(),
      new MgrColumn.Type(),
      new MgrColumn.ToString("Out", 0),
      new MgrColumn.Prop(BControlPoint.facets, MgrColumn.EDITABLE|MgrColumn.UNSEEN),
      new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt, BProxyExt.enabled }, MgrColumn.EDITABLE),
      new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt, BProxyExt.status }, 0),
      new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt, BProxyExt.faultCause }, 0),
      new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt, BProxyExt.readValue }, 0),
      new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt, BProxyExt.writeValue }, MgrColumn.UNSEEN),
      new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt, BProxyExt.tuningPolicyName }, MgrColumn.EDITABLE|MgrColumn.UNSEEN),
      new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt, BProxyExt.deviceFacets }, MgrColumn.EDITABLE|MgrColumn.UNSEEN),
      new MgrColumn.PropPath(new Property[] { BControlPoint.proxyExt, BProxyExt.conversion }, MgrColumn.EDITABLE|MgrColumn.UNSEEN),
    };
  }

////////////////////////////////////////////////////////////////
// Point kinds
////////////////////////////////////////////////////////////////

  public static void addBooleanPointTypes(ArrayList list, boolean writable) { addPointTypes(BBooleanPoint.TYPE, list, writable); }
  public static void addNumericPointTypes(ArrayList list, boolean writable) { addPointTypes(BNumericPoint.TYPE, list, writable); }
  public static void addEnumPointTypes(ArrayList list, boolean writable) { addPointTypes(BEnumPoint.TYPE, list, writable); }
  public static void addStringPointTypes(ArrayList list, boolean writable) { addPointTypes(BStringPoint.TYPE, list, writable); }

  /**
   * Add the point type to list (as MgrTypeInfo), preceded by its writable
   * kind when writable; a writable type given adds its read-only kind after.
   */
  public static void addPointTypes(Type type, ArrayList list, boolean writable)
  {
    Type[][] kinds =
    {
      { BBooleanPoint.TYPE, BBooleanWritable.TYPE }, { BNumericPoint.TYPE, BNumericWritable.TYPE },
      { BEnumPoint.TYPE, BEnumWritable.TYPE }, { BStringPoint.TYPE, BStringWritable.TYPE },
    };
    for (int i = 0; i < kinds.length; ++i)
    {
      if (type != kinds[i][0] && type != kinds[i][1]) continue;
      if (writable || type == kinds[i][1]) list.add(MgrTypeInfo.make(kinds[i][1]));
      list.add(MgrTypeInfo.make(kinds[i][0]));
      return;
    }
    if (type != null && type.is(BControlPoint.TYPE) && !type.isAbstract()) list.add(MgrTypeInfo.make(type));
  }

  /** The facets of a point holding value: facets when given, else made for its kind. */
  public static BFacets mapPointFacets(BFacets facets, BValue value)
  {
    if (facets != null && !facets.isNull()) return facets;
    if (value instanceof BStatusValue) value = ((BStatusValue)value).getValueValue();
    if (value instanceof BBoolean) return BFacets.makeBoolean();
    if (value instanceof BNumber) return BFacets.makeNumeric();
    if (value instanceof BEnum) return BFacets.makeEnum(((BEnum)value).getRange());
    return BFacets.NULL;
  }
}
