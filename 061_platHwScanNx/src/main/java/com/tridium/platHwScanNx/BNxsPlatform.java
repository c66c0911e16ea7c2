/*
 * Models the JNXS board: it adds an RS-485 port, COM3, to the inherited ports and supplies the
 * JNXS board code and a view name looked up in the lexicon. autoConfig runs the base setup first
 * and then names COM3, initialising it only on real hardware. getHardwareRefs walks indexes 1 to 9
 * and picks one hardware reference per index through a switch. Port-backed entries go through
 * makeBaseboardCommRef, and fixed features (DVI, USB, power connector, ground screw) use lexicon
 * text. Each index is also the reference's number, so the Vector's order matches the numbering.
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
 * BNxsPlatform models the JNXS board
 *
 */
public class BNxsPlatform extends BNxPlatform
{

////////////////////////////////////////////////////////////
//  Property
////////////////////////////////////////////////////////////
  public static final Property COM3 = newProperty(1, new BPort(BPortTypeEnum.rs485, "tridium:serial", "COM"), null);
  public BPort getCOM3() { return (BPort)get(COM3); }
  public void setCOM3(BPort v) { set(COM3, v, null); }

////////////////////////////////////////////////////////////
//  Type
////////////////////////////////////////////////////////////

@Override
public Type getType() { return TYPE; }
public static final Type TYPE = Sys.loadType(BNxsPlatform.class);


//***************************************************
// Attribute
//***************************************************
protected static final String BASE_BOARD_CODE = "JNXS";
protected static final String VIEW            = "jnxsPxView";

/**
 * Must equal the highest case in getHardwareRefs. The switch has no default, so a larger count
 * adds no entries, while a smaller one drops the trailing references.
 */
private static final int HARDWARE_REF_COUNT   = 9;

////////////////////////////////////////////////////////////
//  Lifecycle
////////////////////////////////////////////////////////////

@Override
public void autoConfig(Array addressList, boolean simulation)
{
  // Called first so the base ports and simulation flag are set before COM3 is configured.
  super.autoConfig(addressList, simulation);

  // display name
  setDisplayName(COM3, BFormat.make("COM3".toUpperCase()), null);

  // status
  if (!simulation)
  {
    // Same rule as the base ports: no owner or status setup in simulation.
    getCOM3().initOwnerAndStatus();
  }
}

////////////////////////////////////////////////////////////
//  Interface
////////////////////////////////////////////////////////////
@Override
public String getBoardCode() { return BASE_BOARD_CODE; }

/**
 * VIEW is a lexicon key, so the returned view name can be changed in the lexicon without code
 * changes.
 */
@Override
public String getView(BObject widget) { return lex.getText(VIEW); }

@Override
public Vector getHardwareRefs()
{
  Vector result = new Vector();

  // For example, i = 5 gives the COM3 reference numbered 5, which becomes the fifth element.
  for (int i = 1; i <= HARDWARE_REF_COUNT; i++)
  {
    BHardwareRef ref = null;
    switch (i)
    {
      case 1:
        ref = makeBaseboardCommRef(i, getCOM1());
        result.addElement(ref);
        break;
      case 2:
      {
          ref = new BHardwareRef(i, getBaseUnitText(), lex.getText("HardwareRef.dviConnector"));
          result.addElement(ref);
          break;
      }
      case 3:
      {
          // The USB port count, 4, is fixed here and passed as the lexicon text's parameter.
          ref = new BHardwareRef(i, getBaseUnitText(), lex.getText("HardwareRef.usbPorts", new String[] {String.valueOf(4)}));
          result.addElement(ref);
          break;
      }
      case 4:
        ref = makeBaseboardCommRef(i, getLON1());
        result.addElement(ref);
        break;
      case 5:
        ref = makeBaseboardCommRef(i, getCOM3());
        result.addElement(ref);
        break;
      case 6:
        ref = new BHardwareRef(i, getBaseUnitText(), lex.getText("HardwareRef.24VdcPowerConnector"));
        result.addElement(ref);
        break;
      case 7:
        ref = new BHardwareRef(i, getBaseUnitText(), lex.getText("HardwareRef.groundScrew"));
        result.addElement(ref);
        break;
      case 8:
        ref = makeBaseboardCommRef(i, getLAN1());
        result.addElement(ref);
        break;
      case 9:
        ref = makeBaseboardCommRef(i, getLAN2());
        result.addElement(ref);
        break;
    }
  }

  // Always holds nine references, numbered 1 to 9 in order.
  return result;
}

}
