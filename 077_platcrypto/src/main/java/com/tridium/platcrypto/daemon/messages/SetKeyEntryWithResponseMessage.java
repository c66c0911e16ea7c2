package com.tridium.platcrypto.daemon.messages;

import java.security.Key;
import java.security.cert.X509Certificate;

/**
 * SetKeyEntryWithResponseMessage is the packaging of a message for the
 * daemon to add the Key and Certificate to a particular KeyStore.
 */
public class SetKeyEntryWithResponseMessage
  extends SetKeyEntryMessage
{
  
///////////////////////////////////////////////////////////////////////////
// Constants
///////////////////////////////////////////////////////////////////////////
  
  // CryptoServlet commands
  private static final String SETKEY_ENTRY_RESPONSE   = "setKeyEntryWithResponse";
  
///////////////////////////////////////////////////////////////////////////
// Access
///////////////////////////////////////////////////////////////////////////
  
	@Override
  public String getAction()
  {
		// This only changes the action name. The POST body is the same as in SetKeyEntryMessage.
		return SETKEY_ENTRY_RESPONSE;
  }
	
///////////////////////////////////////////////////////////////////////////
// Construction
///////////////////////////////////////////////////////////////////////////
  
	/**
   * Constructor taking the raw Private Key bytes.
   * @param keyStoreType the type of keyStore to send this response to
   * @param alias the alias of the key entry
   * @param rawKey the raw Private Key
   * @param certificates the Certificate chain from the Response
   */
	public SetKeyEntryWithResponseMessage(String keyStoreType, String alias, byte[] rawKey, X509Certificate[] certificates)
  {
		// The action is already fixed in the parent constructor through getAction, so the URL
		// carries "setKeyEntryWithResponse".
		super(keyStoreType, alias, rawKey, certificates);
  }
	

  /**
   * Constructor.
   * @param keyStoreType the type of keyStore to send this response to
   * @param alias the alias of the key entry
   * @param key the Private key to set
   * @param password the password for the Private Key
   * @param certificates the Certificate chain the Private Key belongs too
   */
  public SetKeyEntryWithResponseMessage(String keyStoreType, String alias, Key key, char[] password, X509Certificate[] certificates)
  {
    // The Key form passes the password through. The raw key form above never sends one.
    super(keyStoreType, alias, key, password, certificates);
  }
  
}
