package com.tridium.platcrypto.ui;

import com.tridium.crypto.core.cert.NX509Certificate;
import com.tridium.crypto.core.io.ICoreKeyStore;
import com.tridium.crypto.core.util.FriendlyPemReader;
import com.tridium.platform.ui.util.BCommandEnablePolicy;
import com.tridium.platform.ui.util.CommandUtil;

import java.io.IOException;
import java.io.InputStreamReader;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Iterator;

import javax.baja.file.BIFile;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.Array;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.file.BFileChooser;
import javax.baja.ui.file.ExtFileFilter;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.openssl.EncryptionException;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.PasswordException;

/**
 * Trust Certificates ks widget.
 *
 */
public class BTrustCertsTable extends BCertsTable
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTrustCertsTable.class);

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public BTrustCertsTable()
    throws UnsupportedOperationException
  {
    // The no-argument constructor always throws, so this table can only be built around a key
    // store.
    throw new UnsupportedOperationException();
  }

  public BTrustCertsTable(final ICoreKeyStore mgr)
    throws Exception
  {
    super(mgr);
  }

////////////////////////////////////////////////////////////////
// BWidget
////////////////////////////////////////////////////////////////

  protected void initCommands()
  {
    getCommandBindings().setSupport(this);

    ViewCommand viewCmd = new ViewCommand();
    // View needs exactly one selected row and is also bound to double-click.
    addCommand(viewCmd,BCommandEnablePolicy.singleSelection);
    this.setDoubleClickCommand(viewCmd);

    // Delete works with any non-empty selection.
    addCommand(new DeleteCommand(),BCommandEnablePolicy.anySelection);

    // Import needs no selection, so it is always enabled.
    addCommand(new TrustImportCommand(),BCommandEnablePolicy.always);

    addCommand(new ExportCommand(),BCommandEnablePolicy.singleSelection);
  }

  protected class TrustImportCommand extends BCertsTable.ImportCommand
  {
    public CommandArtifact doInvoke()
    {
      try
      {
        BFileChooser c = BFileChooser.makeOpen(getOwner());
        c.setTitle(lex.getText("cert.import.chooser.title"));
        c.addFilter(new ExtFileFilter((lex.getText("cert.extension.info")),"pem,p12,crt,cer,cert"));
        // The chooser opens in the certificates directory by default.
        c.setCurrentDirectory(BOrd.make("file:/" + getCertsDirectoryPath())); // default to cert dir
        BOrd o = c.show();
        if (o == null)
        {
          return null;  // cancelled
        }

        BIFile file = (BIFile)o.get();
        if (file == null)
        {
          return null;
        }

        // Read in the contents of the file into an array of X509Certificate objects
        Array certs = new Array(X509Certificate.class);
        Object obj = null;

        InputStreamReader inStreamReader = new InputStreamReader(file.getInputStream());

        FriendlyPemReader fpr = new FriendlyPemReader(inStreamReader);
        PEMParser pr = new PEMParser(fpr);

        try
        {
          do
          {
            try
            {
              // readObject returns null at end of input, which ends the loop; each PEM block in
              // one file is read in turn.
              obj = pr.readObject();
              if (obj != null)
              {
                if (obj instanceof X509Certificate)
                {
                  certs.add(obj);
                }
                else if (obj instanceof X509CertificateHolder)
                {
                  // convert the BC certificate holder to a JCA certificate
                  certs.add(new JcaX509CertificateConverter().getCertificate((X509CertificateHolder)obj));
                }
                else if ((obj instanceof PEMKeyPair) || (obj instanceof PEMEncryptedKeyPair))
                {
                  // Private keys are skipped.
                }
                else
                {
                  // Any PEM object that is neither a certificate nor a key pair aborts the whole
                  // import before anything is saved.
                  throw new IOException("unsupported object type: " + obj.getClass().getName());
                }
              }
            }
            catch (PasswordException ex)
            {
              // No password, skip this PrivateKey, and move on to the next one if any.
              log.trace("skipping private key during trust store import");
              // A PasswordException leaves obj unset, so a non-null placeholder keeps the loop
              // reading instead of treating the failure as end of input.
              obj = new Object();
            }
          }
          while(obj != null);
        }
        finally
        {
          // Close errors are swallowed so they cannot hide an exception from the read loop.
          try { pr.close(); } catch (Exception e) {}
        }

        // Determine the initial alias
        String alias = file.getFileName();
        // Strips the extension and its dot from the file name, e.g. "root.pem" gives "root". This
        // assumes the name has an extension.
        alias = alias.substring(0, alias.length() - file.getExtension().length() - 1);

        // Go do the import
        importCertData(certs, null, alias);
        // Saves only after every certificate has been handled; a failure part way through skips
        // this save.
        mgr.save();
        // Reloads the table model so newly added entries show up.
        certModel().load();
      }
      catch (EncryptionException e)
      {
        // Decrypting a private key failed, usually because of a bad password; warn the user.
        BDialog.error(getOwner(), lex.get("cert.import.privatekey.badpassword"));
        return null;
      }
      catch (Exception e)
      {
        CommandUtil.error(this, e);
        return null;
      }
      return null;
    }

    /**
     * Do the actual dirty work of the import.
     * @param certs an Array of X509Certificate objects.
     * @param key not used for trust store imports.
     * @param alias the name under which to save this certificate. This can be null.
     */
    protected void importCertData(Array certs, PrivateKey key, String alias)
      throws Exception
    {
        // For each certificate...
        Iterator iter = certs.iterator();
        // Each certificate is checked and prompted for separately, so one file can add several
        // entries.
        while (iter.hasNext())
        {
          X509Certificate jcacert = (X509Certificate)iter.next();
          NX509Certificate cert = null;

          // Only root certificates may be imported into the trust store
          if (NX509Certificate.isSelfSigned(jcacert) == false)
            throw new IOException("certificate in the trust store must be root certificates");

          // Look for an existing entry for this cert
          String entryName = mgr.findCertificate(jcacert);
          // An existing entry name for the same certificate wins over the file-derived alias, so
          // re-importing defaults to the old name.
          if (entryName == null)
          {
            // Use the default name supplied
            entryName = alias;
          }

          // Go ask the user what name to use
          cert = NX509Certificate.make(jcacert);
          {
            // A null name means the user declined this certificate; it is skipped and the loop
            // goes on.
            String newName = BCertImportDialog.prompt(getOwner(), cert, entryName, false);


            // Continue on if they gave us a name
            if (newName != null)
            {
              // Save the cert
              mgr.setCertificateEntry(newName, jcacert);
            }
          }
        }
    }
  }

}
