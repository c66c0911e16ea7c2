// Stands in for a part this project does not ship: the developer driver framework (com.tridium.ddf.comm.req).
package com.tridium.ddf.comm.req;

import com.tridium.ddf.identify.BDdfIdParams;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A write of its writables' values: the auto flags say whether they are told writeOk when it is
 * answered (also late) and writeFail on an error or timeout.
 */
public interface BIDdfWriteRequest
  extends BIDdfRequest
{
  BDdfIdParams getWriteParameters();

  void setWriteParameters(BDdfIdParams params);

  IDdfWritable[] getWritableSource();

  void setWritableSource(IDdfWritable[] source);

  boolean getAutoWriteOk();

  boolean getAutoWriteOkLate();

  boolean getAutoWriteFailOnError();

  boolean getAutoWriteFailOnTimeout();

  /** True when the request may be sent for several writables at once. */
  boolean isGroupable();

  Type TYPE = Sys.loadType(BIDdfWriteRequest.class);
}
