// Stands in for a part this project does not ship: the network driver framework (com.tridium.ndriver).
package com.tridium.ndriver.comm.http;

/**
 * NHttpResponse is the status and body of the response to an HTTP request.
 */
public class NHttpResponse
{
  public NHttpResponse(int status, byte[] data)
  {
    this.status = status;
    this.data = data == null ? new byte[0] : data;
  }

  public int getStatus() { return status; }

  public byte[] getData() { return data; }

  private final int status;
  private final byte[] data;
}
