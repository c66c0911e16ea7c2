package com.tridium.platcrypto.daemon.messages;

/**
 * KeyStoreMessage is the parent of messages to be sent to the 
 * CryptoServlet that contain the keyStoreType argument
 * 
 * 
 */
public class KeyStoreMessage
  extends CryptoServletMessage
{ 
///////////////////////////////////////////////////////////////////////////
// Construction
///////////////////////////////////////////////////////////////////////////
  
  /**
   * Constructor.
   * @param keyStoreType the keyStore type for this message
   */
  public KeyStoreMessage(String keyStoreType)
  {
    super();
    // Every keystore message carries keyStoreType as its first parameter, before anything the
    // subclass adds.
    add("keyStoreType", keyStoreType);
  }
	
  /**
   * Constructor.
   * @param keyStoreType the keyStore type for this message
   * @param alias the alias for this message
   */
  public KeyStoreMessage(String keyStoreType, String alias)
  {
    super();
    add("keyStoreType", keyStoreType);
    // Subclasses that also add "alias" themselves would send it twice, so they call the
    // single-argument constructor.
    add("alias", alias);
  }
}
