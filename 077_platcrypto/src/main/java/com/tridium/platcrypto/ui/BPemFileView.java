/*
 * Shows the contents of a PEM file as read-only text in a workbench view. On load, the file's
 * stream is wrapped in a FriendlyPemReader and a Bouncy Castle PEMParser. Each parsed certificate,
 * certificate request, key, key pair or encrypted key pair is turned into readable text and
 * appended to one buffer. Parse failures are written into that text instead of being thrown. The
 * constructor creates the editor, so it exists before any load writes the buffer into it.
 */
package com.tridium.platcrypto.ui;

import com.tridium.crypto.core.cert.NKey;
import com.tridium.crypto.core.cert.NPKCS10CertificationRequest;
import com.tridium.crypto.core.cert.NX509Certificate;
import com.tridium.crypto.core.util.FriendlyPemReader;
import com.tridium.platcrypto.util.BPemFile;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import javax.baja.gx.BImage;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BTextEditorPane;
import javax.baja.ui.text.BTextEditor;
import javax.baja.ui.wizard.BWizardHeader;
import javax.baja.util.Lexicon;
import javax.baja.workbench.CannotSaveException;
import javax.baja.workbench.view.BWbView;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMDecryptorProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

/**
 * BPemFileView
 */
public class BPemFileView
      extends BWbView 
{
    public static final Type TYPE = Sys.loadType( BPemFileView.class );

    /**
     * One lexicon is shared by all instances and supplies both the header title and the icon
     * location.
     */
    protected static Lexicon lex = Lexicon.make( "platCrypto" );
    /**
     * The icon location is looked up under the lexicon key, falling back to the given module URI
     * when the key has no entry.
     */
    protected static BImage logo = BImage.make( lex.get( "cert.x32.icon", "module://crypto/icons/x32/cert.png" ) );
    
    /**
     * Both are created once by initPane; doLoadValue replaces the editor's text on every load.
     */
    public BTextEditorPane pane;
    public BTextEditor editor;


///////////////////////////////////////////////////////////////////
// Type definition
///////////////////////////////////////////////////////////////////
  /**
   *  Return this object's instance of the Type meta-data object.
   */
  public Type getType()
  {
    return TYPE; 
  }


///////////////////////////////////////////////////////////////////
// Overridden inherited methods
///////////////////////////////////////////////////////////////////

 /**
   * Creates a BWizardHeader and returns it to be used as this View's header.
   * @return the header widget for this view.
   * @see javax.baja.ui.wizard.BWizardHeader
   */
  protected BWidget buildHeader()
  {
    return new BWizardHeader(logo, lex.getText("pem.file.viewer.title"));
  }
  
  protected void doLoadValue( BObject value, Context c )
    throws Exception
  {
    // The superclass load runs first, then the file is parsed.
    super.doLoadValue( value, c );
    
    // The value is cast to BPemFile below, so loading any other type fails with a
    // ClassCastException before anything is parsed.
    StringBuffer buf = new StringBuffer();
    
    // read cert
    InputStream is = ((BPemFile)value).getInputStream();
    // The reader has no explicit charset, so the file is decoded with the platform default.
    InputStreamReader reader = new InputStreamReader( is ) ;
    FriendlyPemReader frdPemReader = new FriendlyPemReader(reader) ;
    
    /**
     * use PEMParser to automatically recognize object type and
     * avoid all pem header/footer tags.
     */
    PEMParser pemParser = new PEMParser(frdPemReader);
    
    // Only failed reads increase tryCount: a successful read continues without touching it, and a
    // null read falls through to the break. For example, a file holding three certificates yields
    // three sections and then null, which ends the loop. A file whose reads keep failing stops
    // after 50 error lines.
    int tryCount = 0;
    final int MAX_TRIES = 50 ;
    
    // parse objects until the end of the file; only parse errors count against MAX_TRIES
    while(tryCount < MAX_TRIES) 
    {
        try{
            // Returns the next PEM block as the parser's own object type, or null once the input
            // is exhausted.
            Object obj = pemParser.readObject() ;
            
            if(obj != null) 
            {
                if(obj instanceof X509Certificate) 
                {
                    NX509Certificate nCert = NX509Certificate.make( (X509Certificate)obj );            
                    buf.append( nCert.toString() ) ;
                }
                else if( obj instanceof X509CertificateHolder ) {
                    // A certificate holder is first converted to a JCA certificate, and that
                    // certificate's own toString is used rather than NX509Certificate formatting.
                    X509Certificate jcaCert = new JcaX509CertificateConverter().getCertificate( (X509CertificateHolder)obj );
                    buf.append( jcaCert.toString() ) ;
                }
                else if( obj instanceof PKCS10CertificationRequest ) {
                    // The request is rebuilt from its DER encoding so that
                    // NPKCS10CertificationRequest.make receives a JCA request.
                    JcaPKCS10CertificationRequest jcaCSR = new JcaPKCS10CertificationRequest( ((PKCS10CertificationRequest)obj).getEncoded() );
                    NPKCS10CertificationRequest nCSR = NPKCS10CertificationRequest.make(jcaCSR);
                    buf.append( nCSR.toString() );
                }
                else if( obj instanceof Key ) {
                    buf.append( NKey.toString( (Key)obj ) );
                }
                else if( obj instanceof KeyPair ) {
                    KeyPair keyPair = (KeyPair)obj;
                    buf.append( NKey.toString( keyPair.getPrivate() ) );
                    buf.append( NKey.toString( keyPair.getPublic() ) );
                }
                else if( obj instanceof PEMKeyPair ) {
                    PEMKeyPair kp = (PEMKeyPair)obj;
                    // Converts the unencrypted key infos to JCA keys through a fresh Bouncy Castle
                    // provider; the private key text is written before the public one.
                    JcaPEMKeyConverter converter = new JcaPEMKeyConverter().setProvider( new BouncyCastleProvider() );
                    PrivateKey privateKey = converter.getPrivateKey( kp.getPrivateKeyInfo() );
                    PublicKey pubKey = converter.getPublicKey( kp.getPublicKeyInfo() );                
                    buf.append( NKey.toString( privateKey ) );
                    buf.append( NKey.toString( pubKey ) );
                    
                }
                else if(obj instanceof PEMEncryptedKeyPair ) {
                    
                    // The password finder is given this view as its owner, and its password builds
                    // the decryptor. If building the decryptor or decrypting the key pair throws,
                    // the catch below records the message and counts it as one failed try.
                    PrivateKeyPasswordFinder pwf = new PrivateKeyPasswordFinder( BPemFileView.this ) ;
                    PEMDecryptorProvider decProv = new JcePEMDecryptorProviderBuilder()
                                .setProvider( new BouncyCastleProvider() )
                                .build( pwf.getPassword() );
                    
                    JcaPEMKeyConverter converter = new JcaPEMKeyConverter()
                            .setProvider( new BouncyCastleProvider() );
                    PEMKeyPair kp = ((PEMEncryptedKeyPair)obj).decryptKeyPair( decProv );                
                    PrivateKey privateKey = converter.getPrivateKey( kp.getPrivateKeyInfo() );
                    PublicKey pubKey = converter.getPublicKey( kp.getPublicKeyInfo() );                
                    buf.append( NKey.toString( privateKey ) );
                    buf.append( NKey.toString( pubKey ) );
                }
                else {
                    // Unknown types are listed by class name and toString; this is not an error
                    // and does not count against MAX_TRIES.
                    buf.append( "unrecognized object: " + obj.getClass().getName() + "\n" );
                    buf.append( obj.toString() );
                }
                
                // A newline after each object keeps the sections apart in the editor.
                buf.append( "\n" );
                continue;
            }
                    
        }
        catch(Exception e) {
            tryCount++ ;
            // The error text goes into the output and reading carries on with the next call.
            buf.append( "error parsing object: " + e.getLocalizedMessage() ).append( "\n" ) ;
            continue ;
        }
        
        // end of input
        break ;
    }
    
    try{
        // Any exception from closing the parser is ignored, so the collected text is still shown.
        if(pemParser != null) 
        {
            pemParser.close() ;
        }
    }
    catch(Exception e) {
    }

     
    // Made read-only before the text is set, because the view only displays the parsed contents.
    editor.setEditable( false );
    editor.setText( buf.toString() );

  }
  
  protected BObject doSaveValue(BObject value, Context cx)
       throws CannotSaveException, Exception
   {
       // Delegates to the superclass unchanged.
       return super.doSaveValue( value, cx );
   }

    
///////////////////////////////////////////////////////////////////
// Initialization
///////////////////////////////////////////////////////////////////

  private final void initPane() {
      // The pane starts with empty text and a size of 80 by 40.
      this.pane = new BTextEditorPane( "", 80, 40, true ) ;
      this.editor = pane.getEditor();
  }
  
///////////////////////////////////////////////////////////////////
// Constructors
///////////////////////////////////////////////////////////////////  
  
  // no-arg constructor
  public BPemFileView()
  {
      // initPane must run before setContent, because setContent is given the pane that initPane
      // creates.
      initPane();
      setContent( pane ) ;
  }   
}
