/*
 * Shows the certificates in a key store manager (`mgr`, from `BCertsTable`) as a table, and wires
 * commands that act on the selected rows or on the whole store. Each command is an inner class. It
 * reads the selection through `certModel()`, calls `mgr`, and reports failures through dialogs or
 * `CommandUtil.error`. Certificate generation is asynchronous: the request id from `mgr` goes into
 * the shared `certGenRequests` map, and `checkCertMonitorThread` is called so the outcome can be
 * followed after the command returns. Import stores a chain as a key entry. The entry is
 * password-protected when its first certificate's basic constraints mark it as a CA, and has no
 * password otherwise.
 */
package com.tridium.platcrypto.ui;

import com.tridium.crypto.core.cert.NPKCS10CertificationRequest;
import com.tridium.crypto.core.cert.NX509Certificate;
import com.tridium.crypto.core.io.ICoreKeyStore;
import com.tridium.platform.ui.util.BCommandEnablePolicy;
import com.tridium.platform.ui.util.CommandUtil;

import java.io.OutputStreamWriter;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;

import javax.baja.file.BIFile;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.Array;
import javax.baja.security.BPassword;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.file.BFileChooser;
import javax.baja.ui.file.ExtFileFilter;
import javax.baja.ui.pane.BConstrainedPane;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

public class BLocalCertsTable
  extends BCertsTable
{

////////////////////////////////////////////////////////////////
// Variables
////////////////////////////////////////////////////////////////

   public static final Type TYPE = Sys.loadType(BLocalCertsTable.class);

   public Type getType() { return TYPE; }

/////////////////////////////////////////////////////////////////
// Construction
/////////////////////////////////////////////////////////////////

   public BLocalCertsTable()
      throws UnsupportedOperationException
   {
      super();
      // The table cannot work without a key store manager, so the no-argument form always fails;
      // use the `ICoreKeyStore` constructor.
      throw new UnsupportedOperationException();
   }

   public BLocalCertsTable(ICoreKeyStore mgr)
      throws Exception
   {
      super(mgr);
   }

  /**
   * Each command is registered with the selection policy that enables it, and View doubles as the
   * row double-click action. The enabled states are computed once, after every command is in
   * place.
   */
  protected void initCommands()
  {
     getCommandBindings().setSupport(this);
     Command viewCmd = new ViewCommand();
     addCommand(viewCmd, BCommandEnablePolicy.singleSelection);
     setDoubleClickCommand(viewCmd);
     addCommand(new NewCommand(), BCommandEnablePolicy.always);
     addCommand(new CsrCommand(), BCommandEnablePolicy.singleSelection);
     addCommand(new DeleteCommand(), BCommandEnablePolicy.anySelection);
     addCommand(new LocalImportCommand(), BCommandEnablePolicy.always);
     addCommand(new ExportCommand(), BCommandEnablePolicy.singleSelection);
     addCommand(new ResetCommand(), BCommandEnablePolicy.always);
     setCommandEnabledStates();
  }

  /**
   * New Command
   */
  protected class NewCommand
          extends Command
  {
     public NewCommand()
     {
        super(BLocalCertsTable.this, lex, "cert.button.new");
     }

     public CommandArtifact doInvoke()
     {
        // Generation is refused with a warning whenever `mgr` reports it cannot generate a
        // certificate; otherwise the self-signed dialog is opened through `certGenRequest`.
        if(!mgr.canGenerateCertificate())
           BDialog.open(getParentWidget(), lex.getText("station.running.dialog.title"), lex.getText("station.running.dialog.message"), 1, BDialog.WARNING_ICON, (String)null);
        else
           certGenRequest(getOwner());
        return null;
     }
  }

  /**
   * CSR Command
   */
  protected class CsrCommand
          extends Command
  {
     public CsrCommand()
     {
        super(BLocalCertsTable.this, lex, "cert.button.csr");
     }

     public CommandArtifact doInvoke()
     {
        try
        {
           // The command is enabled only for a single selection, so `getRow` is the one row to act
           // on.
           int row = certModel().getSelection().getRow();
           // The user reviews the request against the entry's first certificate; any negative
           // answer ends the command without writing anything.
           if(!BCertRequestDialog.request(getOwner(), certModel().cert(row).getCertificate(0))) {return null;}
           String alias = certModel().cert(row).getAlias();
           PrivateKey key;
           String pwd = null;
           try
           {
              // Reading the key with no password tests whether one is needed.
              // `UnrecoverableKeyException` leads to a prompt, and otherwise `pwd` stays null for
              // `generateCSR`.
              key = (PrivateKey)mgr.getKey(alias, null);
           }
           catch(UnrecoverableKeyException e)
           {
              BPassword password = BPasswordPromptDialog.open(getOwner(), lex.getText("cert.pkey.dialog.title"), lex.getText("cert.pkey.dialog.info"));
              // Cancelling the prompt aborts the CSR.
              if(password == null) {return null;}
              pwd = password.getValue();
           }

           NPKCS10CertificationRequest npkcs10CertificationRequest = mgr.generateCSR(alias, pwd);
           // A null request from `mgr` ends the command silently, with no file chooser shown.
           if(npkcs10CertificationRequest == null) {return null;}
           BFileChooser chooser = BFileChooser.makeSave(getOwner());
           chooser.addFilter(new ExtFileFilter(lex.getText("csr.extension.info"), "csr"));
           chooser.setTitle((lex.getText(lex.getText("csr.filechooser.dialog.title"))));
           chooser.setDefaultFileName(alias + ".csr");
           // The chooser starts in the certificates directory, with a default name such as
           // `myhost.csr` for alias `myhost`.
           chooser.setCurrentDirectory(BOrd.make("file:/" + getCertsDirectoryPath()));
           // A null ORD means the user cancelled the save, so nothing is written.
           BOrd ord = chooser.show();
           if(ord != null)
           {
              BIFile file = (BIFile)ord.get();
              // The DER encoding of the request is re-wrapped as a `JcaPKCS10CertificationRequest`
              // so the PEM writer emits it as text. Closing the writer flushes and closes the file
              // stream.
              JcaPEMWriter writer = new JcaPEMWriter(new OutputStreamWriter(file.getOutputStream()));
              writer.writeObject(new JcaPKCS10CertificationRequest((npkcs10CertificationRequest.getRequest()).getEncoded()));
              writer.close();
              BConstrainedPane panel = new BConstrainedPane(new BLabel(lex.getText("csr.generate.complete")));
              panel.setMinWidth(200);
              BDialog.info(getOwner(), lex.getText("csr.extension.info"), panel);
           }
           return null;
        }
        catch(Exception e)
        {
           // Any failure, including key store and file errors, is shown to the user rather than
           // propagated.
           CommandUtil.error(this, e);
           return null;
        }
     }
  }

  /**
   * Import Command
   */
  protected class LocalImportCommand
          extends BCertsTable.ImportCommand
  {
     /**
      * Stores an imported chain under an alias chosen by the user, with `key` possibly null when
      * the imported data held no private key. If the first certificate is already in the store,
      * its alias is offered for reuse. Otherwise the suggested alias is offered, must be
      * non-blank, and may only replace an entry whose public key matches. For example, a non-CA
      * leaf with no supplied key has its key looked up under the alias with no password, and a
      * warning is shown if none exists.
      */
     protected void importCertData(Array x509Cer, PrivateKey key, String alias)
             throws Exception
     {
        X509Certificate[] certificateAry = (X509Certificate[])x509Cer.trim();
        // An empty chain is reported and nothing is stored.
        if(certificateAry.length <= 0)
        {
           BDialog.warning(getOwner(),
                   lex.get("cert.import.certificate.missing.title"),
                   lex.get("cert.import.certificate.missing.msg"));
           return;
        }
        // cert chain is not empty
        X509Certificate ca = certificateAry[0];
        // Only the first certificate drives the prompt and the CA test; the whole chain is stored.
        NX509Certificate npc = NX509Certificate.make(ca);
        // `findCertificate` yields the alias already holding this certificate, or null when it is
        // new.
        String existingAlias = mgr.findCertificate((X509Certificate)x509Cer.get(0));
        if(existingAlias != null)     // the cert is already in the keystore
        {
           alias = BCertImportDialog.prompt(getOwner(), npc, existingAlias, true);
           // A null alias means the user cancelled the import.
           if(alias == null) {return;}

           // `getBasicConstraints` returns -1 for a non-CA certificate and the path length limit
           // (zero or more) for a CA.
           if(npc.getCertificate().getBasicConstraints() >= 0)
           {
              // The one password both unlocks any existing key under the alias and protects the
              // rewritten entry.
              BPassword password = BPrivateKeyPasswordDialog.open(getOwner());
              if(password == null) {return;}
              if(key == null)
              {
                 // The key is only looked up when the imported data did not carry one.
                 key = (PrivateKey)mgr.getKey(alias, password.getValue().toCharArray());
                 if(key == null)
                 {
                    BDialog.warning(getOwner(),
                            lex.get("cert.import.privatekey.missing.title"),
                            lex.get("cert.import.privatekey.missing.msg"));
                    return;
                 }
              }
              mgr.setKeyEntry(alias, key, password.getValue().toCharArray(), certificateAry);
           }
           else
           {
              if(key == null)
              {
                 // Unlike the new-alias branch below, a failing lookup here propagates to the
                 // caller instead of becoming the missing-key warning.
                 key = (PrivateKey)mgr.getKey(alias, null);
                 if(key == null)
                 {
                    BDialog.warning(getOwner(),
                            lex.get("cert.import.privatekey.missing.title"),
                            lex.get("cert.import.privatekey.missing.msg"));
                    return;
                 }
              }
              mgr.setKeyEntry(alias, key, null, certificateAry);
           }
        }
        else
        {
           alias = BCertImportDialog.prompt(getOwner(), npc, alias, false);
           if(alias == null) {return;}
           // A blank alias is rejected before any key store lookup.
           if(alias.trim().length() <= 0)
           {
              BDialog.warning(getOwner(),
                      lex.get("cert.import.alias.missing.title"),
                      lex.get("cert.import.alias.missing.msg"));
              return;
           }

           // Reusing an alias is allowed only when the stored certificate has the same public key,
           // so the entry's private key still matches the new chain.
           X509Certificate existing = mgr.getCertificate(alias);
           if(existing != null)     // the alias already exists ...
           {
              if(!existing.getPublicKey().equals(npc.getPublicKey()))
              {
                 BDialog.warning(getOwner(),
                         lex.get("cert.import.privatekey.mismatch.title"),
                         lex.get("cert.import.privatekey.mismatch.msg"));
                 return;
              }
           }


           if(npc.getCertificate().getBasicConstraints() >= 0)
           {
              BPassword password = BPrivateKeyPasswordDialog.open(getOwner());
              if(password == null) {return;}
              if(key == null)
              {
                 key = (PrivateKey)mgr.getKey(alias, password.getValue().toCharArray());
                 if(key == null)
                 {
                    BDialog.warning(getOwner(),
                            lex.get("cert.import.privatekey.missing.title"),
                            lex.get("cert.import.privatekey.missing.msg"));
                    return;
                 }
              }
              mgr.setKeyEntry(alias, key, password.getValue().toCharArray(), certificateAry);
           }
           else
           {
              if(key == null)
              {
                 try
                 {
                    // lookup failures are ignored; a missing key is reported below
                    key = (PrivateKey)mgr.getKey(alias, null);
                 }
                 catch(Exception ignored)
                 {
                 }
                 if(key == null)
                 {
                    BDialog.warning(getOwner(),
                            lex.get("cert.import.privatekey.missing.title"),
                            lex.get("cert.import.privatekey.missing.msg"));
                    return;
                 }
              }
              mgr.setKeyEntry(alias, key, null, certificateAry);
           }
        }
     }
  }

  /**
   * Reset Command
   */
  protected class ResetCommand
          extends Command
  {
     public ResetCommand()
     {
        super(BLocalCertsTable.this, lex, "cert.button.reset");
     }

     public CommandArtifact doInvoke()
     {
        try
        {
           // Only the confirm result 4 proceeds; any other answer leaves the store untouched.
           if(4 == BDialog.confirm(BLocalCertsTable.this, lex.getText("cert.reset.dialog.title"), lex.getText("cert.reset.dialog.info"), 12))
           {
              // This check comes before deletion, so nothing is lost when generation is
              // unavailable.
              if(!mgr.canGenerateCertificate())
              {
                 BDialog.open(getParentWidget(), lex.getText("station.running.dialog.title"), lex.getText("station.running.dialog.message"), 1, BDialog.WARNING_ICON, (String)null);
                 return null;
              }
              // Every alias is collected first, so one `deleteEntries` call empties the whole
              // store.
              Enumeration e = mgr.aliases();
              ArrayList aliasList = new ArrayList();
              while(e.hasMoreElements()) {
                 aliasList.add((String)e.nextElement());
              }
              // delete all entries, then request a new self-signed certificate
              mgr.deleteEntries((String[])aliasList.toArray(new String[0]));
              // The deletion is saved and the table reloaded before generation, so the empty store
              // is kept even if generation then fails.
              mgr.save();
              certModel().load();

              // Validity runs from now to the same instant one calendar year later.
              Calendar cal = Calendar.getInstance();
              Date notBefore = cal.getTime();
              cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) + 1);
              Date notAfter = cal.getTime();
              String alias = "tridium", subject = "CN=NiagaraAX,O=Tridium,C=US", subjectupn = null, subjectalt = null;
              int ks_index = 2048;
              // This check is repeated after the store has been emptied and saved; if it fails
              // now, the store stays empty.
              if(!mgr.canGenerateCertificate())
              {
                 BDialog.open(getParentWidget(), lex.getText("station.running.dialog.title"), lex.getText("station.running.dialog.message"), 1, BDialog.WARNING_ICON, (String)null);
                 return null;
              }

              int id = mgr.generateSelfSignedCert(alias, subject, notBefore, notAfter, ks_index, 160, subjectupn, subjectalt);
              // An id of -1 marks a failed request; any other id is tracked until the monitor
              // reports completion.
              if(id != -1)
              {
                 CertGenRequest request = new CertGenRequest(id, alias);
                 certGenRequests.put(id, request);
                 checkCertMonitorThread();
                 BDialog.info(getOwner(), lex.get("cert.generate.notify.msg"));
              }
              else
              {
                 log.message("cert generation failed for " + alias);
                 // Failure is logged and also shown to the user with the alias filled into the
                 // message.
                 BLocalCertsTable.this.notify(lex.get("cert.generate.title"), failedIcon, lex.get("cert.generate.failed"), lex.getText("cert.generate.failed.msg", new String[] {alias}));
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
// Implementation
////////////////////////////////////////////////////////////////

  private void certGenRequest(BWidget parent)
  {
     // The dialog returns null when cancelled. Otherwise the request is registered by its id so
     // the monitor thread can pick it up, and the user is told generation has started.
     CertGenRequest req = BSelfSignedDialog.show(parent, mgr);
     if(req != null)
     {
        certGenRequests.put(req.getRequestId(), req);
        checkCertMonitorThread();
        BDialog.info(parent, lex.get("cert.generate.notify.msg"));
     }
  }
}
