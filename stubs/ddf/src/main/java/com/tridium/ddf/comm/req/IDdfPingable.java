// Stands in for a part this project does not ship: the developer driver framework (com.tridium.ddf.comm.req).
package com.tridium.ddf.comm.req;

/** What a ping request tells whether its device answered. */
public interface IDdfPingable
{
  void pingOk();

  void pingFail(String cause);
}
