/*
 * Exposes a writable control point as an oBIX writable point by linking a generated out slot into
 * one priority input of that point and a feedback slot back from the point's output. Configuration
 * runs when the component starts with no out slot, and whenever point or priority change outside
 * decoding. It removes earlier slots and links, resolves the target, picks the input, rewrites the
 * write op's input contract and reports any failure through status and faultReason. Client writes
 * go through invoke into the out slot, and encoding reports feedback when it is linked, otherwise
 * out.
 */
package com.tridium.obix.driver.export;

import com.tridium.obix.server.BObixOp;
import com.tridium.obix.server.BObixStatusAgent;
import com.tridium.obix.util.ObixUtils;
import com.tridium.obix.util.Obj;
import com.tridium.obix.util.WrapperException;

import javax.baja.control.BBooleanWritable;
import javax.baja.control.BControlPoint;
import javax.baja.control.BEnumWritable;
import javax.baja.control.BIWritablePoint;
import javax.baja.control.BNumericWritable;
import javax.baja.control.BStringWritable;
import javax.baja.control.enums.BPriorityLevel;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.SlotPath;
import javax.baja.nav.BINavNode;
import javax.baja.obix.io.BIObixEncodable;
import javax.baja.obix.io.BIObixInvocable;
import javax.baja.obix.io.ObixDecoder;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BLink;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Knob;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Exports a writable control point as an oBIX point. Give it
 * a point and a priority level and it links itself to that point.
 */
public class BObixExport extends BComponent implements BIObixEncodable, BIObixInvocable, BIStatus
{
/////////////////////////////////////////////////////////////////
// Properties
/////////////////////////////////////////////////////////////////

  public BOrd getPoint() { return (BOrd) get(point); }
  public void setPoint(BOrd v) { set(point, v); }
  /**
   * Resolved against the station in doConfigure; anything that is not both a control point and a
   * writable point puts the export in fault.
   */
  public static final Property point = newProperty(0, BOrd.NULL, null);

  public BPriorityLevel getPriority() { return (BPriorityLevel) get(priority); }
  public void setPriority(BPriorityLevel v) { set(priority, v); }
  /**
   * Chooses which input of the target the out slot is linked into; fallback is handled separately
   * in getInVal.
   */
  public static final Property priority = newProperty(0, BPriorityLevel.level_10, null);

  public BFacets getFacets() { return (BFacets) get(facets); }
  public void setFacets(BFacets v) { set(facets, v); }
  public static final Property facets = newProperty(0, BFacets.NULL, null);

  public BStatus getStatus() { return (BStatus) get(status); }
  public void setStatus(BStatus v) { set(status, v); }
  /**
   * Set by doConfigure: ok after a successful link, fault with faultReason filled in otherwise.
   */
  public static final Property status = newProperty(3, BStatus.ok, null);

  public String getFaultReason() { return getString(faultReason); }
  public void setFaultReason(String v) { setString(faultReason, v, null); }
  public static final Property faultReason = newProperty(1, "", null);

  public BComponent getWritePoint() { return (BComponent) get(writePoint); }
  public void setWritePoint(BComponent v) { set(writePoint, v);}
  /**
   * doConfigure prefixes this op's input contract with the status type of the linked point.
   */
  public static final Property writePoint = newProperty(0, new BObixOp("write", "obix:WritePointIn", "obix:Point"), null);

  public void configure() { invoke(configure, null, null); }
  public static final Action configure = newAction(24, null);

/////////////////////////////////////////////////////////////////
// BObject
/////////////////////////////////////////////////////////////////

  public Type getType()      { return TYPE; }
  public static final Type TYPE = Sys.loadType(BObixExport.class);

/////////////////////////////////////////////////////////////////
// Methods
/////////////////////////////////////////////////////////////////

  public void changed(Property property, Context context)
  {
    super.changed(property, context);

    // Nothing is configured while stopped; started performs the first configuration.
    if (!isRunning()) return;

    // Changes applied while decoding are ignored, so restoring saved values does not rebuild the
    // links.
    if ((property == point || property == priority) && context != Context.decoding)
      configure();
  }

  public void doConfigure(Context cx)
  {
    try
    {
      //Find previous target and remove out property, if exists
      Property outProp = getProperty(OUT);
      if (outProp != null)
      {
        // Each knob is a link from out stored on another component, so it is removed there to free
        // that point's input.
        Knob[] knobs = getKnobs(outProp);
        if (knobs != null)
          for (int i=0; i<knobs.length; ++i)
          {
            knobs[i].getTargetComponent().remove(knobs[i].getLink());
          }
        remove(outProp, cx);
      }

      Property finProp = getProperty(FIN);
      if (finProp != null)
      {
        //remove all links
        BLink[] links = getLinks(finProp);
        // Links into feedback live on this component and are removed here.
        if (links != null)
          for (int i=0; i<links.length; ++i)
            remove(links[i]);

        //Remove the property itself
        remove(finProp, cx);
      }

      //Find target and make sure its a writable
      BObject target = getPoint().resolve(Sys.getStation(), cx).get();
      if ((!(target instanceof BIWritablePoint)) || (!(target instanceof BControlPoint)))
      {
        setFaultReason(getPoint().toString(cx) + " is not a writable point.");
        setStatus(BStatus.fault);
        return;
      }
      BControlPoint point = (BControlPoint)target;

      //Get priority value and fallback value on target
      BStatusValue targetVal = null;
      // The type prefix is prepended to the op's existing input contract. Any prefix left by an
      // earlier pass is stripped first, so only the current type is advertised.
      String oldOpIn = writeOp().getOpIn();
      // Strips each leading status-type word, e.g. "/obix/def/baja:StatusNumeric
      // obix:WritePointIn" becomes "obix:WritePointIn", so reconfiguring never stacks prefixes.
      while (oldOpIn != null && oldOpIn.startsWith("/obix/def/baja:Status") && oldOpIn.indexOf(' ') >= 0)
        oldOpIn = oldOpIn.substring(oldOpIn.indexOf(' ') + 1);

      // Each branch picks the input value for the chosen priority and names the matching status
      // type in the op's input contract.
      if (point instanceof BBooleanWritable)
      {
        targetVal = getInVal((BBooleanWritable)point);
        writeOp().setOpIn("/obix/def/baja:StatusBoolean " + oldOpIn);
      }
      else if (point instanceof BNumericWritable)
      {
        targetVal = getInVal((BNumericWritable)point);
        writeOp().setOpIn("/obix/def/baja:StatusNumeric " + oldOpIn);
      }
      else if (point instanceof BEnumWritable)
      {
        targetVal = getInVal((BEnumWritable)point);
        writeOp().setOpIn("/obix/def/baja:StatusEnum " + oldOpIn);
      }
      else if (point instanceof BStringWritable)
      {
        targetVal = getInVal((BStringWritable)point);
        writeOp().setOpIn("/obix/def/baja:StatusString " + oldOpIn);
      }
      else // err this shouldn't happen
      {
        setFaultReason("Unexpected point type: " + point.getClass().getName());
        setStatus(BStatus.fault);
        return;
      }

      //Dont proceed if the priority slot is already linked
      Property p = targetVal.getPropertyInParent();
      // The chosen input must not already be a link target, such as from another export, or two
      // sources would drive it.
      if (point.isLinkTarget(p))
      {
        setFaultReason(getPoint().toString(cx) + " is already linked in priority " + getPriority().getDisplayTag(cx));
        setStatus(BStatus.fault);
        return;
      }

      //Add the out property, make link from this to target
      add(OUT, targetVal.newCopy(true), cx);
      point.add("obixLink?", point.makeLink(this, getProperty(OUT), p, cx));

      //Add the feedback property, make link from target to this
      add(FIN, targetVal.newCopy(true), cx);
      // This link is stored here, which is why the teardown above removes feedback's links from
      // this component.
      add("obixLink?", makeLink(point, point.getOutProperty(), getProperty(FIN), cx));

      //Set facets and status
      setFacets(point.getFacets());
      setFaultReason("");
      setStatus(BStatus.ok);
    }
    catch(Exception e)
    {
      // Any exception during reconfiguration, including resolve failures, is reported as fault.
      setFaultReason(e.toString());
      setStatus(BStatus.fault);
    }
  }

  /**
   * Fallback is read through each type's own getFallback; every other level comes from
   * getInStatusValue. The final cast assumes a string writable, which holds because doConfigure
   * calls this only after matching one of the four types.
   */
  private final BStatusValue getInVal(BIWritablePoint p)
  {
    BPriorityLevel level = getPriority();
    if (level == BPriorityLevel.fallback)
    {
      if (p instanceof BBooleanWritable)
        return ((BBooleanWritable)p).getFallback();
      if (p instanceof BNumericWritable)
        return ((BNumericWritable)p).getFallback();
      if (p instanceof BEnumWritable)
        return ((BEnumWritable)p).getFallback();
      return ((BStringWritable)p).getFallback();
    }
    return p.getInStatusValue(level);
  }

  public BINavNode[] getNavChildren() { return new BINavNode[] {}; }

  /**
   * The public form reports feedback when linked and includes the target ref and the embedded
   * write op.
   */
  public void encode(ObixEncoder enc, Context cx) { encode(enc, cx, true); }

  public BFacets getSlotFacets(Slot slot)
  {
    // The priority slot gets an enum range built from the none tag and a dedicated field editor;
    // every other slot uses the exported point's facets.
    if (slot.equals(priority))
    {
      return BFacets.make(BFacets.RANGE, DISALLOWED_PRIORITIES,
      BFacets.FIELD_EDITOR, BString.make("obixDriver:LimitedFrozenEnumFE"));
    }
    else
      return getFacets();
  }


  /**
   * Called when a client invokes the write operation; decodes the
   * value and writes it to the out slot.
   */
  public void invoke(ObixDecoder dec, ObixEncoder enc)
  {
    try
    {
      // Requires a configured out slot; without one the null value fails below and is rethrown
      // wrapped.
      BStatusValue statusValue = (BStatusValue)get(OUT);
      dec.addFacets(getFacets());
      BValue val = dec.decode();

      // A null decode marks the value null and leaves the stored value as it was.
      if (val == null)
        statusValue.setStatus(BStatus.nullStatus);
      else if (val instanceof BComplex) // for Writables
      {
        // A decoded complex, such as a status value, supplies its value child.
        BValue newVal = ((BComplex)val).get("value");
        if (newVal == null)
          statusValue.setStatus(BStatus.nullStatus);
        else
        {
          // Enum status values take a BEnum through setValue; the rest accept any value.
          if (statusValue instanceof BStatusEnum)
            ((BStatusEnum)statusValue).setValue((BEnum)newVal.newCopy(true));
          else
            statusValue.setValueValue(newVal.newCopy(true));
          // Only a null flag is cleared; other status bits stay.
          if (statusValue.getStatus().isNull())
            statusValue.setStatus(BStatus.ok);
        }
      }
      else
      {
        // Plain values clear the null flag; types other than double, boolean or string leave the
        // value unchanged.
        statusValue.setStatusNull(false);
        if (val instanceof BDouble)
        {
          statusValue.setValueValue(val.newCopy(true));
        }
        else if (val instanceof BBoolean)
        {
          statusValue.setValueValue(val.newCopy(true));
        }
        else if (val instanceof BString)
        {
          statusValue.setValueValue(val.newCopy(true));
        }
      }
    } catch(Exception e) { throw new WrapperException(e); }
    // The response is unnamed and encoded with isWrite false, so it reports out, not feedback.
    enc.setName(null);
    encode(enc, dec, false);
  }

  public void started() throws Exception
  {
    // Existing out means the export is already configured, so links kept in the station are left
    // alone.
    if (getProperty(OUT) == null) configure();
  }

  public String toString(Context cx)
  {
     // Same slot choice as encode: feedback only when linked, else out.
     Property site = getProperty(FIN);
     if ((site != null) && !isLinkTarget(site))
       site = null;
     if (site == null)
       site = getProperty(OUT);
     if (site == null)
       return "Not configured";

     return get(site).toString(cx);
  }

/////////////////////////////////////////////////////////////////
// Utils
/////////////////////////////////////////////////////////////////

  private final void encode(ObixEncoder enc, Context cx, boolean isWrite)
  {
    try
    {
      Property site = getProperty(FIN);
      // An unlinked feedback slot would report a stale value, so it is skipped.
      if ((site != null) && !isLinkTarget(site))
        site = null;
      // Responses to writes always report out, the value just written.
      if ((site == null) || !isWrite)
        site = getProperty(OUT);
      if (site == null)
        return;

      String href = enc.getHref();
      BStatusValue cur = (BStatusValue)get(site);
      Obj o = new Obj();

      o.setName(enc.getName());
      // The href is pointed at the slot for value encoding and restored from href afterwards.
      o.setHref(ObixUtils.makeSlotPathUri(enc, ObixUtils.concat(toPathString(), site.getName())));

      BOrd ord = BOrd.make("slot:" + site.getName());
      // The slot ord is resolved against this component to give ObixUtils the value's context.
      ObixUtils.encode(enc, o, cur.getValueValue(), ord.resolve(this,cx));

      o.setIs("obix:WritablePoint obix:Point");
      o.setHref(href);
      o.setStatus(BObixStatusAgent.getStatus(cur.getStatus()));
      o.setWritable(null);

      if (cur.getStatus().isNull())
        o.setNull(Boolean.TRUE);

      // A reference encodes only the ref form, with no children.
      if (enc.isRef())
      {
        o.makeRef();
        o.write(enc, false);
      }
      else if (isWrite)
      {
        // Writing just the head leaves the element open for the target ref and write op.
        o.write(enc, true);  // just the head

        String elem = o.getElement();

        // add the target reference

        BOrd pointOrd = getPoint();
        // A single slot-path query is used as is; any other ord is resolved to the component and
        // its slot path used.
        OrdQuery[] q = pointOrd.parse();
        if (q.length == 1 && (q[0] instanceof SlotPath))
          o.initRef("target", ObixUtils.makeSlotPathUri(enc, q[0].getBody()));
        else
          o.initRef("target", ObixUtils.makeSlotPathUri(enc,
            pointOrd.get(Sys.getStation()).asComponent().getSlotPath().getBody()));
        o.write(enc, false);

        // add the embedded write op
        String saveName = enc.getName();
        // The op is encoded as child "writePoint"; the name is restored afterwards, the href is
        // not.
        enc.setName("writePoint");
        enc.setHref(enc.getChildHref(enc.getHref(), "writePoint"));
        writeOp().encode(enc, cx);

        // Restores the element name recorded before the children were written, so endElem closes
        // the right element.
        o.setElement(elem);
        o.endElem(enc);
        enc.setName(saveName);
      }
      else
      {
        o.write(enc, false); // head and tail
      }
    } catch(Exception e) { throw new WrapperException(e); }
  }

  private final BObixOp writeOp()
  {
    // The cast holds for the default op; a writePoint set to another component type would throw
    // here.
    return (BObixOp)getWritePoint();
  }

/////////////////////////////////////////////////////////////////
// Fields
/////////////////////////////////////////////////////////////////

  private static String OUT = "out";
  /**
   * Slot names added and removed by doConfigure and looked up by encode, invoke and toString.
   */
  private static String FIN = "feedback";

  /**
   * Single-entry range at ordinal 0 tagged with the none level, used as the priority slot's range
   * facet.
   */
  public static final BEnumRange DISALLOWED_PRIORITIES = BEnumRange.make(
    new int[] { 0 },
    new String[] { BPriorityLevel.none.getTag() });
}
