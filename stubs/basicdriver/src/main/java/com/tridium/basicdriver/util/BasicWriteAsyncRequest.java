// Stands in for a part this project does not ship (com.tridium.basicdriver.util).
package com.tridium.basicdriver.util;

import com.tridium.basicdriver.point.BBasicProxyExt;

import javax.baja.status.BStatusValue;
import javax.baja.util.ICoalesceable;

/**
 * BasicWriteAsyncRequest writes a value through a proxy extension (its
 * doWrite) on a network worker; a later write of the same proxy that is
 * still waiting replaces it.
 */
public class BasicWriteAsyncRequest
  implements Runnable, ICoalesceable
{
  public BasicWriteAsyncRequest(BBasicProxyExt proxy, BStatusValue value)
  {
    this.proxy = proxy;
    this.value = value;
  }

  public void run()
  {
    try { proxy.doWrite(value); }
    catch (Exception e) { proxy.writeFail(String.valueOf(e.getMessage())); }
  }

  public Object getCoalesceKey() { return proxy; }

  public ICoalesceable coalesce(ICoalesceable that) { return that; }

  final BBasicProxyExt proxy;
  final BStatusValue value;
}
