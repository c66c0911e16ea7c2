package com.tridium.sys.license;

import com.tridium.sys.Nre;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;
import java.util.StringTokenizer;

import javax.baja.data.BIDataValue;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.util.Lexicon;
import javax.baja.util.Version;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;
import javax.baja.xml.XWriter;

/** 
 * XFlrMsg is the unit of communication for the FLR protocol.
 * 
 * A message carries a type, a challenge, optional metadata and
 * an XML payload.  The type indicates the nature of the request.
 */
public class XFlrMsg
{
////////////////////////////////////////////////////////////////
// Nested: XChallenge
////////////////////////////////////////////////////////////////
  
  /**
   * A challenge carries the version, host id, timestamp,
   * nonce and checksum of a message.
   */
  public final static class XChallenge
  {
////////////////////////////////////////////////////////////////
// Accessors and manipulators
////////////////////////////////////////////////////////////////   
   
    /** Return the platform ID that created this challenge. */
    public final String getHostid() { return hostid; }
    
    /** @return the timestamp of the challenge. */
    public final long getTimestamp() { return timestamp; }

    /** @return the checksum for the challenge. */
    public final String getCksum() { return cksum; }
    
    /** Override the current checksum. */
    public final void setCksum(String v) { cksum = v; }

    /** @return the version number. */
    public final Version getVersion() { return version; }
    
    /** 
     * Update the version number. Normally it defaults
     * to Version.ZERO 
     */
    public final void setVersion(Version newVersion) { version = newVersion; }

////////////////////////////////////////////////////////////////
// Validation
////////////////////////////////////////////////////////////////
    
    /** 
     * @return an array of the numbers that are decoded from within the nonce.
     */
    public final int[] parseNonce()
    {
      // A non-numeric token yields the fixed five-element array instead of an exception. An empty
      // nonce yields an empty array. For example, "12:-7:40" gives {12, -7, 40}.
      try
      {
        StringTokenizer st = new StringTokenizer(nonce, ":");
        int[] nonce = new int[st.countTokens()];
        for(int i=0; i<nonce.length; ++i)
          nonce[i] = Integer.parseInt(st.nextToken());

        return nonce;
      }
      catch(Exception ignore) {}
      return new int[] { 1, 2, 3, 4, 5 };
    }

////////////////////////////////////////////////////////////////
//  I/O
////////////////////////////////////////////////////////////////

    /**
     * @return a representation of this challenge information as XML.
     */
    public final XElem asXML()
    {
      return new XElem("challenge")
        .addAttr("version",   version.toString())
        .addAttr("hostid",    hostid)
        .addAttr("timestamp", Long.toString(timestamp))
        .addAttr("nonce",     nonce)
        .addAttr("cksum",     cksum);
    }
    
    /** 
     *  Validate against a grace period. If the timestamp is more
     *  than the specified grace period away from now then an
     *  exception is thrown.
     */
    public final void throwIfTooOld(BRelTime rel)
        throws FlrException
    {
      long now = javax.baja.sys.Clock.millis();
      long tm  = rel.getMillis();
      
      // The window is symmetric and inclusive. With a 5 minute grace and now = 1,000,000 ms,
      // timestamps from 700,000 to 1,300,000 pass. A missing timestamp is read as 0 and fails any
      // grace shorter than the time since the epoch.
      if (getTimestamp() >= now-tm && getTimestamp() <= now+tm)
        return;
        
      throw new FlrException(lex.getText("flm.msg.errGracePeriod"));
    }
    
////////////////////////////////////////////////////////////////
//  Construction
////////////////////////////////////////////////////////////////

    public XChallenge()
    {
      this.version   = Version.ZERO;
      this.hostid    = Nre.getHostId();
      this.timestamp = Clock.millis();

      // generate random nonce
      Random rnd = new SecureRandom();
      // nextInt(20) is 0..19, so a nonce holds 5 to 24 signed ints joined by ":", the format
      // parseNonce reads.
      int count = 5 + rnd.nextInt(20);
      StringBuffer s = new StringBuffer();
      for(int i=0; i<count; ++i)
      {
        if (i > 0) s.append(":");
        s.append(rnd.nextInt());
      }
      this.nonce = s.toString();
      
      // generate checksum
      try
      {
        MessageDigest md = MessageDigest.getInstance("md5");
        // MD5 runs over the nonce bytes in the platform default charset. BigInteger treats the
        // digest as signed, so the hex can start with "-" and drops leading zeros. Both sides must
        // derive it the same way to compare.
        byte[] sum = md.digest(nonce.getBytes());
        this.cksum = new BigInteger(sum).toString(16);
      }
      catch(NoSuchAlgorithmException e) { this.cksum = "F00BA5"; }
    }
    
    XChallenge(XElem e)
    {
      // Missing attributes fall back to version ZERO, an empty host id, timestamp 0 and a fixed
      // nonce.
      this.version   = new Version(e.get("version", Version.ZERO.toString()));
      this.hostid    = e.get("hostid", "");
      this.timestamp = e.getl("timestamp", 0);
      this.nonce     = e.get("nonce", "1:2:3:4:5");
      this.cksum     = e.get("cksum");
    }
    
////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////// 
    
    private Version version;    
    private String hostid;
    private long timestamp;
    private String nonce;
    private String cksum;
  }

////////////////////////////////////////////////////////////////
// XFlrMsg
////////////////////////////////////////////////////////////////

  /**
   * Parse an XFlrMsg from the specified input stream and
   * return it as a new instance of the message.
   */
  public static XFlrMsg make(InputStream in) throws Exception
  {
    XParser parser = XParser.make(in);
    XElem elem = parser.parse();
    return new XFlrMsg(elem);
  }
  
  /**
   * Return a new error message to communicate that the 
   * associated operation failed with the specified exception.
   */
  public static XFlrMsg error(Exception e)
  {
    XFlrMsg msg = new XFlrMsg("error");
    XElem error = new XElem("error");
        
    // A null exception is recorded as "?". A cause is added only when present, and throwIfError
    // reads these same element names.
    error.addContent(new XElem("exception").addText(e==null?"?":e.toString()));
    if (e!=null && e.getCause()!=null)
      error.addContent(new XElem("cause").addText(e.getCause().toString()));
    
    msg.setPayload(error);
    return msg;
  }
  
////////////////////////////////////////////////////////////////
// Accessors and manipulators
////////////////////////////////////////////////////////////////  

  /** @return the message type string for this message. */
  public String getType() { return type; }

  /** Update the message type for this message. */
  public void setType(String v) { type = v; }

  /** @return the challenge that is associated to this message. */
  public XChallenge getChallenge() { return challenge; }

  /** Update the challenge of this message. */
  public void setChallenge(XChallenge v) { challenge = v; }
  
  /** @return the metadata of the message. */
  public BFacets getMetadata() { return metadata; }
  
  /** Update the message metadata. */
  public XFlrMsg setMetadata(String key, BIDataValue value)
  {
    // Merges the new key into the existing facets and returns this for chaining.
    metadata = BFacets.make(metadata, BFacets.make(key, value));
    return this;
  }

  /** Return the payload element of this message. */
  public XElem getPayload() { return payload; }

  /** Update the XML based Payload of this message. */
  public void setPayload(XElem v) { payload = v; }
  
  /** 
   * Throw a FlrException if this message is an error message
   * or has no payload. 
   */
  public void throwIfError()
      throws FlrException
  {
    XElem payload = getPayload();
    
    if (payload == null)
      throw new FlrException("Null payload.");
      
    // Any payload not named "error", including the default "empty", passes.
    if (!payload.name().equals("error")) return;
    
    StringBuffer msg = new StringBuffer();
    // Relies on an error payload having an exception child, as error() always writes.
    msg.append(payload.elem("exception").text());
    XElem cause = payload.elem("cause");
    if (cause != null) msg.append(" -- ").append(cause.text());
    throw new FlrException(msg.toString());  
  }

  /**
   * @return true if this message has no payload or is an error message.
   */
  public boolean isError()
  {
    XElem payload = getPayload();
    return (payload == null) || payload.name().equals("error"); 
  }
  
////////////////////////////////////////////////////////////////
// I/O
////////////////////////////////////////////////////////////////

  /** Write and flush without closing the stream. */ 
  public void write(OutputStream out) throws IOException
  {
    write(out, false);
  }
  
  /** 
   * Write, flush, and optionally close the stream.
   */   
  public void write(OutputStream out, boolean nonHttpHangupClose)
    throws IOException
  {
    XWriter xout = new XWriter(out);
    asXML().write(xout);
    out.flush();
    // The stream is always flushed but is closed only when asked, so a caller can keep using it.
    if (nonHttpHangupClose) xout.close();
  }

////////////////////////////////////////////////////////////////
// utils
////////////////////////////////////////////////////////////////

  /** Encode this message as an XML element. */ 
  public XElem asXML()
  {
    String metaString = "";
    // Any failure encoding the metadata leaves the attribute empty rather than failing the write.
    // This includes a message built from a type string, which never sets metadata.
    try { metaString = metadata.encodeToString(); } catch(Exception ignore) {}
    
    return new XElem("msg")
      .addAttr("type",     type)
      .addAttr("metadata", metaString)
      .addContent(challenge.asXML())
      .addContent(new XElem("payload").addContent(payload.copy()));
  }
  
  public void dump() { asXML().dump(); }

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////
  
  /**
   * Construct a message with specified type and assign it
   * a randomly initialized challenge. 
   */
  public XFlrMsg(String type)
  {
    this.type = type;
    this.challenge = new XChallenge();
    // The default "empty" payload gives asXML and throwIfError an element and counts as non-error.
    this.payload = new XElem("empty");
  }

  /** 
   * Construct a message with specified XML and assign it
   * a newly decoded challenge. 
   */
  public XFlrMsg(XElem e)
  {
    this.type      = e.get("type", "");
    this.challenge = new XChallenge(e.elem("challenge"));
    
    this.metadata = BFacets.DEFAULT;
    // Missing or unparseable metadata leaves DEFAULT in place.
    try { this.metadata = BFacets.make(e.get("metadata")); } catch(Exception ignore) {}
  
    // Only the first child of the payload element is kept as the payload.
    this.payload = e.elem("payload").elem(0);
  }

////////////////////////////////////////////////////////////////
//  Attributes
////////////////////////////////////////////////////////////////
  
  private static final Lexicon lex = Lexicon.make("baja");
    
  private String type;
  private XChallenge challenge;
  private XElem payload;
  private BFacets metadata; 
}
