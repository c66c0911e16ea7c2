// Stands in for a part this project does not ship: the HTTP support of the module "net".
package com.tridium.net;

import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BHttpObject is a document at an HTTP address, which the shell hands to the browser.
 */
public class BHttpObject
  extends BObject
{
  public BHttpObject(String uri)
  {
    this.uri = uri;
  }

  public BHttpObject()
  {
    this("");
  }

  /** The address of the document. */
  public String getUri() { return uri; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHttpObject.class);

  private final String uri;
}
