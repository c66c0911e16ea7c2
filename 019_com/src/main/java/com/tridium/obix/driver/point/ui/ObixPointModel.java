/*
 * Sets up the point manager table for oBIX proxy points. It offers eight control point kinds as
 * new types: boolean, enum, numeric and string, each read-only or writable. Each control point it
 * creates gets a BObixProxyExt. Its columns read through the proxy extension's slots, and it
 * supplies BObixPointTable as the table. The BComponent class used for the lexicon lookup is
 * resolved once and cached in a static field.
 */
package com.tridium.obix.driver.point.ui;

import com.tridium.obix.driver.point.BObixProxyExt;

import javax.baja.control.BBooleanPoint;
import javax.baja.control.BBooleanWritable;
import javax.baja.control.BControlPoint;
import javax.baja.control.BEnumPoint;
import javax.baja.control.BEnumWritable;
import javax.baja.control.BNumericPoint;
import javax.baja.control.BNumericWritable;
import javax.baja.control.BStringPoint;
import javax.baja.control.BStringWritable;
import javax.baja.driver.point.BProxyExt;
import javax.baja.driver.ui.point.PointModel;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.util.Lexicon;
import javax.baja.workbench.mgr.BMgrTable;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrTypeInfo;

public class ObixPointModel
  extends PointModel 
{
  public ObixPointModel(BObixPointManager manager)
  {
    super(manager);
  }

  /**
   * Return the types that can be added to the table.
   */
  public MgrTypeInfo[] getNewTypes() 
  {
    // A new array is built on each call, so a caller that changes it does not affect later calls.
    return new MgrTypeInfo[] 
    {
      MgrTypeInfo.make(BBooleanPoint.TYPE),
      MgrTypeInfo.make(BBooleanWritable.TYPE),
      MgrTypeInfo.make(BEnumPoint.TYPE),
      MgrTypeInfo.make(BEnumWritable.TYPE),
      MgrTypeInfo.make(BNumericPoint.TYPE),
      MgrTypeInfo.make(BNumericWritable.TYPE),
      MgrTypeInfo.make(BStringPoint.TYPE),
      MgrTypeInfo.make(BStringWritable.TYPE)
   };
  }

  /**
   * Return depth to subscribe to BControlPoint component.
   */
  public int getSubscribeDepth() { return 1; }

  /**
   * Return instance of object to add when user selects "New"
   * action from popup menu.
   */
  public BComponent newInstance(MgrTypeInfo info) throws Exception
  {
    // Only control points get an oBIX proxy extension; any other created type is returned
    // unchanged.
    BComponent p = info.newInstance();
    if (p instanceof BControlPoint)
    ((BControlPoint)p).setProxyExt(new BObixProxyExt());
    return p;
  }

  protected MgrColumn[] makeColumns()
  {
    // create toString column using the Lexicon
    // text "toString" of BComponent
    Class c = componentClass;
    // Resolved on first use and cached in componentClass. Loading the array type and taking its
    // component type yields the BComponent class itself.
    if( c == null )
      componentClass = c = classForName( "[Ljavax.baja.sys.BComponent;", false ) ;
    // The heading of the toString column is the text for the key 'toString' in the lexicon made
    // from that class.
    Lexicon lex = Lexicon.make(c);
    String colString = lex.getText("toString");

    // Each PropPath follows the listed properties from the control point, so most columns show
    // slots of its proxy extension. The trailing int is passed to MgrColumn, and the last column
    // passes none. The columns kept in fields can be reached later by other code in this package.
    return new MgrColumn[] 
    {
      name      = new MgrColumn.Name(),
      type      = new MgrColumn.Type(),
      new MgrColumn.ToString(colString, 0),
      id        = new MgrColumn.PropPath(new Property[] {BControlPoint.proxyExt, BObixProxyExt.href}, 1),
      new MgrColumn.PropPath(new Property[] {BControlPoint.proxyExt, BProxyExt.faultCause}, 0),
      enabled   = new MgrColumn.PropPath(new Property[] {BControlPoint.proxyExt, BProxyExt.enabled}, 3),
      facets    = new MgrColumn.PropPath(new Property[] {BControlPoint.facets}, 3),
      new MgrColumn.PropPath(new Property[] {BControlPoint.proxyExt, BProxyExt.conversion}, 3),
      new MgrColumn.PropPath(new Property[] {BControlPoint.proxyExt, BProxyExt.tuningPolicyName}, 3),
      deviceFacets = new MgrColumn.PropPath(new Property[] {BControlPoint.proxyExt, BProxyExt.deviceFacets}, 3),
      new MgrColumn.Path(2),
      new MgrColumn.PropPath(new Property[] {BControlPoint.proxyExt, BProxyExt.readValue}, 2),
      new MgrColumn.PropPath(new Property[] {BControlPoint.proxyExt, BProxyExt.writeValue}, 2),
      new MgrColumn.PropPath(new Property[] {BControlPoint.proxyExt, BObixProxyExt.subscription}),
    };
  }

  /**
   * Make table
   */
  protected BMgrTable makeTable()
  {
    return new BObixPointTable(this);
  }

  /**
   * Assigned in makeColumns so that particular columns can be referenced after the table is built.
   */
  MgrColumn name;
  MgrColumn type;
  MgrColumn id;
  MgrColumn enabled;
  MgrColumn facets;
  MgrColumn deviceFacets;

  // Static Helper Methods
  static Class classForName(String clsName, boolean component)
  {
    try
    {
      // With component false, the element class of the named array type is returned instead of the
      // array class. A missing class is rethrown as NoClassDefFoundError with the same message, so
      // callers handle no checked exception.
      Class c = Class.forName(clsName);
      if( !component ) c = c.getComponentType();
      return c;
    }
    catch(ClassNotFoundException cnfe)
    {
      String msg = cnfe.getMessage();
      throw new java.lang.NoClassDefFoundError(msg);
    }
  }

  // Static Fields
  static Class componentClass = null;
}
