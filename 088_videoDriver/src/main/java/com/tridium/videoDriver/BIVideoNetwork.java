package com.tridium.videoDriver;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Simple marker interface to denote an Video Network.
 */
public interface BIVideoNetwork extends BInterface {
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  Type TYPE = Sys.loadType(com.tridium.videoDriver.BIVideoNetwork.class);

}
