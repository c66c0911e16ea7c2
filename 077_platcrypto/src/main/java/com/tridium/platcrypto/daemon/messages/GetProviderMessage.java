package com.tridium.platcrypto.daemon.messages;

/**
 * 
 * GetProviderMessage is the packaging of a message as to retrieve
 * the provider that is requested.
 * <p>The format of the message will be: ?action=getProvider&name=[providername]
 * 
 */
public class GetProviderMessage
  extends CryptoServletMessage
{
  
///////////////////////////////////////////////////////////////////////////
// Constants
///////////////////////////////////////////////////////////////////////////
  
  private static final String GET_PRV = "getProvider";
  
///////////////////////////////////////////////////////////////////////////
// Access
///////////////////////////////////////////////////////////////////////////
  
	@Override
  public String getAction()
  {
		// Here the action is "getProvider" instead of the "sendAliases" default.
		return GET_PRV;
  }
  
///////////////////////////////////////////////////////////////////////////
// Construction
///////////////////////////////////////////////////////////////////////////

  /**
   * Constructor. No provider name is sent.
   */
	public GetProviderMessage() {}
  
	/**
   * Constructor.
   * @param name the name of the provider to request
   */
	public GetProviderMessage(String name)
  {
		// A null name is sent as "name=" with an empty value.
		add("name", name);
  }

}
