/*
 * Describes the point entries of an NRIO 34 module as a component with one frozen property per
 * physical channel: sixteen universal inputs, ten relay outputs and eight analog outputs,
 * thirty-four in all. Each property's default is a BUIPointEntry built from an I/O type and a
 * 1-based channel number, so the property name and that pair describe the same channel. Callers
 * read an entry through its typed getter, which casts the stored value back to BUIPointEntry. They
 * replace an entry through its typed setter, which stores a whole new entry in the slot. The
 * component shares no state beyond these slots and needs no call order.
 */
package com.tridium.nrio.points;

import com.tridium.nrio.components.BUIPointEntry;
import com.tridium.nrio.enums.BNrioIoTypeEnum;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNrio34ModulePoints holds one point entry for each universal input,
 * relay output and analog output of an NRIO 34 module.
 */
public class BNrio34ModulePoints extends BComponent {
  /**
   * Universal inputs 1 to 16: the integer passed with the enum is the channel number, so ui16 is
   * built with 16. A flags value of 0 sets no slot flags, and the null argument gives the slot no
   * facets.
   */
  public static final Property ui1         = newProperty(0, new BUIPointEntry(BNrioIoTypeEnum.universalInput,  1),  null);
  public static final Property ui2         = newProperty(0, new BUIPointEntry(BNrioIoTypeEnum.universalInput,  2),  null);
  public static final Property ui3         = newProperty(0, new BUIPointEntry(BNrioIoTypeEnum.universalInput,  3),  null);
  public static final Property ui4         = newProperty(0, new BUIPointEntry(BNrioIoTypeEnum.universalInput,  4),  null);
  public static final Property ui5         = newProperty(0, new BUIPointEntry(BNrioIoTypeEnum.universalInput,  5),  null);
  public static final Property ui6         = newProperty(0, new BUIPointEntry(BNrioIoTypeEnum.universalInput,  6),  null);
  public static final Property ui7         = newProperty(0, new BUIPointEntry(BNrioIoTypeEnum.universalInput,  7),  null);
  public static final Property ui8         = newProperty(0, new BUIPointEntry(BNrioIoTypeEnum.universalInput,  8),  null);
  public static final Property ui9         = newProperty(0, new BUIPointEntry(BNrioIoTypeEnum.universalInput,  9),  null);
  public static final Property ui10        = newProperty(0, new BUIPointEntry(BNrioIoTypeEnum.universalInput,  10), null);
  public static final Property ui11        = newProperty(0, new BUIPointEntry(BNrioIoTypeEnum.universalInput,  11), null);
  public static final Property ui12        = newProperty(0, new BUIPointEntry(BNrioIoTypeEnum.universalInput,  12), null);
  public static final Property ui13        = newProperty(0, new BUIPointEntry(BNrioIoTypeEnum.universalInput,  13), null);
  public static final Property ui14        = newProperty(0, new BUIPointEntry(BNrioIoTypeEnum.universalInput,  14), null);
  public static final Property ui15        = newProperty(0, new BUIPointEntry(BNrioIoTypeEnum.universalInput,  15), null);
  public static final Property ui16        = newProperty(0, new BUIPointEntry(BNrioIoTypeEnum.universalInput,  16), null);
  /**
   * Relay outputs 1 to 10. Numbering starts again at 1 for each I/O type, so ro1 and ui1 both
   * carry channel 1 and differ only in their enum value.
   */
  public static final Property ro1         = newProperty(0, new BUIPointEntry(BNrioIoTypeEnum.relayOutput,     1),  null);
  public static final Property ro2         = newProperty(0, new BUIPointEntry(BNrioIoTypeEnum.relayOutput,     2),  null);
  public static final Property ro3         = newProperty(0, new BUIPointEntry(BNrioIoTypeEnum.relayOutput,     3),  null);
  public static final Property ro4         = newProperty(0, new BUIPointEntry(BNrioIoTypeEnum.relayOutput,     4),  null);
  public static final Property ro5         = newProperty(0, new BUIPointEntry(BNrioIoTypeEnum.relayOutput,     5),  null);
  public static final Property ro6         = newProperty(0, new BUIPointEntry(BNrioIoTypeEnum.relayOutput,     6),  null);
  public static final Property ro7         = newProperty(0, new BUIPointEntry(BNrioIoTypeEnum.relayOutput,     7),  null);
  public static final Property ro8         = newProperty(0, new BUIPointEntry(BNrioIoTypeEnum.relayOutput,     8),  null);
  public static final Property ro9         = newProperty(0, new BUIPointEntry(BNrioIoTypeEnum.relayOutput,     9),  null);
  public static final Property ro10        = newProperty(0, new BUIPointEntry(BNrioIoTypeEnum.relayOutput,     10), null);
  /**
   * Analog outputs 1 to 8. This is the last group, so the component ends with 16 + 10 + 8 = 34
   * entries in declaration order.
   */
  public static final Property ao1         = newProperty(0, new BUIPointEntry(BNrioIoTypeEnum.analogOutput,    1),  null);
  public static final Property ao2         = newProperty(0, new BUIPointEntry(BNrioIoTypeEnum.analogOutput,    2),  null);
  public static final Property ao3         = newProperty(0, new BUIPointEntry(BNrioIoTypeEnum.analogOutput,    3),  null);
  public static final Property ao4         = newProperty(0, new BUIPointEntry(BNrioIoTypeEnum.analogOutput,    4),  null);
  public static final Property ao5         = newProperty(0, new BUIPointEntry(BNrioIoTypeEnum.analogOutput,    5),  null);
  public static final Property ao6         = newProperty(0, new BUIPointEntry(BNrioIoTypeEnum.analogOutput,    6),  null);
  public static final Property ao7         = newProperty(0, new BUIPointEntry(BNrioIoTypeEnum.analogOutput,    7),  null);
  public static final Property ao8         = newProperty(0, new BUIPointEntry(BNrioIoTypeEnum.analogOutput,    8),  null);



  /**
   * Each getter gets its value by casting the slot to BUIPointEntry. The typed setters only ever
   * store that type, which keeps the cast valid when writes go through them.
   */
  public BUIPointEntry getUi1() { return (BUIPointEntry)get(ui1); }
  /**
   * Passes a null context to set, so this change carries no caller context. The entry in the slot
   * is replaced as a whole object, rather than edited field by field.
   */
  public void setUi1(BUIPointEntry v) { set(ui1, v, null); }

  public BUIPointEntry getUi2() { return (BUIPointEntry)get(ui2); }
  public void setUi2(BUIPointEntry v) { set(ui2, v, null); }

  public BUIPointEntry getUi3() { return (BUIPointEntry)get(ui3); }
  public void setUi3(BUIPointEntry v) { set(ui3, v, null); }

  public BUIPointEntry getUi4() { return (BUIPointEntry)get(ui4); }
  public void setUi4(BUIPointEntry v) { set(ui4, v, null); }

  public BUIPointEntry getUi5() { return (BUIPointEntry)get(ui5); }
  public void setUi5(BUIPointEntry v) { set(ui5, v, null); }

  public BUIPointEntry getUi6() { return (BUIPointEntry)get(ui6); }
  public void setUi6(BUIPointEntry v) { set(ui6, v, null); }

  public BUIPointEntry getUi7() { return (BUIPointEntry)get(ui7); }
  public void setUi7(BUIPointEntry v) { set(ui7, v, null); }

  public BUIPointEntry getUi8() { return (BUIPointEntry)get(ui8); }
  public void setUi8(BUIPointEntry v) { set(ui8, v, null); }

  public BUIPointEntry getUi9() { return (BUIPointEntry)get(ui9); }
  public void setUi9(BUIPointEntry v) { set(ui9, v, null); }

  public BUIPointEntry getUi10() { return (BUIPointEntry)get(ui10); }
  public void setUi10(BUIPointEntry v) { set(ui10, v, null); }

  public BUIPointEntry getUi11() { return (BUIPointEntry)get(ui11); }
  public void setUi11(BUIPointEntry v) { set(ui11, v, null); }

  public BUIPointEntry getUi12() { return (BUIPointEntry)get(ui12); }
  public void setUi12(BUIPointEntry v) { set(ui12, v, null); }

  public BUIPointEntry getUi13() { return (BUIPointEntry)get(ui13); }
  public void setUi13(BUIPointEntry v) { set(ui13, v, null); }

  public BUIPointEntry getUi14() { return (BUIPointEntry)get(ui14); }
  public void setUi14(BUIPointEntry v) { set(ui14, v, null); }

  public BUIPointEntry getUi15() { return (BUIPointEntry)get(ui15); }
  public void setUi15(BUIPointEntry v) { set(ui15, v, null); }

  /**
   * ui16 is the highest universal input channel declared here; a seventeenth input would need a
   * new property and a new getter and setter pair.
   */
  public BUIPointEntry getUi16() { return (BUIPointEntry)get(ui16); }
  public void setUi16(BUIPointEntry v) { set(ui16, v, null); }

  /**
   * The relay output accessors follow the same cast-on-get and replace-on-set pattern as the
   * universal inputs above.
   */
  public BUIPointEntry getRo1() { return (BUIPointEntry)get(ro1); }
  public void setRo1(BUIPointEntry v) { set(ro1, v, null); }

  public BUIPointEntry getRo2() { return (BUIPointEntry)get(ro2); }
  public void setRo2(BUIPointEntry v) { set(ro2, v, null); }

  public BUIPointEntry getRo3() { return (BUIPointEntry)get(ro3); }
  public void setRo3(BUIPointEntry v) { set(ro3, v, null); }

  public BUIPointEntry getRo4() { return (BUIPointEntry)get(ro4); }
  public void setRo4(BUIPointEntry v) { set(ro4, v, null); }

  public BUIPointEntry getRo5() { return (BUIPointEntry)get(ro5); }
  public void setRo5(BUIPointEntry v) { set(ro5, v, null); }

  public BUIPointEntry getRo6() { return (BUIPointEntry)get(ro6); }
  public void setRo6(BUIPointEntry v) { set(ro6, v, null); }

  public BUIPointEntry getRo7() { return (BUIPointEntry)get(ro7); }
  public void setRo7(BUIPointEntry v) { set(ro7, v, null); }

  public BUIPointEntry getRo8() { return (BUIPointEntry)get(ro8); }
  public void setRo8(BUIPointEntry v) { set(ro8, v, null); }

  public BUIPointEntry getRo9() { return (BUIPointEntry)get(ro9); }
  public void setRo9(BUIPointEntry v) { set(ro9, v, null); }

  /**
   * ro10 is the last relay output; the next accessors move on to the analog output group.
   */
  public BUIPointEntry getRo10() { return (BUIPointEntry)get(ro10); }
  public void setRo10(BUIPointEntry v) { set(ro10, v, null); }

  /**
   * The analog output accessors use the same pattern again. Each getter name matches its property,
   * so getAo1 reads the entry built with analogOutput and 1.
   */
  public BUIPointEntry getAo1() { return (BUIPointEntry)get(ao1); }
  public void setAo1(BUIPointEntry v) { set(ao1, v, null); }

  public BUIPointEntry getAo2() { return (BUIPointEntry)get(ao2); }
  public void setAo2(BUIPointEntry v) { set(ao2, v, null); }

  public BUIPointEntry getAo3() { return (BUIPointEntry)get(ao3); }
  public void setAo3(BUIPointEntry v) { set(ao3, v, null); }

  public BUIPointEntry getAo4() { return (BUIPointEntry)get(ao4); }
  public void setAo4(BUIPointEntry v) { set(ao4, v, null); }

  public BUIPointEntry getAo5() { return (BUIPointEntry)get(ao5); }
  public void setAo5(BUIPointEntry v) { set(ao5, v, null); }

  public BUIPointEntry getAo6() { return (BUIPointEntry)get(ao6); }
  public void setAo6(BUIPointEntry v) { set(ao6, v, null); }

  public BUIPointEntry getAo7() { return (BUIPointEntry)get(ao7); }
  public void setAo7(BUIPointEntry v) { set(ao7, v, null); }

  /**
   * ao8 is the last declared channel. Any accessor added for a new channel must use the property
   * constant of that channel, or it reads or writes the wrong slot.
   */
  public BUIPointEntry getAo8() { return (BUIPointEntry)get(ao8); }
  public void setAo8(BUIPointEntry v) { set(ao8, v, null); }


  /**
   * Returns the static TYPE instead of inheriting the BComponent type, so the framework treats
   * instances as this class and sees the thirty-four declared properties.
   */
  public Type getType() { return TYPE; }
  /**
   * Java runs static initializers in textual order, so every property field above already holds
   * its value when Sys.loadType runs for this class.
   */
  public static final Type TYPE = Sys.loadType(BNrio34ModulePoints.class);
}
