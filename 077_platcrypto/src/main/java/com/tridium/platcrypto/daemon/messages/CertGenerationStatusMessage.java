package com.tridium.platcrypto.daemon.messages;

/**
 * CertGenerationStatusMessage is the packaging of a message for the daemon indicating to send back the status of a
 * certificate request.
 * 
 */
public class CertGenerationStatusMessage
  extends KeyStoreMessage
{
  
///////////////////////////////////////////////////////////////////////////
// Constants
///////////////////////////////////////////////////////////////////////////
  
	// CryptoServlet commands
  private static final String GET_CERT_GEN_STATUS = "genCertStatus";
   
///////////////////////////////////////////////////////////////////////////
// Access
///////////////////////////////////////////////////////////////////////////
  
	@Override
  public String getAction()
  {
		// The daemon reads this action name as the command, so it must match its value exactly.
		return GET_CERT_GEN_STATUS;
  }
  
///////////////////////////////////////////////////////////////////////////
// Construction
///////////////////////////////////////////////////////////////////////////

	/**
   * Constructor.
   * @param keyStoreType the keyStore type for this message
   * @param requestId the request identifier from the daemon
   */
	public CertGenerationStatusMessage(String keyStoreType, int requestId)
  {
		super(keyStoreType);
		// The request id goes as decimal text, for example 17 becomes "requestId=17".
		add("requestId", requestId + "");
  }

}
