// Stands in for a part this project does not ship: the developer driver framework (com.tridium.ddf.comm.rsp).
package com.tridium.ddf.comm.rsp;

import com.tridium.ddf.comm.req.IDdfReadable;

import javax.baja.status.BStatusValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The response of a read: the value of each readable (null: none for it). */
public interface BIDdfReadResponse
  extends BIDdfResponse
{
  BStatusValue parseReadValue(IDdfReadable readable);

  Type TYPE = Sys.loadType(BIDdfReadResponse.class);
}
