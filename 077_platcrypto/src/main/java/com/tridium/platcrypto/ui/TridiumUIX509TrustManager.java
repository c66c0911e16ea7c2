/*
 * Extends the core X.509 trust manager with interactive handling of rejected server certificates
 * and logs to the crypto log. If the host's certificate has changed, the user decides whether to
 * accept the new one. Otherwise the user decides whether to exempt the untrusted certificate.
 */
package com.tridium.platcrypto.ui;

import com.tridium.crypto.core.cert.CertValidationResult;
import com.tridium.crypto.core.cert.NHostExemption;
import com.tridium.crypto.core.cert.NX509Certificate;
import com.tridium.crypto.core.cert.TridiumX509TrustManager;
import com.tridium.crypto.core.io.CoreCryptoManager;
import com.tridium.nre.security.ISecurityInfoProvider;
import com.tridium.platcrypto.util.Logger;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.baja.log.Log;

public class TridiumUIX509TrustManager extends TridiumX509TrustManager
{
   /** Prompt the user for an exemption when a certificate is rejected */
   protected void handleRejectedCertificate( X509Certificate[] chain, CoreCryptoManager ccm, CertValidationResult certValidationResult ) throws Exception
   {
      log.error( "No trusted certificate found" );
      if( certValidationResult.certChanged() )
      {
         // Accepting stores an exemption for the leaf certificate, chain[0]. Declining records
         // this certificate as changed in the host's stored exemption and then throws a
         // CertificateException.
         boolean fixCert = BExemptionChangedDialog.show( null, certValidationResult );

         if( fixCert == true )
         {
            addExemption( chain[0], ccm, true );
         }
         else
         {
            NHostExemption exemption = ccm.getExemptionStore().getExemption( host );
            exemption.setChanged( NX509Certificate.make( chain[0] ) );
            ccm.getExemptionStore().setExemption( exemption );

            throw new CertificateException( "certificate private key has changed" );
         }
      }
      else
      {
         boolean addExemption = BExemptionPromptDialog.show( null, certValidationResult );

         // The user's answer is passed on either way, and a refusal then hands the chain, hostname
         // and expiry flags to certificateException.
         addExemption( chain[0], ccm, addExemption );

         if( addExemption == false )
         {
            certificateException( certValidationResult.isValidCertChain(), certValidationResult.isHostnameVerified(), certValidationResult.isCertExpired() );
         }
      }
   }

   public TridiumUIX509TrustManager( ISecurityInfoProvider bCert ) throws Exception
   {
      super( bCert, new Logger( Log.getLog( "crypto" ) ) );
   }
}
