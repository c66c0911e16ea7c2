/*
 * Builds the request string for the daemon's crypto servlet. The constructor starts it as
 * "crypto?action=" followed by getAction(). Subclasses then append URL-encoded name/value pairs
 * through add. getMessageString returns the text built so far, and subclasses override getAction
 * to choose the command.
 */
package com.tridium.platcrypto.daemon.messages;

import com.tridium.platform.daemon.message.DaemonMessage;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * CryptoServletMessage is the parent of messages to sent to the CryptoServlet.
 * 
 * 
 */
public class CryptoServletMessage
  extends DaemonMessage
{
  
///////////////////////////////////////////////////////////////////////////
// Constants
///////////////////////////////////////////////////////////////////////////
  
	// Daemon commands
	private static final String CRYPTO_SVL    = "crypto";
  
  // CryptoServlet commands
	
  private static final String SEND_ALIASES  = "sendAliases";
  
  // Argument delimiters and Encoding method
  
  private static final String ENC           = "UTF-8";
  
///////////////////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////////////////
  
  private StringBuilder message;
   
///////////////////////////////////////////////////////////////////////////
// Access
///////////////////////////////////////////////////////////////////////////
  
	@Override
	public String getAction()
  {
		return SEND_ALIASES;
  }
  
	@Override
	public String getMessageString()
  {
		return message.toString();
  }
  
///////////////////////////////////////////////////////////////////////////
// Private Methods
///////////////////////////////////////////////////////////////////////////
  
	protected void add(String name, String value)
  {
		// Each pair starts with '&', so the string stays a valid query after the constructor's
		// "?action=..." part. For example, add("alias", "a b") appends "&alias=a+b".
		message.append("&").append(encode(name)).append("=").append(encode(value));
  }
  
	private static final String encode(String string)
  {
		String s = "";
		// A null name or value encodes as an empty string, so add("ou", null) appends "&ou=".
		if(string != null)
		{
			try
      {
				s = URLEncoder.encode(string, ENC);
      }
			catch(UnsupportedEncodingException e)
      {
				// Falls back to the single-argument encode, which uses the platform default
				// encoding instead of UTF-8.
				s = URLEncoder.encode(string);
      }
		}
		return s;
  }

///////////////////////////////////////////////////////////////////////////
// Construction
///////////////////////////////////////////////////////////////////////////
  
  /**
   * Constructor.
   */
	public CryptoServletMessage()
  {
		message = new StringBuilder(CRYPTO_SVL);
		// getAction runs inside this constructor, before any subclass fields are assigned.
		// Overrides must therefore not depend on instance state; the ones shown return static
		// constants.
		message.append("?action=").append(getAction());
  }
  
}
