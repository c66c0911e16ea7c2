/*
 * Holds a <certificate> document as an XElem of attributes plus an optional publicKey child, with
 * the signature text kept apart in its own field. The make factories and load overloads all funnel
 * into load(source, root), whose parse checks the root name and copies the attributes, public key
 * and signature. Every setter goes through modify, which drops the signature and marks the object
 * modified, so the next save() stamps a fresh generated date. save() returns a copy with a
 * <signature> child appended when one is held, and the stream overloads write it through the
 * indenting formatter.
 */
package com.tridium.sys.license.dom;

import com.tridium.sys.license.LicenseUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.baja.file.BIFile;
import javax.baja.sys.Clock;
import javax.baja.util.Version;
import javax.baja.xml.XElem;
import javax.baja.xml.XException;
import javax.baja.xml.XParser;
import javax.baja.xml.XText;
import javax.baja.xml.XWriter;

/**
 * VendorCertificate wraps a <certificate> element.
 */
public class VendorCertificate
{  
  /**
   * Each factory creates an empty certificate and delegates to the matching load overload, so it
   * throws whatever that load throws.
   */
  public static VendorCertificate make(BIFile file)
    throws Exception
  {
    VendorCertificate cert = new VendorCertificate();
    cert.load(file);
    return cert;
  }
  
  public static VendorCertificate make(String source, InputStream in)
    throws Exception
  {
    VendorCertificate cert = new VendorCertificate();
    cert.load(source, in);
    return cert;
  }

  public static VendorCertificate make(String source, InputStream in, boolean close)
    throws Exception
  {
    VendorCertificate cert = new VendorCertificate();
    cert.load(source, in, close);
    return cert;
  }

  public static VendorCertificate make(String source, XElem root)
    throws Exception
  {
    VendorCertificate cert = new VendorCertificate();
    cert.load(source, root);
    return cert;
  }

  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  public String getSource() { return source; }
  
  public String getVendor() { return xml.get("vendor"); }
  public void setVendor(String val) { modify(); xml.setAttr("vendor", val); }

  /**
   * A certificate counts as expired only once the clock is strictly past the expiration; at equal
   * millis it is still valid.
   */
  public boolean isExpired() { return Clock.millis() > getExpiration(); }
  public long getExpiration() { return LicenseUtil.parseDate(xml.get("expiration")); }
  public void setExpiration(long val) { modify(); xml.setAttr("expiration", LicenseUtil.formatDate(val)); }

  public long getGenerated() { return LicenseUtil.parseDate(xml.get("generated")); }

  public Version getVersion() { return new Version(xml.get("version")); }
  public void setVersion(Version val) { modify(); xml.setAttr("version", val.toString()); }

  public String getSignature() { return signature; }
  public void setSignature(String val) { modify(); signature = val; }

  /**
   * Returns null when no publicKey child exists.
   */
  public String getPublicKey() { XElem k = xml.elem("publicKey"); return k==null? null : k.string(); }
  public void setPublicKey(String key) 
  { 
    modify(); 
    
    // The existing key element is removed before the new one is added, so repeated calls replace
    // the key instead of adding another.
    XElem k = xml.elem("publicKey"); 
    if (k != null) xml.removeContent(k);
    
    k = new XElem("publicKey");
    k.addContent(new XText(key));
    xml.addContent(k);
  }

////////////////////////////////////////////////////////////////
// Load/save
////////////////////////////////////////////////////////////////

  public void load(BIFile file)
    throws Exception
  {
    InputStream in = file.getInputStream();
    try
    {
      // The file's toString becomes the source, and the stream is closed in finally even if
      // parsing throws.
      load(file.toString(), XParser.make(in).parse());
    }
    finally
    {
      try { in.close(); } catch (Exception e) {}
    }
  }
  
  public void load(String source, InputStream in)
    throws Exception
  {
    load(source, in, true);
  }

  public void load(String source, InputStream in, boolean close)
    throws Exception
  {
    XParser p = XParser.make(in);
    load(source, p.parse(close));
  }

  public void load(String source, XElem root)
    throws Exception
  {
    // A null source is recorded as "Unknown".
    this.source = source != null ? source : "Unknown";
    parse(root);
  }
  
  private final void parse(XElem root) throws Exception
  {
    // Only the element name is checked, and a root with any other name is rejected with an
    // XException pointing at it.
    if (!root.qname().equals("certificate"))
      throw new XException("Root element must be <certificate> element", root);
    
    // Loading resets the modified flag and replaces any previous content with a fresh element.
    modified  = false;
    xml = new XElem("certificate");
    
    for (int i=0; i<root.attrSize(); ++i)
    {
      String n = root.attrName(i);
      String v = root.attrValue(i);
      xml.addAttr(n, v);
    }
    
    // A certificate without a generated attribute gets the current time as its generated date.
    if (root.get("generated", null) == null)
      xml.addAttr("generated", LicenseUtil.formatDate(Clock.millis()));
    
    // The signature is kept only in the signature field, never in xml, so setters can discard it
    // by nulling one field.
    XElem sig = root.elem("signature");
    if (sig != null)
    {
      signature = sig.string();
    }
    
    // Apart from attributes, signature and publicKey, no children of root are carried into this
    // object.
    XElem pub = root.elem("publicKey");
    if (pub != null)
    {
      xml.addContent(pub.copy());
    }
  }
    
  public void save(BIFile file)
    throws IOException
  {
    OutputStream out = file.getOutputStream();
    try
    {
      XWriter w = new XWriter(out);
      // Writes the save() snapshot through the formatter, and the underlying stream is closed in
      // finally whether or not writing succeeds.
      format(save(), w);
    }
    finally
    {
      try { out.close(); } catch (Exception e) {}
    }
  }

  public void save(OutputStream out)
    throws IOException
  {
    save(out, true);
  }
  
  public void save(OutputStream out, boolean finish)
    throws IOException
  {
    XWriter xwriter = new XWriter(out);
    save(xwriter);
    xwriter.flush();
    // With finish false the writer is only flushed, leaving out open for the caller to keep
    // writing.
    if (finish) xwriter.close();
  }

  public void save(XWriter out)
    throws IOException
  {
    format(save(), out);
  }
  
  public XElem save()
  {
    // The generated date is refreshed only after a change, so saving an unmodified loaded
    // certificate keeps its original timestamp.
    if (modified)
    {
      xml.setAttr("generated", LicenseUtil.formatDate(Clock.millis()));
      modified = false;
    }
    
    // Working on a copy keeps the signature element out of xml, so repeated saves don't stack
    // <signature> children.
    XElem copy = xml.copy();
    if (signature != null)
    {
      XElem sigElem = new XElem("signature");
      sigElem.addContent(new XText(signature));
      copy.addContent(sigElem);
    }
    
    return copy;
  }
  
////////////////////////////////////////////////////////////////
// Formatting
////////////////////////////////////////////////////////////////

  public static void format(XElem xml, XWriter out)
  {
    // Starts the recursion with an empty prefix and flushes once at the end.
    formatr(xml, out, "");
    out.flush();
  }

  /**
   * Each nesting level adds one space of indent, elements with no content self-close, and text is
   * written inline. For example, a certificate whose publicKey holds K prints as <certificate
   * ...>, then " <publicKey>K</publicKey>" on its own line, then </certificate>.
   */
  private static final void formatr(XElem e, XWriter out, String prefix)
  {
    out.w(prefix).w('<').w(e.name());
    for (int i=0, s=e.attrSize(); i<s; ++i) out.w(" ").attr(e.attrName(i), e.attrValue(i));
    if (e.contentSize() == 0)
    {
      out.w("/>").nl();
      return;
    }
    out.w('>');
    XElem[] kids = e.elems();
    // Line breaks and the closing indent appear only when there are child elements, so text-only
    // elements stay on one line.
    if (kids.length > 0) out.nl();
    for (int i=0; i<kids.length; ++i) formatr(kids[i], out, prefix+' ');
    if (e.text() != null) e.text().write(out);
    if (kids.length > 0) out.w(prefix);
    out.w("</").w(e.name()).w('>').nl();
  }

////////////////////////////////////////////////////////////////
// Misc
////////////////////////////////////////////////////////////////
  
  protected void modify()
  {
    // Any edit discards the held signature and flags the generated date for refresh on the next
    // save().
    signature = null;
    modified = true;
  }
  
  public void dump()
  {
    // The PrintWriter is flushed but not closed, so System.out stays open.
    dump(new PrintWriter(System.out));
  }

  public void dump(PrintWriter out)
  {
    out.println("  VendorCertificate");
    out.println("    source:     " + source);
    out.println("    vendor:     " + getVendor());
    out.println("    version:    " + getVersion());
    out.println("    expiration: " + LicenseUtil.formatDate(getExpiration()));
    out.println("    generated:  " + LicenseUtil.formatDate(getGenerated()));
    out.flush();
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
  
  private String source = "Unknown";
  /**
   * Holds the certificate's attributes and any publicKey child, but never the signature element.
   */
  private XElem xml;
  /**
   * Null means save() emits no <signature> child.
   */
  private String signature = null;
  private boolean modified = false;
  
  /**
   * A new certificate starts with the current time as its generated date and is marked modified,
   * so its first save() restamps that date.
   */
  public VendorCertificate()
  {
    xml = new XElem("certificate");
    xml.setAttr("generated", LicenseUtil.formatDate(Clock.millis()));
    modified = true;
  }
}
