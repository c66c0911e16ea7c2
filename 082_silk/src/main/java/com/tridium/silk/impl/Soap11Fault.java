/*
 * Gives a SOAP 1.1 envelope a fault view that reads and builds the fault's faultcode, faultstring,
 * detail and faultactor children. Each elemX helper reaches its child through the inherited
 * elemFault and creates missing elements only when asked. As a result the getters leave the tree
 * unchanged while the constructors build it. The code is stored as a single prefixed string, and
 * the isX tests classify a fault by prefix matching on that text.
 */
package com.tridium.silk.impl;

import com.tridium.silk.SoapEnvelope;
import com.tridium.silk.SoapFault;

import javax.baja.xml.XContent;
import javax.baja.xml.XElem;
import javax.baja.xml.XNs;

public class Soap11Fault
  extends Soap11Envelope
  implements SoapFault
  
{ 

  /**
   * The superclass constructor has already made the root; this adds the fault element, then an
   * empty faultcode and an empty faultstring.
   */
  public Soap11Fault() 
  {
    elemFault(true);
    elemCode(true);
    elemReason(true);
  }

  public Soap11Fault(XElem elem)
  {
    super(elem);
  }

  /**
   * Code and reason are required. The subcode is joined with a dot and the envelope prefix is
   * prepended, so code Client and subcode getPoint under prefix env give the text
   * env:Client.getPoint. Detail is created only when content is given.
   */
  public Soap11Fault(String code, String subcode, String reason, XContent elem)
  {
    if (code == null) throw new NullPointerException("Fault code can not be null.");
    if (reason == null) throw new NullPointerException("Fault reason can not be null.");

    XNs env = getEnvelopeNs();
    elemFault(true);
    
    String ucode = code;
    if (subcode != null)
      ucode += '.' + subcode;
    ucode = env.prefix() + ':' + ucode;
    
    XElem val = elemCode(true);
    val.addText(ucode);
    
    val = elemReason(true);
    val.addText(reason);

    if (elem != null)
    {
      val = elemDetail(true);
      val.addContent(elem);
    }
  }

  public boolean isMustUnderstand() 
  { 
    // Matches by prefix on trimmed text, so a dotted subcode does not prevent a match:
    // env:Client.getPoint still counts as a client fault in isSender. A missing faultcode or null
    // text yields false.
    XElem elem = elemCode(false);
    if (elem == null) return false;
    String str = elem.string();
    if (str == null) return false;        
    return str.trim().startsWith(envelope.ns().prefix()+ ':' + CODE_MUSTUNDERSTAND);
  }
  
  public boolean isVersionMismatch() 
  { 
    XElem elem = elemCode(false);
    if (elem == null) return false;
    String str = elem.string();
    if (str == null) return false;        
    return str.trim().startsWith(envelope.ns().prefix()+ ':' + CODE_VERSIONMISMATCH);
  }

  public boolean isSender() 
  { 
    XElem elem = elemCode(false);
    if (elem == null) return false;
    String str = elem.string();
    if (str == null) return false;        
    return str.trim().startsWith(envelope.ns().prefix()+ ':' + CODE_CLIENT);
  }  
  
  public boolean isReceiver() 
  {        
    XElem elem = elemCode(false);
    if (elem == null) return false;
    String str = elem.string();
    if (str == null) return false;        
    return str.trim().startsWith(envelope.ns().prefix()+ ':' + CODE_SERVER);
  }  
  
  /**
   * Looks up the child by local tag under the fault element. With make false, a missing fault or
   * child returns null and nothing is added; with make true, a new element without a namespace is
   * appended. The other elem helpers follow the same pattern.
   */
  protected XElem elemCode(boolean make) 
  { 
    XElem fault = elemFault(make);
    if (fault == null) return null;
    
    XElem elem = fault.elem(getCodeTag());
    if ((elem == null) && make)
    { 
      elem = new XElem(getCodeTag());
      fault.addContent(elem);
    }

    return elem;
  }

  protected XElem elemDetail(boolean make) 
  { 
    XElem fault = elemFault(make);
    if (fault == null) return null;
    
    XElem elem = fault.elem(getDetailTag());
    if ((elem == null) && make)
    { 
      elem = new XElem(getDetailTag());
      fault.addContent(elem);
    }

    return elem;
  }

  protected XElem elemReason(boolean make) 
  { 
    XElem fault = elemFault(make);
    if (fault == null) return null;
    
    XElem elem = fault.elem(getReasonTag());
    if ((elem == null) && make)
    { 
      elem = new XElem(getReasonTag());
      fault.addContent(elem);
    }

    return elem;
  }  
  
  protected XElem elemRole(boolean make) 
  { 
    XElem fault = elemFault(make);
    if (fault == null) return null;
    
    XElem elem = fault.elem(getRoleTag());
    if ((elem == null) && make)
    { 
      elem = new XElem(getRoleTag());
      fault.addContent(elem);
    }

    return elem;
  }  

  public SoapFault asFault()
  { 
    return this;
  }    

  public SoapEnvelope getEnvelope() 
  { 
    return this;
  }
  
  public XElem getFault() 
  { 
    return elemFault(false);
  }
  
  public XElem getCode() 
  { 
    return elemCode(false); 
  }

  public XElem getDetail(boolean make) 
  { 
    return elemDetail(make); 
  }
  
  public XElem getReason() 
  { 
    return elemReason(false); 
  }
  
  public XElem getRole(boolean make) 
  { 
    return elemRole(make); 
  }  
  
//////////////////////////////////////////////////////////////////////////////
////Grammar
////////////////////////////////////////////////////////////////////////////
  
  public static String CODE_VERSIONMISMATCH = "VersionMismatch";
  /**
   * These are bare local code names; the isX tests compare against them after the envelope prefix
   * and a colon.
   */
  public static String CODE_MUSTUNDERSTAND  = "MustUnderstand";
  public static String CODE_CLIENT          = "Client";
  public static String CODE_SERVER          = "Server";
  
  /**
   * These are the SOAP 1.1 child names, so getRole reads or creates faultactor.
   */
  @Override public String getCodeTag()   { return "faultcode";   }
  @Override public String getDetailTag() { return "detail";      }
  @Override public String getReasonTag() { return "faultstring"; }
  @Override public String getRoleTag()   { return "faultactor";  }
   
}
