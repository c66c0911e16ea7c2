package com.tridium.nrio.components;

import com.tridium.nrio.enums.BNrioIoTypeEnum;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/*
 * Flexible container to configure the IO
 * for various sized modules.
 */
public class BInputOutputModulePoints
  extends BComponent
{

////////////////////////////////////////////////////////////////
// Property accessors
////////////////////////////////////////////////////////////////


  
  /** Slot for the di1 property. */
  public BNrioIOPointEntry getDi1() { return (BNrioIOPointEntry)get(di1); }
  /**
   * Every setter passes a null context, so changes are made without caller context. That holds for
   * all the setters below.
   */
  public void setDi1(BNrioIOPointEntry v) { set(di1, v, null); }
  
  
  /** Slot for the di2 property. */
  public BNrioIOPointEntry getDi2() { return (BNrioIOPointEntry)get(di2); }
  /**
   * The digital inputs stop at two, while the supervised inputs and the relays below each run to
   * eight.
   */
  public void setDi2(BNrioIOPointEntry v) { set(di2, v, null); }
  
  /** Slot for the sdi1 property. */
  public BNrioIOPointEntry getSdi1() { return (BNrioIOPointEntry)get(sdi1); }
  /**
   * Supervised digital inputs are numbered from one, independently of the plain digital inputs.
   */
  public void setSdi1(BNrioIOPointEntry v) { set(sdi1, v, null); }

  /** Slot for the sdi2 property. */
  public BNrioIOPointEntry getSdi2() { return (BNrioIOPointEntry)get(sdi2); }
  /**
   * Each getter casts the slot value to BNrioIOPointEntry, which holds as long as the slot keeps
   * its entry default type.
   */
  public void setSdi2(BNrioIOPointEntry v) { set(sdi2, v, null); }
  
  /** Slot for the sdi3 property. */
  public BNrioIOPointEntry getSdi3() { return (BNrioIOPointEntry)get(sdi3); }
  /**
   * Slot names must stay unchanged, because the getters and setters reach the values only through
   * these Property handles.
   */
  public void setSdi3(BNrioIOPointEntry v) { set(sdi3, v, null); }
  
  /** Slot for the sdi4 property. */
  public BNrioIOPointEntry getSdi4() { return (BNrioIOPointEntry)get(sdi4); }
  /**
   * The getters return the live slot value rather than a copy, so changes to it act on this
   * container.
   */
  public void setSdi4(BNrioIOPointEntry v) { set(sdi4, v, null); }
  
  /** Slot for the sdi5 property. */
  public BNrioIOPointEntry getSdi5() { return (BNrioIOPointEntry)get(sdi5); }
  /**
   * The fifth through eighth supervised inputs exist even on modules that have fewer, because this
   * container is sized for the largest module.
   */
  public void setSdi5(BNrioIOPointEntry v) { set(sdi5, v, null); }

  /** Slot for the sdi6 property. */
  public BNrioIOPointEntry getSdi6() { return (BNrioIOPointEntry)get(sdi6); }
  /**
   * The sixth supervised input follows the same accessor pattern as the other numbered inputs.
   */
  public void setSdi6(BNrioIOPointEntry v) { set(sdi6, v, null); }

  /** Slot for the sdi7 property. */
  public BNrioIOPointEntry getSdi7() { return (BNrioIOPointEntry)get(sdi7); }
  /**
   * The seventh supervised input follows the same accessor pattern as the other numbered inputs.
   */
  public void setSdi7(BNrioIOPointEntry v) { set(sdi7, v, null); }

  /** Slot for the sdi8 property. */
  public BNrioIOPointEntry getSdi8() { return (BNrioIOPointEntry)get(sdi8); }
  /**
   * The highest supervised input in this container is number eight.
   */
  public void setSdi8(BNrioIOPointEntry v) { set(sdi8, v, null); }


  ////////////////////////////////////////////////////////////////
  // Relay Outputs
  ////////////////////////////////////////////////////////////////


  
  /** Slot for the ro1 property. */
  public BNrioIOPointEntry getRo1() { return (BNrioIOPointEntry)get(ro1); }
  /**
   * The relay outputs are numbered from one to eight, independently of the inputs.
   */
  public void setRo1(BNrioIOPointEntry v) { set(ro1, v, null); }
  
  /** Slot for the ro2 property. */
  public BNrioIOPointEntry getRo2() { return (BNrioIOPointEntry)get(ro2); }
  /**
   * The second relay follows the same accessor pattern as the other relays.
   */
  public void setRo2(BNrioIOPointEntry v) { set(ro2, v, null); }
  
  /** Slot for the ro3 property. */
  public BNrioIOPointEntry getRo3() { return (BNrioIOPointEntry)get(ro3); }
  /**
   * The third relay follows the same accessor pattern as the other relays.
   */
  public void setRo3(BNrioIOPointEntry v) { set(ro3, v, null); }

  /** Slot for the ro4 property. */
  public BNrioIOPointEntry getRo4() { return (BNrioIOPointEntry)get(ro4); }
  /**
   * The fourth relay follows the same accessor pattern as the other relays.
   */
  public void setRo4(BNrioIOPointEntry v) { set(ro4, v, null); }

  /** Slot for the ro5 property. */
  public BNrioIOPointEntry getRo5() { return (BNrioIOPointEntry)get(ro5); }
  /**
   * The fifth through eighth relays follow the same pattern and are present whatever the size of
   * the module.
   */
  public void setRo5(BNrioIOPointEntry v) { set(ro5, v, null); }

  /** Slot for the ro6 property. */
  public BNrioIOPointEntry getRo6() { return (BNrioIOPointEntry)get(ro6); }
  /**
   * The sixth relay follows the same accessor pattern as the other relays.
   */
  public void setRo6(BNrioIOPointEntry v) { set(ro6, v, null); }
  
  /** Slot for the ro7 property. */
  public BNrioIOPointEntry getRo7() { return (BNrioIOPointEntry)get(ro7); }
  /**
   * The seventh relay follows the same accessor pattern as the other relays.
   */
  public void setRo7(BNrioIOPointEntry v) { set(ro7, v, null); }
  
  /** Slot for the ro8 property. */
  public BNrioIOPointEntry getRo8() { return (BNrioIOPointEntry)get(ro8); }
  /**
   * The highest relay output in this container is number eight.
   */
  public void setRo8(BNrioIOPointEntry v) { set(ro8, v, null); }


////////////////////////////////////////////////////////////////
// Property definitions
////////////////////////////////////////////////////////////////
    //Slot di1
  public static final Property di1 = newProperty(0, new BNrioIOPointEntry(BNrioIoTypeEnum.digitalInput, 1), null);

  //Slot di2
  public static final Property di2 = newProperty(0, new BNrioIOPointEntry(BNrioIoTypeEnum.digitalInput, 2), null);

  // Slot sdi1
  public static final Property sdi1 = newProperty(0, new BNrioIOPointEntry(BNrioIoTypeEnum.supervisedDigitalInput, 1), null);

  // Slot sdi2
  public static final Property sdi2 = newProperty(0, new BNrioIOPointEntry(BNrioIoTypeEnum.supervisedDigitalInput, 2), null);

  // Slot sdi3
  public static final Property sdi3 = newProperty(0, new BNrioIOPointEntry(BNrioIoTypeEnum.supervisedDigitalInput, 3), null);

  // Slot sdi4
  public static final Property sdi4 = newProperty(0, new BNrioIOPointEntry(BNrioIoTypeEnum.supervisedDigitalInput, 4), null);

  //Slot sdi5
  public static final Property sdi5 = newProperty(0, new BNrioIOPointEntry(BNrioIoTypeEnum.supervisedDigitalInput, 5), null);

  //Slot sdi6
  public static final Property sdi6 = newProperty(0, new BNrioIOPointEntry(BNrioIoTypeEnum.supervisedDigitalInput, 6), null);

  //Slot sdi7
  public static final Property sdi7 = newProperty(0, new BNrioIOPointEntry(BNrioIoTypeEnum.supervisedDigitalInput, 7), null);

  //Slot sdi8
  public static final Property sdi8 = newProperty(0, new BNrioIOPointEntry(BNrioIoTypeEnum.supervisedDigitalInput, 8), null);

  //Slot ro1
  public static final Property ro1 = newProperty(0, new BNrioIOPointEntry(BNrioIoTypeEnum.relayOutput, 1), null);

  //Slot ro2
  public static final Property ro2 = newProperty(0, new BNrioIOPointEntry(BNrioIoTypeEnum.relayOutput, 2), null);

  //Slot ro3
  public static final Property ro3 = newProperty(0, new BNrioIOPointEntry(BNrioIoTypeEnum.relayOutput, 3), null);

  //Slot ro4
  public static final Property ro4 = newProperty(0, new BNrioIOPointEntry(BNrioIoTypeEnum.relayOutput, 4), null);

  //Slot ro5
  public static final Property ro5 = newProperty(0, new BNrioIOPointEntry(BNrioIoTypeEnum.relayOutput, 5), null);

  //Slot ro6
  public static final Property ro6 = newProperty(0, new BNrioIOPointEntry(BNrioIoTypeEnum.relayOutput, 6), null);

  //Slot ro7
  public static final Property ro7 = newProperty(0, new BNrioIOPointEntry(BNrioIoTypeEnum.relayOutput, 7), null);

  //Slot ro8
  public static final Property ro8 = newProperty(0, new BNrioIOPointEntry(BNrioIoTypeEnum.relayOutput, 8), null);

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  /**
   * Type handle resolved through the Niagara type registry and returned by getType.
   */
  public static final Type TYPE = Sys.loadType(BInputOutputModulePoints.class);

}
