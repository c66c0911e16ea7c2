/*
 * Gives a SOAP 1.2 envelope a fault view with the nested 1.2 layout. The code sits in a Value
 * child of Code, subcodes nest as Subcode elements, and the reason is one or more language-tagged
 * Text children of Reason. The elemX helpers find or create the fault's children through the
 * inherited elemFault, while addSubcode and addReason append to them. The constructor builds a
 * fault by calling these in order, and the isX tests read the stored Value back.
 */
package com.tridium.silk.impl;

import com.tridium.silk.SoapEnvelope;
import com.tridium.silk.SoapFault;

import javax.baja.xml.XContent;
import javax.baja.xml.XElem;
import javax.baja.xml.XNs;

public class Soap12Fault
  extends Soap12Envelope
  implements SoapFault
{
  /**
   * Only the fault element, Code and Reason are created, with no Value, so every isX test returns
   * false until a code value is added.
   */
  public Soap12Fault() 
  {
    elemFault(true);
    elemCode(true);
    elemReason(true);
  }

  /**
   * For example, code Sender, subcode getPoint and reason bad id under prefix env give Code/Value
   * env:Sender, Code/Subcode/Value getPoint and Reason/Text with xml:lang en-US reading bad id.
   * Only the main code gets the prefix, and detail is added only when given.
   */
  public Soap12Fault(String code, String subcode, String reason, XContent detail) 
  {
    if (code == null) throw new NullPointerException("Fault code can not be null.");
    if (reason == null) throw new NullPointerException("Fault reason can not be null.");

    XNs env = getEnvelopeNs();
    
    elemFault(true);
     
    XElem value = new XElem(env, getCodeValueTag());
    value.addText(env.prefix() + ':' + code);
    elemCode(true).addContent(value);
    
    if (subcode != null)
      addSubcode(subcode);
    
    addReason(reason);
            
    if (detail != null)
    {
      XElem val = elemDetail(true);
      val.addContent(detail);
    }
  }

  public Soap12Fault(XElem elem)
  {
    super(elem);
  }
  
//////////////////////////////////////////////////////////////////////////
// Codes
//////////////////////////////////////////////////////////////////////////
  
  public boolean isMustUnderstand() 
  { 
    // A missing Code or Value, or null text, gives false. Otherwise the trimmed Value text must
    // start with the envelope prefix, a colon and the code name; subcodes are not consulted.
    XElem code = elemCode(false);
    if (code == null) return false;
    
    XElem val = code.elem(getCodeValueTag());
    if (val == null) return false;
    
    String str = val.string();
    if (str == null) return false;
    
    return str.trim().startsWith(envelope.ns().prefix() + ':' + CODE_MUSTUNDERSTAND);
  }
  
  public boolean isVersionMismatch() 
  { 
    XElem code = elemCode(false);
    if (code == null) return false;
    
    XElem val = code.elem(getCodeValueTag());
    if (val == null) return false;
    
    String str = val.string();
    if (str == null) return false;
    
    return str.trim().startsWith(envelope.ns().prefix() + ':' + CODE_VERSIONMISMATCH);
  }

  public boolean isSender() 
  { 
    XElem code = elemCode(false);
    if (code == null) return false;
    
    XElem val = code.elem(getCodeValueTag());
    if (val == null) return false;
    
    String str = val.string();
    if (str == null) return false;
    
    return str.trim().startsWith(envelope.ns().prefix() + ':' + CODE_SENDER);
  }
  
  public boolean isReceiver() 
  { 
    XElem code = elemCode(false);
    if (code == null) return false;
    
    XElem val = code.elem(getCodeValueTag());
    if (val == null) return false;
    
    String str = val.string();
    if (str == null) return false;
    
    return str.trim().startsWith(envelope.ns().prefix() + ':' + CODE_RECEIVER);
  }
  
  /**
   * Finds or creates the child by local tag under the fault element; with make false nothing is
   * added and null means absent. The Code element itself is created without a namespace, unlike
   * the Value, Subcode and Text children built elsewhere.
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

//////////////////////////////////////////////////////////////////////////
// Defaults
//////////////////////////////////////////////////////////////////////////
  
  public void addReason(String reason) { addReason(reason, "en-US"); }
         
  /**
   * Each call appends another Text under Reason, creating Reason if needed, so reasons in several
   * languages accumulate. The one-argument form uses en-US.
   */
  public void addReason(String reason, String lang)
  {
    XElem text = new XElem(getEnvelopeNs(), getReasonTextTag());
    text.addAttr(getTextLangTag(), lang);
    text.addText(reason); 
    
    elemReason(true).addContent(text);
  }
  
  public void addSubcode(String code)
  {
    // Descends to the innermost Subcode, so each call nests one level deeper: adding a then b
    // gives Code/Subcode(a)/Subcode(b), never siblings. The value text is stored without any
    // prefix.
    XElem root = elemCode(true);
    XElem sub = root.elem(getSubcodeTag());
    while (sub != null)
    {
      root = sub;
      sub = root.elem(getSubcodeTag());
    }
        
    XElem subcode = new XElem(getEnvelopeNs(), getSubcodeTag());    
    XElem value = new XElem(getEnvelopeNs(), getCodeValueTag());
    value.addText(code);
    subcode.addContent(value);
    
    root.addContent(subcode);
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
  public static String CODE_MUSTUNDERSTAND  = "MustUnderstand";
  public static String CODE_SENDER          = "Sender";
  public static String CODE_RECEIVER        = "Receiver";
  
  /**
   * These are the SOAP 1.2 names; xml:lang is used as the attribute name when tagging reason text.
   */
  @Override public String getCodeTag()      { return "Code";      }
  @Override public String getCodeValueTag() { return "Value";     }
  @Override public String getDetailTag()    { return "Detail";    }
  @Override public String getReasonTag()    { return "Reason";    }
  @Override public String getReasonTextTag(){ return "Text";      }
  @Override public String getRoleTag()      { return "Role";      }
  @Override public String getSubcodeTag()   { return "Subcode";   }
  @Override public String getTextLangTag()  { return "xml:lang";  }
  
}
