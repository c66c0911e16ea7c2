/*
 * Encodes one history record as an oBIX object and writes it straight to the encoder. It opens a
 * wrapper carrying the encoder's current href, then writes a timestamp child in a time zone taken
 * from the target's facets. It then adds value children that depend on the record kind: a trend
 * record gets one typed value, an audit record gets five audit fields, and any other record gets
 * its text. When the encoder is in contract mode, values are dropped so that only names and types
 * describe the record.
 */
package com.tridium.obix.server;

import com.tridium.history.audit.BAuditRecord;
import com.tridium.obix.util.ObixUtils;
import com.tridium.obix.util.Obj;

import javax.baja.history.BHistoryRecord;
import javax.baja.history.BTrendRecord;
import javax.baja.naming.OrdTarget;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BSimple;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;

/**
 * BObixHistoryRecordAgent is used to encode HistoryRecord's.
 */
public class BObixHistoryRecordAgent extends BObixStatusAgent 
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BObixHistoryRecordAgent.class);

////////////////////////////////////////////////////////////////
// Behavior
////////////////////////////////////////////////////////////////

  /**
   * Encode the history record as an obix:HistoryRecord.
   */
  public boolean encode(OrdTarget uri, ObixEncoder out) throws Exception
  {
    // cast to history record
    BHistoryRecord rec = (BHistoryRecord)uri.get();

    // setup TimeZone for encoding of time stamps as absTime
    BFacets facets = uri.getFacets();
    // The local zone is used unless the target's facets carry a TimeZone facet, such as the one
    // BObixHistoryQuery builds for its record def.
    BTimeZone tz = BTimeZone.getLocal();
    if (facets != null)
    {
      BTimeZone t = (BTimeZone)facets.getFacet("TimeZone");
      if (t != null) tz = t;
    }

    // build <obj/> wrapper
    Obj obj = new Obj();
    obj.setHref(out.getHref());
    // Callers choose this through the encoder: the query data rows turn it off, while the feed and
    // the record def turn it on.
    if (out.getEncodeIs()) obj.setIs("obix:HistoryRecord");
    obj.write(out, true);

    // Handle required timeStamp attr
    obj.initAbstime("timestamp", BAbsTime.make(rec.getTimestamp(), tz));
    // Contract mode is read once here and reused by the audit helpers, so each child blanks its
    // value the same way.
    boolean isContract = out.isContract();
    if (isContract) obj.setVal(null);
    obj.write(out, false);

    if (rec instanceof BTrendRecord) {
      BTrendRecord ben = (BTrendRecord)rec;
      Property valueProp = ben.getValueProperty();
      BSimple value = ben.get(valueProp).asSimple();
      // The helper fills the reset obj from the simple value, and the name is set only after the
      // call, so the child is written as "value".
      ObixUtils.encodeSimple(out, obj.reset(), value, uri);
      
      obj.setName("value");
      if (isContract) obj.setVal(null);
      obj.write(out, false);
    }
    else if (rec instanceof BAuditRecord) {
      BAuditRecord ben = (BAuditRecord)rec;
      
      writeAuditRecordPart(obj, out, "operation", ben.getOperation(), isContract);
      // Target and slot name are joined with "/", so target "/Drivers/Pt" and slot "out" give the
      // href "/obix/config/Drivers/Pt/out".
      writeAuditRecordRef(obj, out, "targetSlot", ben.getTarget() + "/" + ben.getSlotName(), isContract);
      writeAuditRecordPart(obj, out, "oldValue", ben.getOldValue(), isContract);
      writeAuditRecordPart(obj, out, "value", ben.getValue(), isContract);
      writeAuditRecordPart(obj, out, "userName", ben.getUserName(), isContract);
    }
    else {
      obj.initStr("value", rec.toString(uri));
      if (out.isContract()) obj.setVal(null);
      obj.write(out, false);
    }

    // Closes the wrapper that was opened with write(out, true) above; each child was closed by its
    // own write(out, false).
    obj.reset().endElem(out);

    return false;
  }

	private final void writeAuditRecordRef(Obj obj, ObixEncoder out, String name, String val, boolean isContract)
	{
	    obj.initRef(name, "/obix/config" + val);
	    if (isContract) {
	    	// For a ref, contract mode clears the href rather than the val.
	    	obj.setHref(null);
	    }
	    obj.write(out, false);
	}

	private final void writeAuditRecordPart(Obj obj, ObixEncoder out, String name, String val, boolean isContract)
	{
	    obj.initStr(name, val);
	    if (isContract) {
	    	obj.setVal(null);
	    }
	    obj.write(out, false);
	}
	
}
