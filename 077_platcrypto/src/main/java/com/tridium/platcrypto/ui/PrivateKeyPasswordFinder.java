/*
 * Supplies the password for an encrypted PEM private key by opening a password prompt over the
 * owner widget, with a localized title and description.
 */
package com.tridium.platcrypto.ui;

import javax.baja.security.BPassword;
import javax.baja.ui.BWidget;
import javax.baja.util.Lexicon;

import org.bouncycastle.openssl.PasswordFinder;

public class PrivateKeyPasswordFinder implements PasswordFinder
{
   protected static Lexicon lex = Lexicon.make( "platCrypto" );
   private BWidget owner;

   public char[] getPassword()
   {
      BPassword pass = BPasswordPromptDialog.open( owner, lex.get( "pem.prompt.password.title" ), lex.get( "pem.prompt.password.description" ) );
      // A null result from the dialog is passed on as a null password.
      if( pass == null ) return null;
      return pass.getValue().toCharArray();
   }

   public PrivateKeyPasswordFinder( BWidget ownerWidget )
   {
      owner = ownerWidget;
   }
}
