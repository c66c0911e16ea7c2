/*
 * Signs a PKCS#10 certificate request with a CA key from the local key store and saves the
 * resulting certificate chain as PEM. The constructor loads the key store and builds the layout.
 * OpenCsrCommand parses a chosen PEM file into csr and fills the detail labels and the extension
 * list. doOkButtonPressed then reads the chosen CA alias, the password, the validity dates and the
 * ticked extensions, signs csr, puts the new certificate in front of the CA's chain and writes it
 * to a file the user picks. The csr, baseFileName and widget fields are the state these steps
 * share, so a CSR has to be opened before OK can sign it.
 */
package com.tridium.platcrypto.ui;

import com.tridium.crypto.core.cert.CertUtils;
import com.tridium.crypto.core.cert.NPKCS10CertificationRequest;
import com.tridium.crypto.core.cert.NSigningParameters;
import com.tridium.crypto.core.cert.NX509Certificate;
import com.tridium.crypto.core.cert.NX509CertificateEntry;
import com.tridium.crypto.core.util.FriendlyPemReader;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.ui.theme.custom.nss.StyleUtils;
import com.tridium.workbench.fieldeditors.BAbsTimeFE;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.baja.file.BAbstractFile;
import javax.baja.file.FileUtil;
import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.security.crypto.CertManagerFactory;
import javax.baja.security.crypto.ICryptoManagerEx;
import javax.baja.security.crypto.IKeyStore;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BIcon;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextDropDown;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BButtonStyle;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.event.BWindowEvent;
import javax.baja.ui.file.BFileChooser;
import javax.baja.ui.file.ExtFileFilter;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.ui.wizard.BWizardHeader;
import javax.baja.util.Lexicon;

import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

public class BCertificateSignerDialog extends BCryptoDialog
{

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  static Lexicon lex = Lexicon.make("platCrypto");

  static final BImage logo = BImage
    .make(lex.get("cert.green.x32.icon", "module://icons/x32/lock.png"));

  private static final BImage open = BImage.make(BIcon.std("open.png"));

////////////////////////////////////////////////////////////////
// TypeInfo
////////////////////////////////////////////////////////////////

  public static final Action cancelButtonPressed = newAction(0, new BWidgetEvent(), null);
  /**
   * buildButtons links the Cancel button's actionPerformed to this action, and
   * doCancelButtonPressed handles it.
   */
  public void cancelButtonPressed(BWidgetEvent event) { invoke(cancelButtonPressed, event, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCertificateSignerDialog.class);

  /**
   * Opens the certificate signer dialog.
   */
  public static void show(BWidget owner) throws Exception
  {
    BCertificateSignerDialog dlg = new BCertificateSignerDialog(owner);
    // The dialog is centred before it opens and cannot be resized by the user; OpenCsrCommand
    // centres it again after showing the CSR panes.
    dlg.setBoundsCenteredOnOwner();
    dlg.setResizable(false);
    dlg.open();
  }

////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////

  /**
   * Build the header.  Lays out the logo, title and info text.
   */
  protected BWidget buildHeader()
  {
    return new BWizardHeader(logo,
      lex.getText("cert.signer.dialog.title"),
      lex.getText("cert.signer.dialog.info"));
  }

  /**
   * Build the body.  Lays out the CSR selection, the CSR details, the
   * validity period and the CA selection.
   */
  protected BWidget buildBody()
  {
    // Select CSR, CA, and validity period.
    BGridPane pane = new BGridPane(1);
    // A single stretched and filled column lets each row span the full width of the dialog.
    pane.setStretchColumn(0);
    pane.setColumnAlign(BHalign.fill);

      // Select the CSR File
      BEdgePane csrRowPane = new BEdgePane();
      csrRowPane.setTop(
        new BLabel(lex.getText("cert.signer.dialog.selectcsr")+ ':', BHalign.left));
      BGridPane x = new BGridPane(2);
      x.add(null, csrFileText = new BTextField("", 60, false));
      openBtn = new BButton(new OpenCsrCommand());
      openBtn.setButtonStyle(BButtonStyle.toolBar);
      x.add(null, openBtn);
      csrRowPane.setCenter(x);
      pane.add(null, csrRowPane);

      // The properties and extension panes only show when a CSR is selected
      csrPane = new BGridPane(1);
      // Stays hidden until OpenCsrCommand parses a CSR and makes it visible, so an empty
      // properties table is never shown.
      csrPane.setVisible(false);
      csrPane.setStretchColumn(0);
      csrPane.setColumnAlign(BHalign.fill);
      csrPane.setRowGap(7);

        // Properties
        csrPropPane = new BEdgePane();

          // Label
          BEdgePane paneA = new BEdgePane();
          paneA.setLeft(new BLabel(lex.getText("cert.dialog.properties") + ':'));
          csrPropPane.setTop(paneA);

          BGridPane paneB = new BGridPane(2);
          paneB.setStretchColumn(1);
          paneB.setColorRows(true);
          StyleUtils.addStyleClass(paneB, "scrolled");
          paneB.setColumnAlign(BHalign.left);

          // The value labels are the fields created in initFields. They stay blank until a CSR is
          // read, and then OpenCsrCommand sets their text.
          addPaddedLabelRow(paneB, "cert.field.subject", subject);
          addPaddedLabelRow(paneB, "cert.field.subjectDn", subjectDN);
          addPaddedLabelRow(paneB, "cert.field.keyAlgorithm", keyAlg);
          addPaddedLabelRow(paneB, "cert.field.keySize", keySize);
          addPaddedLabelRow(paneB, "cert.field.signatureAlgorithm", sigAlg);
          addPaddedLabelRow(paneB, "cert.field.signatureSize", sigSize);
          addPaddedLabelRow(paneB, "cert.field.verify", verified);

          BScrollPane scrollPane = new BScrollPane(paneB);
          // The scroll pane sits inside a 500 by 150 constrained pane, so a long table scrolls
          // within a bounded area.
          BConstrainedPane sd = new BConstrainedPane(scrollPane, 500, 150);
          csrPropPane.setCenter(sd);
        csrPane.add(null, csrPropPane);

        // Extensions
        extensionsPane = new BEdgePane();
        // Shown only when the opened CSR carries at least one extension.
        extensionsPane.setVisible(false);

          // Label
          paneA = new BEdgePane();
          paneA.setLeft(new BLabel(lex.getText("cert.dialog.extensions") + ':'));
          extensionsPane.setTop(paneA);

          scrollPane = new BScrollPane(extensionPane = new BX509ExtensionPane());
          sd = new BConstrainedPane(scrollPane, 500, 150);
          extensionsPane.setCenter(sd);
        csrPane.add(null, extensionsPane);
      pane.add(null, csrPane);

      // NotBefore and NotAfter Dates
      BEdgePane datesPane = new BEdgePane();
        BGridPane sd2 = new BGridPane(2);
        sd2.setRowGap(7);
        // The editors start from the defaults set in initFields. doOkButtonPressed reads their
        // values back with saveValue, so any edits the user makes are what gets signed.
        addLabelRow(sd2, "cert.field.notBefore", notBeforeFE = new BAbsTimeFE(notBefore));
        addLabelRow(sd2, "cert.field.notAfter", notAfterFE = new BAbsTimeFE(notAfter));

        // The drop-down is filled once, when the dialog is built, from getCaAliases. Its text is
        // later used as the store alias to sign with.
        addLabelRow(sd2, "cert.signer.dialog.caalias", ca=new BTextDropDown(getCaAliases(), 30, false));
        // Unlocks the chosen CA's private key; a wrong password leads to badPassword.
        addLabelRow(sd2, "cert.signer.dialog.capassword", caPassword=new BPasswordField("", 20));
        
        datesPane.setLeft(sd2);
      pane.add(null, datesPane);

    // Done
    pane.setRowGap(7);
    return pane;
  }

  /**
   * Add a labeled row to the provided grid of content for locale text.
   */
  private static final void addLabelRow(BGridPane grid, String text, BValue value)
  {
    // The lexicon key is resolved to locale text and given a trailing colon.
    BLabel label = new BLabel(lex.getText(text) + ':');
    addRow(grid, label, value);
  }

  /**
   * Add a labeled row to the provided grid of content for locale text.  Both
   * the label and the value are padded.
   */
  private static final void addPaddedLabelRow(BGridPane grid, String text, BLabel value)
  {
    // Both cells go through createPaddedLabel, so the name column and the value column get the
    // same padding.
    BWidget label = createPaddedLabel(lex.getText(text));
    addRow(grid, label, createPaddedLabel(value));
  }

  /**
   * Add a labeled row to the provided grid of content.
   */
  private static final void addRow(BGridPane grid, BWidget label, BValue widget)
  {
    grid.add(null, label);
    grid.add(null, widget);
  }

  /**
   * Build the Ok/Cancel buttons panel.
   */
  protected BWidget buildButtons()
  {
    BGridPane pane = new BGridPane(2);
    pane.setColumnAlign(BHalign.fill);
    pane.setUniformColumnWidth(true);

      pane.add(null, okButton = new BButton(UiLexicon.bajaui().getText("dialog.ok")));
      // Links OK's actionPerformed to the okButtonPressed action, which doOkButtonPressed handles.
      linkTo("linkA", okButton, BButton.actionPerformed, okButtonPressed);
      okButton.setEnabled(true);

      pane.add(null, cancelButton = new BButton(UiLexicon.bajaui().getText("dialog.cancel")));
      linkTo("linkB", cancelButton, BButton.actionPerformed, cancelButtonPressed);
      cancelButton.setEnabled(true);

    return new BBorderPane(pane, 7, 0, 0, 0);
  }

  /**
   * Collects the aliases of key entries whose certificate can sign other certificates. If the
   * store throws, the error is printed and the aliases found so far are returned, which may be an
   * empty list.
   */
  private final List getCaAliases()
  {
    List caList = new ArrayList();

    try
    {
      for(Enumeration e=store.aliases(); e.hasMoreElements();)
      {
        String alias = (String)e.nextElement();
        // Only key entries qualify, because signing needs the private key as well as the
        // certificate.
        if (store.isKeyEntry(alias))
        {
          X509Certificate cert = store.getCertificate(alias);
          // getBasicConstraints returns -1 for a certificate that is not a CA. Failing that, index
          // 5 of the key usage array is the keyCertSign bit. For example, a certificate marked
          // CA:false but with keyCertSign set is still listed.
          if (cert!=null && cert.getBasicConstraints()!=-1) caList.add(alias);
          else if (cert!=null && cert.getKeyUsage()!=null && cert.getKeyUsage()[5])
            caList.add(alias);
        }
      }
    }
    catch(Exception e) { e.printStackTrace(); }
    return caList;
  }

  public void doOkButtonPressed(BWidgetEvent event)
  {
    try
    {
      // Get the certficate/private key to sign with.
      String alias = ca.getText();
      String password = caPassword.getText();
      X509Certificate cert = store.getCertificate(alias);
      // A wrong password makes getKey throw UnrecoverableKeyException. That goes to badPassword
      // and the dialog stays open. Any other failure is printed and the dialog closes.
      PrivateKey key  = (PrivateKey)store.getKey(alias, password.toCharArray());

      // Create the certificate object that will be used to do the actual signing.
      NX509CertificateEntry signingEntry = NX509CertificateEntry.make(
        null, new X509Certificate[] { cert }, key);
      
      // Create the parameters to sign with.
      NSigningParameters params = 
        NSigningParameters.make(
          new Date(((BAbsTime)notBeforeFE.saveValue()).getMillis()),  
          new Date(((BAbsTime)notAfterFE.saveValue()).getMillis()));
        
      // Loop through all selected extensions.
      for(int i=0; i<extensionPane.getExtensionCount(); i++)
      {
        // Only the extensions the user left ticked in the extension pane are copied into the
        // signing parameters.
        if( extensionPane.isSelected(i) ) 
          params.addExtension( extensionPane.getExtension(i) );
      }
      
      // Sign the CSR
      NX509Certificate newCert = CertUtils.signCertificate(csr, signingEntry, params);

      // Construct our certificate chain.
      X509Certificate[] caChain = store.getCertificateChain(alias);
      // The new certificate goes first, followed by the CA's stored chain in order. For a CA chain
      // of two certificates the array has three entries, with the new leaf at index 0.
      NX509Certificate nCaChain[] = new NX509Certificate[caChain.length+1];
      nCaChain[0] = newCert;
      for(int i=0; i<caChain.length; i++)
        nCaChain[i+1] = NX509Certificate.make(caChain[i]);

      // Write out the chain
      BFileChooser fc = BFileChooser.makeSave(getOwner());
      fc.addFilter(new ExtFileFilter(lex.getText("cert.extension.info"), "pem,p12,crt,cer,cert"));
      fc.setTitle(lex.getText("cert.signer.save.title"));
      // The suggested name reuses the CSR file's base name; for example, device.csr suggests
      // device.pem.
      fc.setDefaultFileName(baseFileName + ".pem");
      // Both this save chooser and the CSR open chooser start in the certs directory.
      String path = "file:/" + BCertsTable.getCertsDirectoryPath();
      fc.setCurrentDirectory(BOrd.make(path));

      // Lets see what they want to do...
      BOrd ord = fc.show();
      // Cancelling the save returns without closing the dialog, so the user can press OK again;
      // this signs the request again.
      if (ord==null) return;

      // Get the file
      BAbstractFile file = (BAbstractFile)ord.get();
      if (file!=null)
      {
        // Each certificate is written as its own PEM block, leaf first. Closing the writer flushes
        // it and closes the file stream.
        JcaPEMWriter pemWrt = new JcaPEMWriter(new OutputStreamWriter(file.getOutputStream()));
        for(int i=0; i<nCaChain.length; i++)
          pemWrt.writeObject(nCaChain[i].getCertificate());
        pemWrt.close();
      }
      
      // Close the signer dialog.
      close();
    }
    catch(UnrecoverableKeyException e) { badPassword(); }
    catch(Exception e) { e.printStackTrace(); close(); }
  }
  
  /**
   * Clears the rejected password and shows an error over the dialog, leaving it open for another
   * try.
   */
  private final void badPassword()
  {
    caPassword.getModel().setText("");
    BDialog.error(
      this,
      lex.getText("cert.signer.dialog.password.error.title"),
      lex.getText("cert.signer.dialog.password.error.message"));
  }

  public void doCancelButtonPressed(BWidgetEvent event)
  {
    close();
  }

  /**
   * Closing the window from its frame does the same as Cancel.
   */
  public void windowClosing(BWindowEvent event) 
  { 
    close();
  }

////////////////////////////////////////////////////////////////
// Fields 
////////////////////////////////////////////////////////////////

  ICryptoManagerEx mgr;
  /**
   * Obtained from the cert manager in the constructor. It supplies the CA aliases, certificates,
   * private keys and chains.
   */
  IKeyStore store;

  private BTextField csrFileText;
  BButton openBtn;
  private BLabel subject, subjectDN, keyAlg, keySize, sigAlg, sigSize, verified;
  BGridPane csrPane;
  BEdgePane csrPropPane;
  BEdgePane extensionsPane;
  private BAbsTimeFE notBeforeFE;
  private BAbsTimeFE notAfterFE;
  private BX509ExtensionPane extensionPane;
  private BTextDropDown ca;
  private BPasswordField caPassword;

  /**
   * Parsed by OpenCsrCommand and signed by doOkButtonPressed; it stays null until a CSR file is
   * read successfully.
   */
  NPKCS10CertificationRequest csr;
  /**
   * The opened CSR's file name without its extension, used to suggest the output file name.
   */
  String baseFileName;
  private BAbsTime notBefore, notAfter;
  private BButton okButton;
  protected BButton cancelButton;
   
////////////////////////////////////////////////////////////////
// BFileChooser.Command/CommandArtifact 
////////////////////////////////////////////////////////////////
 
  /**
   * Open a CSR for inspection.
   */
  protected class OpenCsrCommand extends Command
  {
    public OpenCsrCommand()
    {
      super(BCertificateSignerDialog.this, null, open, null, null);
    }
    
    /**
     * Reads only the first PEM object in the chosen file. A certification request fills in the
     * details, any other object shows a warning, and an empty file or a cancelled chooser changes
     * nothing. Exceptions are reported through CommandUtil, and null is returned on every path.
     */
    public CommandArtifact doInvoke()
    {
      try
      {
          // Let user select a CSR file
          BFileChooser fc = BFileChooser.makeOpen(getOwner());
          fc.addFilter(new ExtFileFilter(lex.getText("csr.extension.info"), "csr"));
          fc.setTitle(lex.getText("cert.signer.csr.select"));
          String path = "file:/" + BCertsTable.getCertsDirectoryPath();
          fc.setCurrentDirectory(BOrd.make(path));

          // Lets see what they want to do...
          BOrd ord = fc.show();
          if (ord==null) return null;

          // Get the selected CSR file.
          BAbstractFile file = (BAbstractFile)ord.get();
          if (file!=null)
          {
            // Get a reader for the the file.
            InputStreamReader InputStreamReader = new InputStreamReader(file.getInputStream());
            FriendlyPemReader pr = new FriendlyPemReader(InputStreamReader);
            PEMParser pemParser = new PEMParser(pr);
            try
            {
              // Get the Object from the file.
              Object obj = pemParser.readObject();
              if (obj!=null)
              {
                if (obj instanceof PKCS10CertificationRequest)
                {
                  PKCS10CertificationRequest req = (PKCS10CertificationRequest)obj;
                  // The request is rebuilt from its DER encoding as a JCA request so that
                  // NPKCS10CertificationRequest can wrap it.
                  JcaPKCS10CertificationRequest jcaReq = new JcaPKCS10CertificationRequest(req.getEncoded());
                  csr = NPKCS10CertificationRequest.make(jcaReq);
                  csrFileText.setText(file.toPathString());
                  baseFileName = FileUtil.getBase(file.getFileName());
                  subject.setText(csr.getSubject());
                  subjectDN.setText(csr.getSubjectDN().toString());
                  keyAlg.setText(csr.getKeyAlgorithm());
                  keySize.setText(""+csr.getKeySize());
                  sigAlg.setText(csr.getSignatureAlgorithm());
                  sigSize.setText(""+csr.getSignatureSize());
                  verified.setText(""+csr.verify());
                  csrPane.setVisible(true);
                  // Extensions are loaded with the flag set to true, and the extensions section is
                  // shown only when the CSR has at least one.
                  extensionPane.setExtensions(csr.getExtensions(), true); 
                  if (extensionPane.getExtensionCount()>0)
                    extensionsPane.setVisible(true);
                  else extensionsPane.setVisible(false);
                  // Centres the dialog again, because the newly visible panes change its size.
                  setBoundsCenteredOnOwner();
                }
                else
                {
                  BDialog.warning(
                    getOwner(), 
                    lex.getText("csr.selection.error.title"),
                    lex.getText("csr.selection.error.msg", new Object[] { file.getFileName() }));
                }
              }
            }
            finally
            {
              // Closing is best effort: a failure on close is swallowed so that it cannot replace
              // the result of the read.
              try { pemParser.close(); } catch(Exception e) {}
            }
              
          }
      }
      catch(Exception e)
      {
        CommandUtil.error(this, e);
      }
      return null;
    }
  }
 
////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public BCertificateSignerDialog()
    throws UnsupportedOperationException
  {
    // Fields are still initialised, but the dialog cannot be built without an owner, so this
    // constructor always throws.
    initFields();
    throw new UnsupportedOperationException();
  }
  
  public BCertificateSignerDialog(BWidget owner)
    throws Exception
  {
    this(owner, lex.getText("cert.signer.dialog.title"));
  }
  
  /**
   * initFields and the key store come first because buildBody reads the value labels, the default
   * dates and, through getCaAliases, the store. The default button is set last because okButton is
   * assigned only in buildButtons.
   */
  public BCertificateSignerDialog(BWidget owner, String title)
    throws Exception
  {
    super(owner, title);
    initFields();
    mgr = CertManagerFactory.getInstanceEx();
    store = mgr.getKeyStore();
    setContent(buildDialog());
    setDefaultButton(okButton);
  }

  private final void initFields()
  {
    subject = new BLabel("");
    subjectDN = new BLabel("");
    keyAlg = new BLabel("");
    keySize = new BLabel("");
    sigAlg = new BLabel("");
    sigSize = new BLabel("");
    verified = new BLabel("");
    baseFileName = null;
    // Both defaults are computed when the dialog is created, not when OK is pressed, so a dialog
    // left open keeps its original start time.
    notBefore = BAbsTime.now();
    // default validity of two years (730 days)
    notAfter = BAbsTime.make(Clock.millis()+63072000000L);
  }
}
