package com.tridium.silk;

import java.io.IOException;

/**
 * Fault is exception wrapper for a SoapFault.
 */
public class Fault extends IOException
{

  /**
   * Return the SoapFault that caused this Exception.
   * If this was caused by an internal Exception, then
   * this may return null.
   */
  public SoapFault getSoapFault() { return fault; }

  /**
   * Get a simple text summary from a SoapFault.
   */
  public static String summary(SoapFault f)
  {
    // Reason wins over code, and code over detail; each is only used when the one before it is
    // null.
    if (f.getReason() != null) return f.getReason().string();
    else if (f.getCode() != null) return f.getCode().string();
    else if (f.getDetail(false) != null) return f.getDetail(false).string();
    // Keeps the IOException message non-null when the fault has no reason, code or detail.
    return "Soap fault";
  }

  public String toString()
  {
    // A Fault with a null SoapFault falls back to the plain exception text.
    if (fault == null) return super.toString();
    
    StringBuffer s = new StringBuffer();
    String msg = getMessage();
    if (msg != null && msg.length() > 0) s.append(msg).append(":\n");
    s.append(fault.getEnvelope().toString());
    return s.toString();
  }

  /**
   * The message is derived from the fault, so f must not be null here.
   */
  public Fault(SoapFault f) { super(summary(f)); fault = f; }

  public Fault(String msg, SoapFault f) { super(msg); fault = f; }

  protected SoapFault fault;

}
