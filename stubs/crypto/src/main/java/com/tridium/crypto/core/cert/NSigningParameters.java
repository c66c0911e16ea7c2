// Stands in for a part this project does not ship (the crypto library).
package com.tridium.crypto.core.cert;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * What a certificate signed from a request gets besides the request's subject and key: its
 * validity and the extensions chosen for it.
 */
public class NSigningParameters
{
  public static NSigningParameters make(Date notBefore, Date notAfter)
  {
    return new NSigningParameters(notBefore, notAfter);
  }

  public void addExtension(NX509Extension ext) { extensions.add(ext); }
  public NX509Extension[] getExtensions() { return (NX509Extension[])extensions.toArray(new NX509Extension[extensions.size()]); }
  public Date getNotBefore() { return notBefore; }
  public Date getNotAfter() { return notAfter; }

  private NSigningParameters(Date notBefore, Date notAfter)
  {
    this.notBefore = notBefore;
    this.notAfter = notAfter;
  }

  private final Date notBefore, notAfter;
  private final List extensions = new ArrayList();
}
