package com.tridium.platcrypto.daemon.messages;

import com.tridium.crypto.core.cert.NKey;
import com.tridium.crypto.core.cert.NX509Certificate;
import com.tridium.nre.util.LegacyStorageUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.security.Key;
import java.security.cert.X509Certificate;

import javax.baja.nre.util.Base64;
import javax.baja.xml.XWriter;

/**
 * 
 * SetKeyEntryMessage is the packaging of a message for the daemon to attempt
 * to add the Key and certificate to a keystore.
 * 
 */
public class SetKeyEntryMessage
  extends KeyStoreMessage
{
  
///////////////////////////////////////////////////////////////////////////
// Constants
///////////////////////////////////////////////////////////////////////////
  
  // CryptoServlet commands
  private static final String SETKEY_ENTRY     = "setKeyEntry";
  
  // HTTP commands
  private static final String POST             = "POST";
  
///////////////////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////////////////
  
	private char[]              password;
	private Key                 key;
	private byte[]              rawKey;
	private X509Certificate[]   chain;
  private String              alias;
  
///////////////////////////////////////////////////////////////////////////
// Access
///////////////////////////////////////////////////////////////////////////
  
	@Override
  public String getAction()
  {
		return SETKEY_ENTRY;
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
      // Here the alias is written even when null, unlike SetCertificateEntryMessage.
      writer.w("<keyEntry ").attr("alias", alias);
      
      //Set password for key if not null and has length
      if(password != null && password.length > 0)
      {
        // This makes a String copy of the password, and that copy cannot be cleared from memory.
        String pass = new String(password);
        try
        {
          // If encoding fails, the password attribute is left out and the entry is still sent.
          writer.attr("password", LegacyStorageUtil.encode(pass));  
        }
        catch(IOException e)
        {
          
        }
      }
      writer.w(" >");
      
      writer.w("<key ");
      // Raw key bytes take priority over a Key object. Only the raw form is marked as base64.
      if(rawKey != null)
      {
        writer.attr("encoding", "base64");
        writer.w(" >");
        writer.w(Base64.encode(rawKey));
      }
      else if(key != null)
      {
        //write private key
        try
        {
          // If neither a raw key nor a Key object is set, " >" is never written, so the output is
          // "<key </key>".
          writer.w(" >");
          writer.w(NKey.encodeToString(key));
        }
        catch(Exception e)
        {
          
        }
      }
      writer.w("</key>");
      
      //write certificate chain
      if(chain != null && chain.length > 0)
      {
        writer.w("<certChain>");
        
        for(int i = 0; i < chain.length; i++)
        {
          writer.w("<certificate>");
            
          //write certificate
          try
          {
            // If one certificate fails to encode, it becomes an empty certificate element and the
            // rest of the chain is still written.
            writer.w(NX509Certificate.encodeToString(chain[i]));
          }
          catch(Exception e)
          {
            
          }
          writer.w("</certificate>");
        }
        
        writer.w("</certChain>");
      }
      
      writer.w("</keyEntry>");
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
// Construction
///////////////////////////////////////////////////////////////////////////

	/**
   * Constructor taking the raw Private Key bytes.
   * @param keyStoreType the type of keystore to set the entry on
   * @param alias the alias of the key entry
   * @param key the raw Private Key
   * @param chain the Certificate chain from the Response
   */
	public SetKeyEntryMessage(String keyStoreType, String alias, byte[] key, X509Certificate[] chain)
  {
		super(keyStoreType);
		add("alias",  alias);
		this.alias      = alias;
		this.chain      = chain;
    rawKey          = key;
		// The raw key form never sends a password.
		password        = null;
  }
	

  /**
   * Constructor.
   * @param keyStoreType the type of keystore to set the entry on
   * @param alias the alias of the key entry
   * @param key the Private key to set
   * @param password the password for the Private Key
   * @param chain the Certificate chain the Private Key belongs too
   */
  public SetKeyEntryMessage(String keyStoreType, String alias, Key key, char[] password, X509Certificate[] chain)
  {
    super(keyStoreType);
    add("alias",  alias);
    this.alias     = alias;
    this.chain     = chain;
    this.key       = key;
    // The password array is stored without copying, so changes the caller makes before write are
    // sent.
    this.password  = password;
 }
  
}
