// Stands in for a part this project does not ship: the developer driver framework (com.tridium.ddf.comm.req).
package com.tridium.ddf.comm.req;

import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.comm.rsp.DdfResponseException;
import com.tridium.ddf.identify.BDdfIdParams;

import javax.baja.status.BStatusValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDdfWriteRequest writes its writables' values; by default they are told writeOk when it is
 * answered and writeFail on a timeout or error.
 */
public abstract class BDdfWriteRequest
  extends BDdfRequest
  implements BIDdfWriteRequest
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfWriteRequest.class);

  public BDdfIdParams getWriteParameters() { return writeParameters; }

  public void setWriteParameters(BDdfIdParams params) { writeParameters = params; }

  public IDdfWritable[] getWritableSource() { return writables; }

  public void setWritableSource(IDdfWritable[] source) { writables = source; }

  /** The value the writable writes (as the device takes it). */
  public BStatusValue getRawValue(IDdfWritable writable) { return writable.getWriteValue(); }

  public boolean getAutoWriteOk() { return true; }

  public boolean getAutoWriteOkLate() { return true; }

  public boolean getAutoWriteFailOnError() { return true; }

  public boolean getAutoWriteFailOnTimeout() { return true; }

  public boolean isGroupable() { return false; }

  public void processResponse(BIDdfResponse response)
  {
    super.processResponse(response);
    if (getAutoWriteOk()) writeOk();
  }

  public void processLateResponse(BIDdfResponse response)
  {
    if (getAutoWriteOkLate()) writeOk();
  }

  public void processTimeout()
  {
    if (getAutoWriteFailOnTimeout()) writeFail("Timeout");
  }

  public void processErrorResponse(DdfResponseException e)
  {
    if (getAutoWriteFailOnError()) writeFail(e.getMessage());
  }

  private void writeOk()
  {
    for (int i = 0; i < writables.length; ++i) writables[i].writeOk(getRawValue(writables[i]));
  }

  private void writeFail(String cause)
  {
    for (int i = 0; i < writables.length; ++i) writables[i].writeFail(cause);
  }

  private BDdfIdParams writeParameters;
  private IDdfWritable[] writables = new IDdfWritable[0];
}
