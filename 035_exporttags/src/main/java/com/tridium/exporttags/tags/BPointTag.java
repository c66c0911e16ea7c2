package com.tridium.exporttags.tags;

import com.tridium.exporttags.BNiagaraExportTag;
import com.tridium.nd.point.BNiagaraPointFolder;
import com.tridium.nd.point.BNiagaraProxyExt;

import javax.baja.category.BCategoryMask;
import javax.baja.control.BBooleanPoint;
import javax.baja.control.BControlPoint;
import javax.baja.control.BEnumPoint;
import javax.baja.control.BNumericPoint;
import javax.baja.control.BStringPoint;
import javax.baja.control.ext.BNullProxyExt;
import javax.baja.driver.point.BDefaultProxyConversion;
import javax.baja.driver.point.BProxyConversion;
import javax.baja.job.BJob;
import javax.baja.naming.BOrd;
import javax.baja.nd.BINiagaraStation;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFilter;

/**
 * BPointTag is used to export a control point in a publishing station into a proxy point in a consumer station.
 * The consumer proxy point's tuning policy and conversion is modifiable.
 *<p>
 *This tag must be a child of the control point being exported.
 */
public final class BPointTag extends BNiagaraExportTag
{

  public static final Property stationSlotPath = newProperty(0, BOrd.make( "slot:points" ), makeStationSlotPathFacets());
  public static final Property conversion = newProperty(0,BDefaultProxyConversion.DEFAULT,BFacets.make("fieldEditor","driver:ProxyConversionFE"));
  public static final Property tuningPolicyName = newProperty(0,"defaultPolicy",null);
  
  // Properties
  public final BProxyConversion getConversion()                  { return (BProxyConversion)get(conversion); }    
  public final void setConversion( BProxyConversion v )          { set(conversion,v,null); }   

  public final String getTuningPolicyName()                      { return getString(tuningPolicyName); }
  public final void setTuningPolicyName( String v )              { setString(tuningPolicyName, v, null); }   
    
  // BObject
  public final Type getType() { return TYPE; }
  
  // BComponent
  public final boolean isParentLegal(BComponent c) { return (c instanceof BControlPoint); }


  // BAbstractExportTag
  protected final Type getFolderType() { return BNiagaraPointFolder.TYPE; }
  protected final void doJoin(BINiagaraStation ds, BJob j, Subscriber eventSubscriber, BCategoryMask mask, Context cx)
    throws Exception
  {
    // get existing proxy
    BControlPoint lp = (BControlPoint)getParent();

    // subscribe parent, in case it is deleted
    eventSubscriber.subscribe( lp );
    // Subscribing the point's parent as well lets a rejoin be triggered when the point is moved or
    // its siblings change.
    eventSubscriber.subscribe(lp.getParent().asComponent());


    // get type of status value for read value
    Type valueType;
    BStatusValue statusValue;
    // Subtypes are matched in this order. Any point that is not numeric, boolean or enum is
    // treated as a string point.
    if( lp.getType().is(BNumericPoint.TYPE))
    { valueType = BNumericPoint.TYPE; statusValue = new BStatusNumeric(); }
    else if( lp.getType().is(BBooleanPoint.TYPE))
    { valueType = BBooleanPoint.TYPE; statusValue = new BStatusBoolean(); }
    else if( lp.getType().is(BEnumPoint.TYPE))
    { valueType = BEnumPoint.TYPE; statusValue = new BStatusEnum(); }
    else
    { valueType = BStringPoint.TYPE; statusValue = new BStatusString(); }
    
    // pre-encode
    final String pointId = lp.getSlotPathOrd().toString();

    // find
    IFilter filter =
      new IFilter()
      {
        public final boolean accept(Object o)
        {
          if (o instanceof BControlPoint)
          {
            BControlPoint cp = (BControlPoint)o;
            // An existing proxy is matched only by its Niagara proxy ext's point id, which is the
            // exporting point's slot path ord. A proxy with any other ext type is never reused.
            if (cp.getProxyExt() instanceof BNiagaraProxyExt)
              return ((BNiagaraProxyExt)cp.getProxyExt()).getPointId().equals(pointId);              
          }
          return false;
        }
      };

    // get the existing proxy point of the matching type
    BControlPoint p = (BControlPoint)findInstance(getTargetParent(), filter, valueType);
    
    // cheat - set proxy to null
    p.setProxyExt(new BNullProxyExt());

    // device facets
    p.set(BControlPoint.facets, lp.getFacets(), cx);

    // proxy ext
    BNiagaraProxyExt pe = new BNiagaraProxyExt();
    // A fresh ext is built on each join, so any conversion or tuning state held by the previous
    // ext is replaced by this tag's settings.
    pe.setPointId(pointId);
    pe.setDeviceFacets(lp.getFacets());
    pe.setConversion(getConversion());
    pe.setTuningPolicyName(getTuningPolicyName());    
    pe.setReadValue(statusValue);
    p.set(BControlPoint.proxyExt, pe, cx);
    
    // name
    String name = p.getName();
    // A null name means the proxy was newly created and not yet parented. An existing proxy keeps
    // its current name.
    if (name == null)
      name = getUniqueName(getTargetParent(), lp.getName());
    updateTargetDisplayName(getTargetParent(), name, lp);

    // add to tree
    addTarget(name, p, cx);
  }

// --- BEGIN SECTION: AUTOMATED BAJA ---

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BPointTag.class);

// --- END SECTION: AUTOMATED BAJA ---
}
