/*
 * Card slot that holds a PCI card; addCard places the given card as this slot's child under the
 * fixed name Contents.
 */
package com.tridium.platHwScan.pciCards;

import com.tridium.platHwScan.BCardSlot;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BPciSlot extends BCardSlot
{
////////////////////////////////////////////////////////////////
// Type Info
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPciSlot.class);


  public void addCard(BPciCard card)
  {
    add("Contents", card);
  }

}
