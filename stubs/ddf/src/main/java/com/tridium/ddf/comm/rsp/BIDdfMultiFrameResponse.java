// Stands in for a part this project does not ship: the developer driver framework (com.tridium.ddf.comm.rsp).
package com.tridium.ddf.comm.rsp;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A response over several frames: until it is complete its request stays outstanding and the next
 * frames go to it.
 */
public interface BIDdfMultiFrameResponse
  extends BIDdfResponse
{
  boolean isComplete();

  Type TYPE = Sys.loadType(BIDdfMultiFrameResponse.class);
}
