/*
 * Sync operation that removes a knob from a component. The constructor or decode supplies the
 * knob, encode writes its id and source slot name, and commit uninstalls it from the component's
 * slot map. When decoding, the knob is found again by matching the encoded id among the knobs on
 * the named source slot. If the component, slot or id cannot be matched, knob stays null and
 * commit does nothing.
 */
package javax.baja.sync;

import com.tridium.sys.engine.NKnob;
import com.tridium.sys.schema.ComponentSlotMap;

import javax.baja.io.ValueDocDecoder;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Knob;
import javax.baja.sys.Slot;

public class RemoveKnobOp extends SyncOp
{
  public int getId() { return 106; }

  public Knob getKnob() { return knob; }

  void commit(SyncBuffer buffer, BComponentSpace source, Context cx)
    throws Exception
  {
    if (knob != null)
    {
      ComponentSlotMap nck = (ComponentSlotMap)component.fw(1);
      nck.uninstallKnob((NKnob)knob);
    }
  }

  void encode(SyncEncoder out)
    throws Exception
  {
    super.encode(out);
    NKnob k = (NKnob)knob;
    // The id is sent with the source slot name so decode can search only that slot's knobs for the
    // same id.
    out.attr("id", String.valueOf(k.id));
    out.attr("ss", String.valueOf(k.getSourceSlotName())).end().newLine();
  }

  void decode(SyncBuffer buffer, BComponentSpace source, SyncDecoder in)
    throws Exception
  {
    super.decode(buffer, source, in);
    // With no resolved component there are no knobs to search, so knob is left null.
    if (component == null) return;
    ValueDocDecoder.IElement xml = in.elem();
    int id = xml.geti("id");
    Slot ss = component.getSlot(xml.get("ss"));

    if (ss == null) return;

    NKnob[] knobs = (NKnob[])component.getKnobs(ss);
    // Linear search by id: the first match wins, and a miss leaves knob null.
    for(int i=0; i<knobs.length; i++)
      if(knobs[i].id == id)
      { knob = knobs[i]; return; }
  }

  public String toString()
  {
    return new StringBuffer("RemoveKnob: ").append(componentToString())
          .append(' ').append(knob).toString();
  }

//////////////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////////////

  public RemoveKnobOp(BComponent component, Knob knob)
  {
    super(component);
    this.knob = knob;
  }

  public RemoveKnobOp() {}

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

  Knob knob;
}
