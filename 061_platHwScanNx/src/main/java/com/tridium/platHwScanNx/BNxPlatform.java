/*
 * Abstract board model shared by the JNXS and JNXT boards. It declares the ports both have: two
 * Ethernet ports (LAN1, LAN2), an RS-232 serial port (COM1) and a LON port (LON1). It also leaves
 * board code, view name and hardware reference list for subclasses to supply. autoConfig records
 * the simulation flag, sets the product model from the host model and gives the ports fixed
 * display names. It initialises port status only when not simulating. Subclasses call it first and
 * then set up their own extra port.
 */
package com.tridium.platHwScanNx;

import com.tridium.platHwScan.BBaseBoard;
import com.tridium.platHwScan.enums.BPortTypeEnum;
import com.tridium.platHwScan.ports.BEthernetPort;
import com.tridium.platHwScan.ports.BPort;
import com.tridium.sys.Nre;

import java.util.Vector;

import javax.baja.nre.util.Array;
import javax.baja.sys.BObject;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;
import javax.baja.util.Lexicon;

/**
 * BNxPlatform is the base class for Niagara AX Platform
 *
 */
public abstract class BNxPlatform extends BBaseBoard
{

////////////////////////////////////////////////////////////
//  Property
////////////////////////////////////////////////////////////

  public static final Property LAN1 = newProperty(1, new BEthernetPort("Local Area Connection"), null);
  public BEthernetPort getLAN1() { return (BEthernetPort)get(LAN1); }
  public void setLAN1(BEthernetPort v) { set(LAN1, v, null); }

  public static final Property LAN2 = newProperty(1, new BEthernetPort("Local Area Connection 2"), null);
  public BEthernetPort getLAN2() { return (BEthernetPort)get(LAN2); }
  public void setLAN2(BEthernetPort v) { set(LAN2, v, null); }

  /**
   * COM1 is the base RS-232 port; the RS-485 ports are declared by each subclass under its own
   * name.
   */
  public static final Property COM1 = newProperty(1, new BPort(BPortTypeEnum.rs232, "tridium:serial", "COM"), null);
  public BPort getCOM1() { return (BPort)get(COM1); }
  public void setCOM1(BPort v) { set(COM1, v, null); }

  public static final Property LON1 = newProperty(1, new BPort(BPortTypeEnum.lon, "tridium:lonworks", "LON"), null);
  public BPort getLON1() { return (BPort)get(LON1); }
  public void setLON1(BPort v) { set(LON1, v, null); }

////////////////////////////////////////////////////////////
//  Type
////////////////////////////////////////////////////////////

@Override
public Type getType() { return TYPE; }
public static final Type TYPE = Sys.loadType(BNxPlatform.class);


////////////////////////////////////////////////////////////
//  Interface
////////////////////////////////////////////////////////////
public abstract String getBoardCode();
/**
 * The subclasses shown ignore the widget and return a lexicon lookup.
 */
public abstract String getView(BObject widget);
/**
 * Returns BHardwareRef elements in the order the subclass numbers them.
 */
public abstract Vector getHardwareRefs();

////////////////////////////////////////////////////////////
//  Lifecycle
////////////////////////////////////////////////////////////
@Override
public void autoConfig(Array addressList, boolean simulation)
{

  // Stored on the base board before anything else, so later steps and subclasses see the current
  // mode.
  super.simulation = simulation;

  // display name and product model
  setProductModel(lex.getText(Nre.getHostModel().toUpperCase()));
  setDisplayName(COM1, BFormat.make("COM1".toUpperCase()), null);
  setDisplayName(LAN1, BFormat.make("LAN1".toUpperCase()), null);
  setDisplayName(LAN2, BFormat.make("LAN2".toUpperCase()), null);
  setDisplayName(LON1, BFormat.make("LON1".toUpperCase()), null);

  // init status
if (!simulation)
{
  // The serial and LON ports get owner and status set up, while the Ethernet ports below only get
  // status.
  getCOM1().initOwnerAndStatus();
  
  getLAN1().initStatus();
  getLAN2().initStatus();
  
  getLON1().initOwnerAndStatus();

}

}

/**
 * Lexicon for this class, also used by subclasses for view names and hardware reference text.
 */
static protected final Lexicon lex = Lexicon.make(BNxPlatform.class);
}
