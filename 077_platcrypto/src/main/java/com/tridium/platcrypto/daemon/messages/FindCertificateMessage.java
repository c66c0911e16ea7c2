package com.tridium.platcrypto.daemon.messages;

import com.tridium.crypto.core.cert.NX509Certificate;

import java.io.OutputStream;
import java.security.cert.X509Certificate;

import javax.baja.xml.XWriter;

/**
 * FindCertificateMessage is the packaging of a message for the daemon to attempt
 * searching a pre-defined, repository for the corresponding private key or certificate.
 * The content of this Message is the X509Certificate that is to be searched for.
 * 
 */
public class FindCertificateMessage
  extends KeyStoreMessage
{
  
///////////////////////////////////////////////////////////////////////////
// Constants
///////////////////////////////////////////////////////////////////////////
  
	// CryptoServlet commands
  private static final String FIND_CERT = "findCertificate";
   
  // HTTP commands
  private static final String POST      = "POST";
  
///////////////////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////////////////
  
  private X509Certificate cert;
  
///////////////////////////////////////////////////////////////////////////
// Access
///////////////////////////////////////////////////////////////////////////
  
	@Override
  public String getMethod()
  {
		return POST;
  }
  
	@Override
  public String getAction()
  {
		return FIND_CERT;
  }
  
  /**
   * The certificate goes in the POST body, not in the query string, wrapped in a single
   * certificate element.
   */
  @Override
	public void write(OutputStream out)
  {
    XWriter writer = null;
    try
    {
      writer = new XWriter(out);
      // If encoding fails, the exception is swallowed and the body may be empty or partial, but
      // the writer is still flushed and closed.
      writer.w("<certificate>").w(NX509Certificate.encodeToString(cert)).w("</certificate>");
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
// Private Methods
///////////////////////////////////////////////////////////////////////////
  
  private final void reset()
  {
    cert = null;
  }
  
///////////////////////////////////////////////////////////////////////////
// Construction
///////////////////////////////////////////////////////////////////////////

	/**
   * Constructor.
   * @param keyStoreType the keyStore type for this message
   * @param cert the X509Certificate to search for
   */
	public FindCertificateMessage(String keyStoreType, X509Certificate cert)
  {
		super(keyStoreType);
		// The field is set just after this, so this reset only clears it for the moment.
		reset();
		this.cert = cert;
  }
  
}
