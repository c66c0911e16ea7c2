/*
 * Defines an action placed on a control point that forwards a call to an oBIX operation on the
 * remote server. The href names the operation. The in and out type specs give the parameter and
 * return types, and a null spec means none. invoke finds the point's BObixProxyExt and uses its
 * client to convert the argument and the reply. It uses the extension's device facets for both
 * conversions.
 */
package com.tridium.obix.driver.point;

import javax.baja.control.BControlPoint;
import javax.baja.control.ext.BAbstractProxyExt;
import javax.baja.obix.driver.BObixClient;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BAction;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIEnum;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

import obix.Obj;
import obix.Uri;

/**
 * BObixProxyAction is used to invoke obix operations on 
 * the remote server.
 */
public class BObixProxyAction
    extends BAction
{

////////////////////////////////////////////////////////////////
// Property "href"
////////////////////////////////////////////////////////////////

public final static Property href =
        newProperty(0, "", null);

  public String getHref() { return getString(href); }

  public void setHref(String v) { setString(href, v, null); }

////////////////////////////////////////////////////////////////
// Property "inTypeSpec"
////////////////////////////////////////////////////////////////

public final static Property inTypeSpec =
        newProperty(0, BTypeSpec.NULL, null);

  public BTypeSpec getInTypeSpec() { return (BTypeSpec)get(inTypeSpec); }

  public void setInTypeSpec(BTypeSpec v) { set(inTypeSpec, v, null); }

////////////////////////////////////////////////////////////////
// Property "outTypeSpec"
////////////////////////////////////////////////////////////////

public final static Property outTypeSpec =
        newProperty(0, BTypeSpec.NULL, null);

  public BTypeSpec getOutTypeSpec() { return (BTypeSpec)get(outTypeSpec); }

  public void setOutTypeSpec(BTypeSpec v) { set(outTypeSpec, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BObixProxyAction.class);

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public BObixProxyAction()
  {
  }

  /**
   * The name becomes the href. A null type leaves its spec at BTypeSpec.NULL, so that side reports
   * no type.
   */
  public BObixProxyAction(String name, Type in, Type out)
  {
    setHref(name);
    if (in != null)
      setInTypeSpec(in.getTypeSpec());
    if (out != null)
      setOutTypeSpec(out.getTypeSpec());
  }

  public BValue getParameterDefault()
  {
    Type in = getParameterType();
    if (in == null) return null;
    // Enum parameters get a meaningful default instead of a blank instance.
    if (in.is(BIEnum.TYPE))
    {
      // use the current status if its an enum
      BControlPoint pt = (BControlPoint)getParent();
      // The parent is cast to BControlPoint here without the check ext() performs.
      BStatusValue out = (BStatusValue)pt.get(pt.getOutProperty());
      if (out instanceof BStatusEnum)
        return out.getValueValue();
      
      // otherwise use the first item in the range
      BEnumRange range = (BEnumRange)ext().getDeviceFacets().get(BFacets.RANGE);
      // With range ordinals {3, 5}, for example, the default becomes the tag for ordinal 3.
      if (range != null)
        return range.get(range.getOrdinals()[0]);
    }
    // This is reached for non-enum types and for enums with neither an enum status nor a range
    // facet.
    return (BValue)in.getInstance();
  }

  public Type getParameterType()
  {
    BTypeSpec ts = getInTypeSpec();
    // A null spec makes the action parameterless, and getParameterDefault then returns null.
    if (ts.isNull()) return null;
    return ts.getResolvedType();
  }

  public Type getReturnType()
  {
    BTypeSpec ts = getOutTypeSpec();
    if (ts.isNull()) return null;
    return ts.getResolvedType();
  }

  public BValue invoke(BComponent c, BValue arg)
    throws Exception
  {
    BObixProxyExt ext = ext();
    // Without an oBIX proxy extension nothing is sent to the server and the result is null.
    if (ext == null) return null;

    BObixClient cl = ext.getObixClient();

    // The argument is turned into an oBIX object using the point's device facets.
    Obj req = cl.makeObj(arg, ext.getDeviceFacets());
    // The request goes to the operation at href, and the client returns the server's reply as an
    // Obj.
    Obj rsp = cl.obixInvoke(new Uri(getHref()), req);
    // The reply is converted back with the same facets, so units and ranges match the argument.
    return cl.makeSimple(rsp, ext.getDeviceFacets());
  }

  /**
   * Returns null unless the parent is a control point whose proxy extension is a BObixProxyExt.
   */
  private final BObixProxyExt ext()
  {
    BComplex c = getParent();
    if (c instanceof BControlPoint)
    {
      BAbstractProxyExt ext = ((BControlPoint)c).getProxyExt();
      if (ext instanceof BObixProxyExt)
        return (BObixProxyExt)ext;
    }
    return null;
  }
}
