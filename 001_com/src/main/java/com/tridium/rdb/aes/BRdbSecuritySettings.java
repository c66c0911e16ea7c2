/*
 * Holds the passkey that protects stored database secrets and turns it into an AES key for an
 * AesSysKeyEncoder. getEncoder builds the salt, the derived key and the encoder lazily on first
 * use and then reuses them; changeSecretKey re-derives the key from a given passkey and pushes it
 * into that same encoder. The enterPassKey action checks a requested change and, if it passes,
 * fires changeOfPassKey with the new passkey and asks for a station restart.
 */
package com.tridium.rdb.aes;

import com.tridium.nre.auth.Pbkdf2HmacSha256;

import java.security.SecureRandom;

import javax.baja.log.Log;
import javax.baja.security.BPassword;
import javax.baja.sys.Action;
import javax.baja.sys.ActionInvokeException;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.user.BPasswordStrength;
import javax.baja.util.BNotification;
import javax.baja.util.Lexicon;

public class BRdbSecuritySettings extends BComponent 
{

	public static final Property passkey = newProperty(1, BPassword.make("niagara"), null);

	public BPassword getPasskey() { return (BPassword)get(passkey); }

	public void setPasskey(BPassword v) { set(passkey, v, null); }


	public static final Property saltString = newProperty(5, BString.DEFAULT.getString(), null);

	public String getSaltString() { return getString(saltString); }

	public void setSaltString(String v) { setString(saltString, v, null); }


	public static final Action enterPassKey = newAction(0, new BPassKey(), null);

	public void enterPassKey(BPassKey pkey) { invoke(enterPassKey, pkey, null); }


	public static final Topic changeOfPassKey = newTopic(0, null);

	public void fireChangeOfPassKey(BPassword pwd) { fire(changeOfPassKey, pwd, null); }


	public static final Topic resetOfPassKey = newTopic(0, null);

	public void fireResetOfPassKey(BPassword pwd) { fire(resetOfPassKey, pwd, null); }


	public Type getType() { return TYPE; }

	public static final Type TYPE = Sys.loadType(BRdbSecuritySettings.class);


	public BIcon getIcon() { return ICON; }
	public static final BIcon ICON = BIcon.std("keys.png");

	/**
	 * Needs getEncoder to have run first, since the new key goes into the existing encoder; the
	 * stored salt is reused, so only the passkey changes the key.
	 */
	public void changeSecretKey(String passKey) throws Exception 
	{
		secretKey = Pbkdf2HmacSha256.deriveKey(this.getSaltString().getBytes(UTF_8), 
				symmetricKeyIterationCount, passKey, keySize);
		encoder.setSecretKey(secretKey);
	}

	public AesSysKeyEncoder getEncoder()	
	{
		try
		{
			// A salt still equal to the default string is replaced once with a random one and
			// stored in the property, so later derivations reuse it.
			if(BString.DEFAULT.getString().equals(this.getSaltString()))
			{
				this.setSaltString(generateSalt());
			}

			if(secretKey == null)
			{	
				secretKey = Pbkdf2HmacSha256.deriveKey(this.getSaltString().getBytes(UTF_8), 
						symmetricKeyIterationCount, this.getPasskey().getValue(), keySize);
			}

			if(encoder == null)
			{
				encoder = new AesSysKeyEncoder(secretKey);
			}
		} catch (Exception e) {
			// Any failure is only logged, so callers get null back if the encoder was never built.
			LOG.error(lex.getText("rdb.rdbSecuritySettings.encoderException.message"),e);
		}

		return encoder;
	}

	private String generateSalt() throws Exception
	{
		SecureRandom random = new SecureRandom();
		byte[] salt = new byte[20];
		random.nextBytes(salt);
		String saltString = new String(salt);

		return saltString;
	}

	/**
	 * Checks run in order and the first failure wins: the caller's own password, a passkey equal
	 * to the current one, a blank one, a confirmation mismatch, then the strength rule. This
	 * method does not itself store the new passkey or change the key.
	 */
	public void doEnterPassKey(BPassKey pkey, Context context) throws Exception
	{
		String errorMsg = null;
		String oldPin = getPasskey().getValue();
		String userPassword = pkey.getUserPassword().getValue();
		String newPin = pkey.getNewPassKey().getValue();
		String confirmPin = pkey.getConfirmPassKey().getValue();

		if(!context.getUser().getPassword().validate(userPassword)){
			errorMsg = lex.getText("rdb.rdbSecuritySettings.incorrectPassword.message");
		}else if(newPin.equals(oldPin)){
			errorMsg = lex.getText("rdb.rdbSecuritySettings.samePassKey.message");
		}else if(newPin.equals("")){
			errorMsg = lex.getText("rdb.rdbSecuritySettings.blankPassKey.message");
		}else if(!newPin.equals(confirmPin)){
			errorMsg = lex.getText("rdb.rdbSecuritySettings.noMatchPassKey.message");
		}else {
			try {
				RDB_PASSWORD_STRENGTH.isPasswordValid(newPin);
			} catch (Exception ex) {
				errorMsg = ex.getMessage();
			}
		}
		if(errorMsg != null)
			throw new ActionInvokeException(errorMsg, new IllegalArgumentException());

		this.fireChangeOfPassKey(pkey.getNewPassKey());

		BNotification note = new BNotification();
		note.add("title", BString.make(lex.getText("rdb.rdbSecuritySettings.restartStation.title")));
		note.add("message", BString.make(lex.getText("rdb.rdbSecuritySettings.restartStation.message")));
		note.raise(true);
	}

	private byte[] secretKey;
	private AesSysKeyEncoder encoder;

	private static final String UTF_8 = "UTF-8";
	/**
	 * 65536 PBKDF2 iterations and a 32-byte key, which makes the encoder use AES-256.
	 */
	private int symmetricKeyIterationCount = 1<<16;
	private int keySize = 256 / 8;
	
	public static final Log LOG = Log.getLog("rdb");
	public static final Lexicon lex = Lexicon.make("rdb");
	
	public static final BPasswordStrength RDB_PASSWORD_STRENGTH = new BPasswordStrength(10, 1, 1, 1, 0);
}
