/*
 * Models the JNXT board: it adds an RS-485 port, COM4, to the inherited ports and supplies the
 * JNXT board code and a view name looked up in the lexicon. autoConfig defers to the base setup,
 * then names COM4 and initialises it only when not simulating. getHardwareRefs builds eleven
 * numbered references by walking indexes 1 to 11 through a switch. Port-backed entries (LAN1,
 * LAN2, COM4, LON1, COM1) go through makeBaseboardCommRef. The DVI, USB, power switch, power
 * connector, ground screw and backup battery entries take their text from the lexicon. The
 * numbering differs from the JNXS board's, so the two lists cannot be matched by index.
 */
package com.tridium.platHwScanNx;

import com.tridium.platHwScan.enums.BPortTypeEnum;
import com.tridium.platHwScan.ports.BPort;
import com.tridium.platHwScan.util.BHardwareRef;

import java.util.Vector;

import javax.baja.nre.util.Array;
import javax.baja.sys.BObject;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;

/**
 * BNxtPlatform models the JNXT board
 *
 */
public class BNxtPlatform extends BNxPlatform
{

////////////////////////////////////////////////////////////
//  Property
////////////////////////////////////////////////////////////
  public static final Property COM4 = newProperty(1, new BPort(BPortTypeEnum.rs485, "tridium:serial", "COM"), null);
  public BPort getCOM4() { return (BPort)get(COM4); }
  public void setCOM4(BPort v) { set(COM4, v, null); }

////////////////////////////////////////////////////////////
//  Type
////////////////////////////////////////////////////////////

@Override
public Type getType() { return TYPE; }
public static final Type TYPE = Sys.loadType(BNxtPlatform.class);

//***************************************************
// Attribute
//***************************************************
protected static final String BASE_BOARD_CODE = "JNXT";
protected static final String VIEW            = "jnxtPxView";

/**
 * Must equal the highest case below; with no default branch, extra indexes add nothing and a lower
 * count drops the trailing entries.
 */
private static final int HARDWARE_REF_COUNT   = 11;

////////////////////////////////////////////////////////////
//  Lifecycle
////////////////////////////////////////////////////////////

@Override
public void autoConfig(Array addressList, boolean simulation)
{
  // The base call must come first so the shared ports and simulation flag are ready before COM4.
  super.autoConfig(addressList, simulation);

  // display name
  setDisplayName(COM4, BFormat.make("COM4".toUpperCase()), null);

  // status
  
  if (!simulation)
  {
    // Skipped in simulation, matching how the base class treats its ports.
    getCOM4().initOwnerAndStatus();
  }

}

////////////////////////////////////////////////////////////
//  Interface
////////////////////////////////////////////////////////////
@Override
public String getBoardCode() { return BASE_BOARD_CODE; }

/**
 * The widget is not used; the result depends only on the VIEW lexicon key.
 */
@Override
public String getView(BObject widget) { return lex.getText(VIEW); }

@Override
public Vector getHardwareRefs()
{
  Vector result = new Vector();

  // For example, i = 10 yields the COM1 reference numbered 10. Unlike on JNXS, COM1 comes near the
  // end here rather than first.
  for (int i = 1; i <= HARDWARE_REF_COUNT; i++)
  {
    BHardwareRef ref = null;
    switch (i)
    {
      case 1:
          ref = new BHardwareRef(i, getBaseUnitText(), lex.getText("HardwareRef.dviConnector"));
          result.addElement(ref);
          break;
      case 2:
      {
          // The USB count, 4, is fixed and passed as the lexicon parameter.
          ref = new BHardwareRef(i, getBaseUnitText(), lex.getText("HardwareRef.usbPorts", new String[] {String.valueOf(4)}));
          result.addElement(ref);
          break;
      }
      case 3:
      {
        ref = makeBaseboardCommRef(i, getLAN1());
        result.addElement(ref);
        break;
      }
      case 4:
        ref = makeBaseboardCommRef(i, getLAN2());
        result.addElement(ref);
        break;
      case 5:
        ref = makeBaseboardCommRef(i, getCOM4());
        result.addElement(ref);
        break;
      case 6:
        ref = makeBaseboardCommRef(i, getLON1());
        result.addElement(ref);
        break;
      case 7:
        // The power switch and backup battery entries, at 7 and 11, appear only on this board's
        // list.
        ref = new BHardwareRef(i, getBaseUnitText(), lex.getText("HardwareRef.powerSwitch"));
          result.addElement(ref);
        break;
      case 8:
          ref = new BHardwareRef(i, getBaseUnitText(), lex.getText("HardwareRef.24VdcPowerConnector"));
          result.addElement(ref);
        break;
      case 9:
          ref = new BHardwareRef(i, getBaseUnitText(), lex.getText("HardwareRef.groundScrew"));
          result.addElement(ref);
        break;
      case 10:
        ref = makeBaseboardCommRef(i, getCOM1());
        result.addElement(ref);
        break;
      case 11:
        ref = new BHardwareRef(i, getBaseUnitText(),  lex.getText("HardwareRef.backupBattery"));
        result.addElement(ref);
        break;
    }
  }

  // Contains eleven references, numbered 1 to 11 in order.
  return result;
}

}
