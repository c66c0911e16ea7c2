package javax.baja.sync;

import com.tridium.sys.engine.NKnob;
import com.tridium.sys.engine.ProxyKnob;
import com.tridium.sys.schema.ComponentSlotMap;

import javax.baja.io.ValueDocDecoder;
import javax.baja.naming.BOrd;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Knob;
import javax.baja.sys.Slot;

/**
 * Sync operation that installs a knob on a component: the source
 * end of a link whose target is given by ord and slot name.  On
 * the wire the knob is its id, source slot, target ord and
 * target slot; decoding makes a ProxyKnob of them.
 */
public class AddKnobOp extends SyncOp
{
  /**
   * Identifies this kind of op.
   */
  public int getId() { return 107; }

  public Knob getKnob() { return knob; }

  void commit(SyncBuffer buffer, BComponentSpace source, Context cx)
    throws Exception
  {
    // A decode that could not find the source slot leaves knob null.
    if (knob != null)
    {
      ComponentSlotMap map = (ComponentSlotMap)component.fw(1);
      map.installKnob((NKnob)knob, true);
    }
  }

  void encode(SyncEncoder out)
    throws Exception
  {
    super.encode(out);
    // The id is read from NKnob, so a knob passed in here must be an NKnob.
    NKnob k = (NKnob)knob;
    out.attr("id", String.valueOf(k.id));
    out.attr("ss", knob.getSourceSlotName());
    // The target ord is written as its string form and read back with BOrd.make.
    out.attr("to", String.valueOf(knob.getTargetOrd()));
    out.attr("ts", knob.getTargetSlotName()).end().newLine();
  }

  void decode(SyncBuffer buffer, BComponentSpace source, SyncDecoder in)
    throws Exception
  {
    super.decode(buffer, source, in);
    // Without a component nothing more is read, and knob stays null, so commit does nothing.
    if (component == null) return;
    ValueDocDecoder.IElement xml = in.elem();
    int id = xml.geti("id");
    Slot ss = component.getSlot(xml.get("ss"));
    // An unknown source slot name likewise leaves knob null.
    if (ss == null) return;
    // The decoded knob keeps the id, target ord and target slot name written by the encoder.
    knob = new ProxyKnob(id, component, ss, BOrd.make(xml.get("to")), xml.get("ts"));
  }

  public String toString()
  {
    return new StringBuffer("AddKnob: ").append(componentToString())
          .append(' ').append(knob).toString();
  }

//////////////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////////////

  public AddKnobOp(BComponent component, Knob knob)
  {
    super(component);
    this.knob = knob;
  }

  /**
   * For decoding; decode fills the fields.
   */
  public AddKnobOp() {}

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

  Knob knob;
}
