// Stands in for a part this project does not ship: the network driver framework (com.tridium.ndriver).
package com.tridium.ndriver.comm.http;

import java.util.LinkedHashMap;
import java.util.Map;

import com.tridium.ndriver.datatypes.BIpAddress;

import javax.baja.nre.util.Base64;

/**
 * NHttpRequest is an HTTP request: sent by the HttpComm to its address, or received by its
 * listener (then the address is the sender's).
 */
public class NHttpRequest
{
  public NHttpRequest(BIpAddress address, String method, String uri)
  {
    this.address = address;
    this.method = method;
    this.uri = uri;
  }

  public BIpAddress getAddress() { return address; }
  public void setAddress(BIpAddress address) { this.address = address; }

  public String getMethod() { return method; }
  public String getUri() { return uri; }

  /** The request's headers, by name. */
  public Map<String, String> getHeaders() { return headers; }
  public void setHeader(String name, String value) { headers.put(name, value); }

  /** Sends the user name and password with the request (basic authentication). */
  public void addBasicAuthorization(String username, String password)
  {
    setHeader("Authorization", "Basic " + Base64.encode((username + ':' + password).getBytes()));
  }

  /** The body of the request (none: an empty array). */
  public byte[] getData() { return data; }
  public void setData(byte[] data) { this.data = data == null ? new byte[0] : data; }

  private BIpAddress address;
  private final String method;
  private final String uri;
  private final Map<String, String> headers = new LinkedHashMap<>();
  private byte[] data = new byte[0];
}
