package com.tridium.platcrypto.daemon.messages;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * GenerateCertificateMessage is the packaging of a message for the daemon to attempt
 * to generate a new Certificate and corresponding Public and Private Keys.
 * 
 */
public class GenerateCertificateMessage
  extends KeyStoreMessage
{
  
///////////////////////////////////////////////////////////////////////////
// Constants
///////////////////////////////////////////////////////////////////////////
  
	// CryptoServlet commands
  private static final String GEN_CERT = "generateCert";
  
///////////////////////////////////////////////////////////////////////////
// Access
///////////////////////////////////////////////////////////////////////////
  
	@Override
  public String getAction()
  {
		return GEN_CERT;
  }
  
///////////////////////////////////////////////////////////////////////////
// Private Methods
///////////////////////////////////////////////////////////////////////////
  
  private final void setCommon(Date notBefore, 
                               Date notAfter,
                               int keySize,
                               int keyUsage,
                               String email,
                               String pwd)
  {
    // The format is built on each call because SimpleDateFormat is not thread-safe. It uses the
    // default time zone, so for example a date could be sent as "2024-01-31 23:59:59".
    DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    // A null notBefore or notAfter makes format throw, so both dates are required.
    add("notBefore", fmt.format(notBefore));
    add("notAfter",  fmt.format(notAfter));
    add("keySize",   String.valueOf(keySize));
    add("keyUsage",  String.valueOf(keyUsage));
    // The email is always sent, and a null email becomes an empty value. The password is sent only
    // when it is not null.
    add("email",     email);
    if(pwd != null)
      add("password", pwd);
  }

///////////////////////////////////////////////////////////////////////////
// Construction
///////////////////////////////////////////////////////////////////////////

	/**
   * Constructor.
   * @param keyStoreType the keyStore type for this message
   * @param alias the X509Certificate alias name
   * @param cn commonName
   * @param ou organizationUnit
   * @param o organization
   * @param l city
   * @param st state
   * @param c country
   * @param notBefore start date of the Certificate
   * @param notAfter end date of the Certificate
   * @param keySize size of the key
   * @param keyUsage usage indicator of the key
   * @param email email address for the Certificate
   * @param pwd password of the key
   */
	public GenerateCertificateMessage(String keyStoreType,
                                    String alias,
                                    String cn,
                                    String ou,
                                    String o,
                                    String l,
                                    String st,
                                    String c,
                                    Date notBefore, 
                                    Date notAfter,
                                    int keySize,
                                    int keyUsage,
                                    String email,
                                    String pwd)
  {
		// Alias, cn, o and c are always sent, even when null. Ou, l and st are sent only when they
		// are not null.
		super(keyStoreType);
		add("alias", alias);
		add("cn", cn);
		if(ou != null)
			add("ou", ou);
		add("o", o);
		if(l != null)
			add("l", l);
		if(st != null)
			add("st", st);
		add("c", c);
    
    setCommon(notBefore, notAfter, keySize, keyUsage, email, pwd);
  }
  
  /**
   * Constructor Alternative.
   * @param keyStoreType the keyStore type for this message
   * @param alias the X509Certificate alias name
   * @param dn distinguishName
   * @param notBefore start date of the Certificate
   * @param notAfter end date of the Certificate
   * @param keySize size of the key
   * @param keyUsage usage indicator of the key
   * @param email email address for the Certificate
   * @param pwd password of the key
   */
  public GenerateCertificateMessage(String keyStoreType,
                                    String alias,
                                    String dn,
                                    Date notBefore, 
                                    Date notAfter,
                                    int keySize,
                                    int keyUsage,
                                    String email,
                                    String pwd)
  {
    super(keyStoreType);
    add("alias", alias);
    // This form sends one distinguished name string instead of separate name parts. The daemon
    // tells the two forms apart by the dn parameter.
    add("dn", dn);
    
    setCommon(notBefore, notAfter, keySize, keyUsage, email, pwd);
  }

}
