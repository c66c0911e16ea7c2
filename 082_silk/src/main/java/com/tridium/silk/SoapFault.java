package com.tridium.silk;

import javax.baja.xml.XElem;

/**
 * SoapFault is a SOAP fault message, in the form of its SOAP
 * version: the envelope that carries it, its parts (code, reason,
 * detail, role), the kind of fault, and the element names the
 * version gives those parts.
 */
public interface SoapFault
{
  /** The envelope that carries this fault. */
  public SoapEnvelope getEnvelope();

  /** The fault element in the envelope's body. */
  public XElem getFault();

  /**
   * The code element. In SOAP 1.1 it is plain text; in 1.2 its value sits in a child named by
   * getCodeValueTag.
   */
  public XElem getCode();

  /**
   * The reason element. In 1.2 each text is a child named by getReasonTextTag; in 1.1 the reason
   * is plain text.
   */
  public XElem getReason();

  /** The detail element; made when missing and make is true, else null. */
  public XElem getDetail(boolean make);

  /** The role (actor) element; made when missing and make is true, else null. */
  public XElem getRole(boolean make);

  /**
   * Is the fault's code MustUnderstand?
   */
  public boolean isMustUnderstand();

  /**
   * Is the fault's code VersionMismatch?
   */
  public boolean isVersionMismatch();

  /** Is the fault the sender's (the client's)? */
  public boolean isSender();

  /** Is the fault the receiver's (the server's)? */
  public boolean isReceiver();

  public SoapFault asFault();

////////////////////////////////////////////////////////////////
// Element names
////////////////////////////////////////////////////////////////

  public String getCodeTag();

  /**
   * The element names differ between SOAP versions, so find the parts through these methods rather
   * than by fixed names.
   */
  public String getReasonTag();

  public String getDetailTag();

  public String getRoleTag();

  /** The element holding the code's value; null where the code is plain text (SOAP 1.1). */
  public default String getCodeValueTag() { return null; }

  /** The element holding one reason text; null where the reason is plain text (SOAP 1.1). */
  public default String getReasonTextTag() { return null; }

  /** The element of a subcode; null where codes have no subcodes (SOAP 1.1). */
  public default String getSubcodeTag() { return null; }

  /** The attribute naming a text's language; null where texts have none (SOAP 1.1). */
  public default String getTextLangTag() { return null; }
}
