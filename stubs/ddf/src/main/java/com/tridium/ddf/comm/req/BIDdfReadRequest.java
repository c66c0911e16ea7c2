// Stands in for a part this project does not ship: the developer driver framework (com.tridium.ddf.comm.req).
package com.tridium.ddf.comm.req;

import com.tridium.ddf.identify.BDdfIdParams;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A read: its readables get the value its response (a BIDdfReadResponse) parses for each, or the
 * failure.
 */
public interface BIDdfReadRequest
  extends BIDdfRequest
{
  BDdfIdParams getReadParameters();

  void setReadParameters(BDdfIdParams params);

  IDdfReadable[] getReadableSource();

  void setReadableSource(IDdfReadable[] source);

  Type TYPE = Sys.loadType(BIDdfReadRequest.class);
}
