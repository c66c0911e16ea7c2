package com.tridium.platcrypto.daemon.messages;

import com.tridium.crypto.core.cert.NX509Certificate;

import java.io.OutputStream;
import java.security.cert.X509Certificate;

import javax.baja.xml.XWriter;

/**
 * 
 * SetCertificateEntryMessage is the packaging of a message for the daemon to attempt
 * to set the certificate entry on the device.
 * 
 */
public class SetCertificateEntryMessage
  extends KeyStoreMessage
{
///////////////////////////////////////////////////////////////////////////
// Constants
///////////////////////////////////////////////////////////////////////////
  
  // CryptoServlet commands
  private static final String SET_CERT  = "setCertificateEntry";
  
  // HTTP commands
  private static final String POST      = "POST";

///////////////////////////////////////////////////////////////////////////
// Access
///////////////////////////////////////////////////////////////////////////
  
	@Override
  public String getAction()
  {
		return SET_CERT;
  }
  
	@Override
  public String getMethod()
  {
		return POST;
  }
	
  @Override
	public void write(OutputStream out)
  {
    XWriter writer = null;
    try
    {
      writer = new XWriter(out);
      // The attribute is written between the opening tag text and " >", so the alias becomes an
      // attribute of the certificate element.
      writer.w("<certificate ");
      
      // The alias is also in the query string. In the body it is left out when null.
      if(alias != null)
      {
        writer.attr("alias", alias);
      }
      writer.w(" >");
      
      //write certificate
      writer.w(NX509Certificate.encodeToString(cert));
      
      writer.w("</certificate>");
      // This flush is repeated in the finally block, which also covers the case where an exception
      // was swallowed.
      writer.flush();
    }
    catch(Exception e)
    {
    }
    finally
    {
      if(writer != null)
      {
        writer.flush();
        writer.close();
      }
    }
  }
	
///////////////////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////////////////
  
  private String alias;
	private X509Certificate cert;
	
///////////////////////////////////////////////////////////////////////////
// Construction
///////////////////////////////////////////////////////////////////////////
	
  /**
   * Constructor.
   * @param keyStoreType the keyStore type for this message
   * @param alias the alias of the certificate entry
   * @param cert the trusted Certificate
   */
  public SetCertificateEntryMessage(String keyStoreType, String alias, X509Certificate cert)
  {
    super(keyStoreType);
    // The alias is sent both as a URL parameter and as an XML attribute in the body.
    add("alias", alias);
    this.alias = alias;
    this.cert  = cert;
  }
  
}
