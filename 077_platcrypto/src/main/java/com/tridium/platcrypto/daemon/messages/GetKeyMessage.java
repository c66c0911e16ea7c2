package com.tridium.platcrypto.daemon.messages;

import com.tridium.nre.util.LegacyStorageUtil;

import java.io.IOException;

/**
 * 
 * GetKeyMessage is the packaging of a message for the daemon to attempt to retrieve
 * a private key from a repository with the given alias. The key can be accessed
 * by the correct entry input of a password from the client.
 * 
 */
public class GetKeyMessage
  extends KeyStoreMessage
{
	
///////////////////////////////////////////////////////////////////////////
// Constants
///////////////////////////////////////////////////////////////////////////
  
	// CryptoServlet commands
  private static final String GET_KEY = "getKey";
  
///////////////////////////////////////////////////////////////////////////
// Access
///////////////////////////////////////////////////////////////////////////
  
	@Override
  public String getAction()
  {
		return GET_KEY;
  }
  
///////////////////////////////////////////////////////////////////////////
// Construction
///////////////////////////////////////////////////////////////////////////

	/**
   * Constructor.
   * @param keyStoreType the keyStore type for this message
   * @param alias the alias of the key entry
   * @param password the password to allow access the repository with
   */
	public GetKeyMessage(String keyStoreType, String alias, char[] password)
  {
	  super(keyStoreType);
		
		add("alias", alias);
		// A null or empty password leaves out the password parameter completely.
		if(password != null && password.length > 0)
			try
      {
			  // The password is encoded with LegacyStorageUtil before it is URL-encoded. If
			  // encoding throws IOException, the password is silently left out and the message is
			  // still sent.
			  add("password", LegacyStorageUtil.encode(String.valueOf(password)));
      }
			catch(IOException e)
      {
      }
  }  
}
