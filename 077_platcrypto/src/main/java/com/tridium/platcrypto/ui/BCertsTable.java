/*
 * Shows the certificates of an ICoreKeyStore in a table and offers commands that view an entry,
 * export it to a PEM file, import certificates and a key from a file, and delete selected entries.
 * CertModel copies the store's entries into an array on each load, and each column reads the first
 * certificate of an entry's chain. Import and delete write to the store, save it and reload the
 * model. A CertGenMonitor thread polls the store for pending certificate-generation requests kept
 * in certGenRequests, shows a notification on success or failure, and reloads. Subclasses supply
 * initCommands and the import handling, and read-only mode keeps import and delete disabled.
 */
package com.tridium.platcrypto.ui;

import com.tridium.crypto.core.cert.NX509Certificate;
import com.tridium.crypto.core.cert.NX509CertificateEntry;
import com.tridium.crypto.core.io.ICoreKeyStore;
import com.tridium.crypto.core.util.FriendlyPemReader;
import com.tridium.nre.util.PlatformUtil;
import com.tridium.platform.ui.util.BCommandBoundTable;
import com.tridium.platform.ui.util.CommandBindings;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.ui.theme.Theme;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Iterator;

import javax.baja.file.BIFile;
import javax.baja.gx.BImage;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.net.NotConnectedException;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.IntHashMap;
import javax.baja.nre.util.SortUtil;
import javax.baja.security.BPassword;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.file.BFileChooser;
import javax.baja.ui.file.ExtFileFilter;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.table.DynamicTableModel;
import javax.baja.ui.table.TableModel;
import javax.baja.util.Lexicon;
import javax.baja.workbench.util.BNotifyPane;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.EncryptionException;
import org.bouncycastle.openssl.PEMDecryptorProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.PasswordException;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMEncryptorBuilder;

/**
 * Table for common capabilities managing a self signed certificate.
 *
 */
public abstract class BCertsTable extends BCommandBoundTable
  implements CommandBindings.Support
{
////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

//////////////////////////////
// Table columns
//////////////////////////////
  public static final Type TYPE = Sys.loadType(BCertsTable.class);
  /**
   * Column indexes used by CertModel's getColumnName and getValueAt; the constructor passes only
   * columns 0, 2, 4, 5, 6 and 9 (alias, subject, not after, key algorithm, key size, valid) to its
   * DynamicTableModel.
   */
  public static final int COL_ALIAS       = 0;
  public static final int COL_ISSUER      = 1;
  public static final int COL_SUBJECT     = 2;
  public static final int COL_NOT_BEFORE  = 3;
  public static final int COL_NOT_AFTER   = 4;
  public static final int COL_KEY_ALG     = 5;
  public static final int COL_KEY_SIZE    = 6;
  public static final int COL_SIG_ALG     = 7;
  public static final int COL_SIG_SIZE    = 8;
  public static final int COL_VALID       = 9;
  public static final int COL_SELF_SIGNED = 10;

//////////////////////////////
// Static Public/Protected Fields
//////////////////////////////
  protected static Log log = Log.getLog("crypto");
  public static final Lexicon lex = Lexicon.make("platCrypto");
  public static final ExtFileFilter PEM_FILTER = new ExtFileFilter("", "pem,crt,cer");
  /**
   * Absolute path of the certManagement directory with forward slashes and no leading slash; it is
   * null until initCertDirectory runs, and the export and import commands read this field
   * directly, so they rely on the constructor having set it.
   */
  private static String certsDirectoryPath = null;
  /**
   * Row icons: high for trust tables and certificates that are not self-signed, medium for
   * self-signed ones, low when the certificate could not be inspected.
   */
  static final BImage securityHigh = BImage.make(lex.get("security.high.x16.icon", "module://icons/x16/security-high.png"));
  static final BImage securityMedium = BImage.make(lex.get("security.medium.x16.icon", "module://icons/x16/security-medium.png"));
  static final BImage securityLow = BImage.make(lex.get("security.low.x16.icon", "module://icons/x16/security-low.png"));
  /**
   * jobIcon heads every notify popup; successIcon and failedIcon mark the result of a
   * certificate-generation request.
   */
  static final BImage jobIcon = BImage.make("module://icons/x16/doc.png");
  static final BImage successIcon = BImage.make("module://icons/x16/job/success.png");
  static final BImage failedIcon = BImage.make("module://icons/x16/job/failed.png");
  static final BImage unknownIcon = BImage.make("module://icons/x16/job/unknown.png");

//////////////////////////////
// Private/Protected Fields
//////////////////////////////
  protected IntHashMap certGenRequests = new IntHashMap();
  /**
   * Replaced by checkCertMonitorThread whenever the previous thread is missing or has finished.
   */
  protected CertGenMonitor certGenMonitor = null;
  /**
   * The store backing the table; the constructor hands the same instance to CertModel.
   */
  protected ICoreKeyStore mgr = null;
  /**
   * Checked by setBoundCommandEnabled to keep the import and delete commands disabled.
   */
  protected boolean readonly = false;

  ////////////////////////////////////////////////////////////////
  // Class loading utilities for Baja Objects
  ////////////////////////////////////////////////////////////////

  static Class classForName(String className, boolean isPrimitive)
  {
    try
    {
      Class resultClass;

      // Class.forName takes the binary name, so an array descriptor such as
      // "[Ljava.security.cert.X509Certificate;" loads the array class; a missing class is rethrown
      // as NoClassDefFoundError.
      resultClass = Class.forName(className);
      // For an array descriptor, getComponentType yields the element class, e.g. X509Certificate;
      // for a non-array name it yields null, so isPrimitive false is meant only for descriptors.
      if (!isPrimitive)
        resultClass = resultClass.getComponentType();
      return resultClass;

    }
    catch (ClassNotFoundException cnfe)
    {
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }

////////////////////////////////////////////////////////////////
// BComponent
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  
  public void load()
    throws Exception
  {
    // Re-reads every entry from the store and refreshes the table.
    certModel().load();
  }

  private static final void initCertDirectory()
  {
    File certDir;
    File home = Sys.getBajaHome();
    // Under an applet install the Baja home is two directories deeper, so the certificate
    // directory is placed two levels up.
    if (home.getPath().contains("wbapplet"))
    {
      home = home.getParentFile().getParentFile();
    }
    certDir = new File(home, "certManagement");
    // The mkdir result is not checked; an existing directory is simply reused.
    certDir.mkdir();
    // Backslashes become forward slashes, and a leading slash goes, so the path can be appended
    // to "file:/" to build an ord (on Windows and on other systems alike).
    certsDirectoryPath = certDir.getAbsolutePath().replace("\\","/").replaceFirst("^/+", "");
  }

  protected static String getCertsDirectoryPath()
  {
    // Computed once on first use and cached in the static field afterwards.
    if (certsDirectoryPath == null)
      initCertDirectory();

    return certsDirectoryPath;
  }

  /**
   * Called from the constructor, so it runs before a subclass's own field initializers and
   * constructor body.
   */
  protected abstract void initCommands();
  
  /**
   * Unwraps the DynamicTableModel the constructor installed to reach its CertModel root; the cast
   * fails if another model has been set.
   */
  protected CertModel certModel() { return (CertModel)((DynamicTableModel)getModel()).getRootModel(); }
  
  public boolean isReadonly() { return readonly; }
  
  public void setReadonly(boolean readonly)
  {
    // The flag is stored first so that recomputing enabled states sees the new value.
    this.readonly = readonly;
    setCommandEnabledStates();
  }

////////////////////////////////////////////////////////////////
// CommandBindings.Support
////////////////////////////////////////////////////////////////

  @Override
  public void setBoundCommandEnabled(Command command, boolean enable)
  {
    // Import and delete commands, including subclasses of them, stay disabled in read-only mode
    // whatever is asked; every other command follows enable.
    if (readonly && (command instanceof ImportCommand || command instanceof DeleteCommand))
      command.setEnabled(false);
    else
      command.setEnabled(enable);
  }

////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////
  
  protected synchronized void checkCertMonitorThread()
  {
    // Synchronized so two callers cannot start two monitors; the monitor ends once certGenRequests
    // is empty after a pass, so a request should be in the map before this is called or the new
    // thread may stop after one pass.
    if ((certGenMonitor == null) || (!certGenMonitor.isAlive()))
    {
      certGenMonitor = new CertGenMonitor();
      certGenMonitor.start();
    }
  }

  /**
   * Builds a three-row popup: the command title in bold beside the job icon, the message beside
   * the given icon, and the submessage in the shadow color.
   */
  protected void notify(String cmdTitle, BImage image, String message, String submessage)
  {
    BLabel cmdMessage = new BLabel(jobIcon, cmdTitle);
    cmdMessage.setFont(Theme.widget().getBoldText());
    BLabel head = new BLabel(image, message);
    BLabel sub = new BLabel(submessage);
    sub.setForeground(Theme.widget().getControlShadow());
    BGridPane bgp = new BGridPane(1);
    bgp.add(null, cmdMessage);
    bgp.add(null, head);
    bgp.add(null, sub);
    BNotifyPane note = new BNotifyPane();
    note.setCenter(bgp);
    note.open();
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////
  
  public BCertsTable()
    throws UnsupportedOperationException
  {
    // A key store is required, so the no-argument form always fails.
    throw new UnsupportedOperationException();
  }

  public BCertsTable(ICoreKeyStore mgr) throws Exception
  {
    // The model starts empty: getRowCount is zero until load fills the entry array.
    super(new DynamicTableModel(new CertModel(mgr), new int[] {0, 2, 4, 5, 6, 9}));
    this.mgr = mgr;
    // Commands are created before the certificate directory is initialised.
    initCommands();
    initCertDirectory();
  }

////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////
//////////////////////////////
// Certificate Table Model
//////////////////////////////
  
  protected static class CertModel extends TableModel
  {
    protected ICoreKeyStore mgr;
    /**
     * Entries of type NX509CertificateEntry in current display order; null before the first load
     * and replaced by a new array on each load.
     */
    protected Array certs;
  
    public BImage getRowIcon(int row)
    {
      // Trust tables always show the high icon; other tables judge by whether the first
      // certificate of the entry's chain is self-signed.
      if (getTable() instanceof BTrustCertsTable)
      {
        return securityHigh;
      }
      else
      {
        try
        {
          boolean isSelfSigned = cert(row).getCertificate(0).isSelfSigned();
          if (isSelfSigned)
          {
            return securityMedium;
          }
          else
          {
            return securityHigh;
          }
        }
        catch (Exception ex)
        {
          // Any failure reading the certificate falls back to the low icon instead of breaking row
          // rendering.
          ex.printStackTrace();
          return securityLow;
        }
      }
    }
    
    public void load()
      throws Exception
    {
      // Copies the store's enumeration into a fresh array, so the rows show a snapshot until the
      // next load.
      Enumeration en = mgr.getCertificates();
  
      certs = new Array(certEntryClass);
      while (en.hasMoreElements())
        certs.add(en.nextElement());
  
      updateTable(true);
    }
  
    /**
     * Eleven columns, matching the COL_ indexes 0 to 10.
     */
    public int getColumnCount() { return 11; }
  
    public String getColumnName(int col)
    {
      switch (col)
      {
        case COL_ALIAS: return lex.getText("cert.field.alias");
        case COL_ISSUER: return lex.getText("cert.field.issuedBy");
        case COL_SUBJECT: return lex.getText("cert.field.subject");
        case COL_NOT_BEFORE: return lex.getText("cert.field.notBefore");
        case COL_NOT_AFTER: return lex.getText("cert.field.notAfter");
        case COL_KEY_ALG: return lex.getText("cert.field.keyAlgorithm");
        case COL_KEY_SIZE: return lex.getText("cert.field.keySize");
        case COL_SIG_ALG: return lex.getText("cert.field.signatureAlgorithm");
        case COL_SIG_SIZE: return lex.getText("cert.field.signatureSize");
        case COL_VALID: return lex.getText("cert.field.valid");
        case COL_SELF_SIGNED: return lex.getText("cert.field.selfSigned");
        default: throw new IndexOutOfBoundsException();
      }
    }
    
    public boolean isColumnSortable(int i) { return true;  }
    
    public synchronized void sortByColumn(int col, boolean ascending)
    {
      // keys holds this column's value for each row and vals the entries in the same row order;
      // SortUtil.sort reorders both together, e.g. aliases "b","a" ascending put the "a" entry
      // first.
      Object[] keys = getColumnValues(col);
      Object[] vals = certs.trim();
  
      SortUtil.sort(keys, vals, ascending);
      
      // The array is rebuilt from the sorted entries, so later cert(row) calls follow the new
      // order.
      certs.clear();
      certs.addAll(vals);
    }
    
    public int getRowCount()
    {
      return certs != null ? certs.size() : 0;
    }
    
    /**
     * Rows index the current order of the array, which sorting changes.
     */
    public NX509CertificateEntry cert(int row) { return (NX509CertificateEntry)certs.get(row); }

    public Object getValueAt(int row, int col)
    {
      switch (col)
      {
        // Every column except the alias reads certificate 0 of the entry's chain.
        case COL_ALIAS: return cert(row).getAlias();
        case COL_ISSUER: return cert(row).getCertificate(0).getIssuer();
        case COL_SUBJECT: return cert(row).getCertificate(0).getSubject();
        case COL_NOT_BEFORE: return cert(row).getCertificate(0).getNotBefore();
        case COL_NOT_AFTER: return cert(row).getCertificate(0).getNotAfter();
        case COL_KEY_ALG: return cert(row).getCertificate(0).getKeyAlgorithm();
        // Key and signature sizes are returned as strings, not numbers.
        case COL_KEY_SIZE: return cert(row).getCertificate(0).getKeySize()+"";
        case COL_SIG_ALG: return cert(row).getCertificate(0).getSignatureAlgorithm();
        case COL_SIG_SIZE: return cert(row).getCertificate(0).getSignatureSize()+"";
        // Validity is computed again on every call; the self-signed column reuses the same true
        // and false texts as this column.
        case COL_VALID: return cert(row).getCertificate(0).checkValidity() ? lex.getText("cert.field.valid.true") : lex.getText("cert.field.valid.false");
        case COL_SELF_SIGNED: return cert(row).getCertificate(0).isSelfSigned() ? lex.getText("cert.field.valid.true") : lex.getText("cert.field.valid.false");
        default: throw new IndexOutOfBoundsException();
      }
    }
  
    public CertModel(ICoreKeyStore mgr)
    {
      this.mgr = mgr;
    }

    // static
  
    static Class classForName(String className, boolean isPrimitive)
    {
      try
      {
        Class resultClass;
  
        // Same helper as the outer class, needed here because the static certEntryClass
        // initializer uses it.
        resultClass = Class.forName(className);
        if (!isPrimitive)
          resultClass = resultClass.getComponentType();
        return resultClass;
      }
      catch (ClassNotFoundException e)
      {
        throw new NoClassDefFoundError(e.getMessage());
      }
    }
  
    /**
     * Element class NX509CertificateEntry taken from its array descriptor and used as the Array
     * component type; if the class cannot be loaded, CertModel fails to initialise with
     * NoClassDefFoundError.
     */
    static Class certEntryClass = classForName("[Lcom.tridium.crypto.core.cert.NX509CertificateEntry;", false);
  }
  
//////////////////////////////
// Export Command
//////////////////////////////

  protected class ExportCommand extends Command
  {
    final BCertsTable table;

    public ExportCommand()
    {
      super(BCertsTable.this, lex, "cert.button.export");
      table = BCertsTable.this;
    }

    public CommandArtifact doInvoke()
    {
      try
      {
        // Only the first selected row is exported.
        int row = table.getSelection().getRow();
        JcaPEMWriter pemWrtr = null;
        try
        {
          String certAlias = table.certModel().cert(row).getAlias();
          X509Certificate xCert = table.certModel().cert(row).getCertificate(0).getCertificate();
          NX509Certificate cert = NX509Certificate.make(xCert);
          // The chain can be null, in which case only the selected certificate is written.
          X509Certificate[] xCerts = table.mgr.getCertificateChain(certAlias);
          PrivateKey privKey = null;
          // 0: no private key, 1: key read without a password, 2: key could not be read without a password
          int status = 0;
          //Check and see if a private key exists for this certificate
          if (table.mgr.isKeyEntry(certAlias))
          {
            try
            {
              // A first attempt without a password; any exception means the key needs one, so
              // status becomes 2.
              privKey = (PrivateKey)table.mgr.getKey(certAlias, null);
              status = 1;
            }
            catch (Exception ex)
            {
              status = 2;
            }
          }
          BExportResponse res = BCertExportDialog.show(getOwner(), cert, status);
          // A null response means the dialog was cancelled, so nothing is written.
          if (res == null)
          {
            return null;
          }
          // A password is asked for only when the first read failed and the user chose to export
          // the key; a wrong password stops before any file is opened.
          if ((privKey == null) && res.getExportPrivateKey())
          {
            try
            {
              privKey = (PrivateKey)table.mgr.getKey(certAlias, res.getPrivateKeyPassword().getValue().toCharArray());
            }
            catch(Exception ex)
            {
              BDialog.error(getOwner(), lex.getText("cert.invalid.password.title"),
                lex.getText("cert.invalid.password.msg"));
              return null;
            }
          }
          BFileChooser fileChooser = BFileChooser.makeSave(getOwner());
          // Default file name is the alias plus ".pem", e.g. alias "server" gives "server.pem".
          String defaultName = certAlias+".pem";
          fileChooser.setCurrentDirectory(BOrd.make("file:/" + certsDirectoryPath));
          fileChooser.setDefaultFileName(defaultName);
          fileChooser.setTitle(lex.getText("cert.export.dialog.title"));
          fileChooser.addFilter(new ExtFileFilter(lex.getText("cert.extension.info"), "pem"));
          BOrd pickedFileOrd = fileChooser.show();
          if (pickedFileOrd == null)
          {
            return null;
          }
          BIFile pickedFile = (BIFile)pickedFileOrd.get();
          // The writer wraps the chosen file's output stream and is closed in the finally block on
          // every path after this.
          pemWrtr = new JcaPEMWriter(new OutputStreamWriter(pickedFile.getOutputStream()));
          // The private key is written before the certificates, so the file holds the key first
          // and then the chain.
          if (res.getExportPrivateKey())
          {
            if (res.getEncryptPrivateKey())
            {
              //either reuse the password entered for the private key or use the separately entered one
              BPassword tempPassword = null;
              if (res.getReusePassword())
              {
                tempPassword = res.getPrivateKeyPassword();
              }
              else
              {
                tempPassword = res.getPrivateKeySavedPassword();
              }
              // The key is encrypted with AES-256-CBC using a fresh SecureRandom and the Bouncy
              // Castle provider.
              JcePEMEncryptorBuilder encryptorBldr = new JcePEMEncryptorBuilder("AES-256-CBC");
              encryptorBldr.setSecureRandom(new SecureRandom());
              encryptorBldr.setProvider(new BouncyCastleProvider());
              pemWrtr.writeObject(privKey, encryptorBldr.build(tempPassword.getValue().toCharArray()));
            }
            else
            {
              pemWrtr.writeObject(privKey);
            }
          }
          if (res.getExportCert())
          {
            if (xCerts != null)
            {
              // The chain is written in the order the store returns it, starting at index 0.
              for (int i = 0; i < xCerts.length; i++)
              {
                pemWrtr.writeObject(xCerts[i]);
              }
            }
            else
            {
              pemWrtr.writeObject(xCert);
            }
          }
        }
        catch (Exception ex)
        {
          // Any failure while reading or writing shows the export error and returns before the
          // success message.
          BDialog.error(getOwner(), lex.getText("cert.export.error.title"),
            lex.getText("cert.export.error.msg"), ex);
          ex.printStackTrace();
          return null;
        }
        finally
        {
          if (pemWrtr != null)
          {
            pemWrtr.close();
          }
        }
        // Reached only when nothing failed and no step was cancelled.
        BDialog.message(getOwner(), lex.getText("cert.export.success.title"), lex.getText("cert.export.success.msg"));
        return null;
      }
      catch (Exception e)
      {
        // Catches failures outside the inner block, such as getting the selection or closing the
        // writer.
        CommandUtil.error(this, e);
        return null;
      }
    }
  }

//////////////////////////////
// View Command
//////////////////////////////

  protected class ViewCommand extends Command
  {
    final BCertsTable table;

    public ViewCommand()
    {
      super(BCertsTable.this, lex, "cert.button.view");
      table = BCertsTable.this;
    }

    public CommandArtifact doInvoke()
    {
      try
      {
        // Opens the view dialog on the first selected row's entry; any exception is reported
        // through CommandUtil.
        int row = table.certModel().getSelection().getRow();

        BCertEntryViewDialog.show(table, table.certModel().cert(row));
      }
      catch (Exception e)
      {
        CommandUtil.error(this, e);
      }
      return null;
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  // Cert Gen Request List
  ///////////////////////////////////////////////////////////////////////////
  
  static class CertGenRequest
  {
    /**
     * requestId is the id the store uses to report generation status; submitted holds the ticks at
     * construction for the monitor's one-hour check.
     */
    private int requestId = -1;
    private String alias;
    private long submitted = 0;
    
    public int getRequestId() { return requestId; }
    public String getAlias() { return alias; }
  
    public CertGenRequest(int requestId, String alias)
    {
      this.requestId = requestId;
      this.alias = alias;
      this.submitted = PlatformUtil.ticks();
    }
  }
  
  ///////////////////////////////////////////////////////////////////////////
  // CertGenMonitor
  ///////////////////////////////////////////////////////////////////////////
  
  protected class CertGenMonitor extends Thread
  {
    final BCertsTable table;

    public void run()
    {
      // Each pass checks every pending request, then sleeps 2.5 seconds; the loop ends once a pass
      // leaves the map empty.
      do
      {
        for (Iterator iter = table.certGenRequests.iterator(); iter.hasNext(); )
        {
          try
          {
            CertGenRequest cgr = (CertGenRequest)iter.next();
            // Status -1 means failed and 2 means succeeded; both remove the request and notify,
            // and any other value keeps it pending.
            int status = table.mgr.getCertGenerationStatus(cgr.requestId);
            if (status == -1)
            {
              table.certGenRequests.remove(cgr.requestId);
              log.message("cert generation failed for "+cgr.getAlias());
              table.notify(lex.get("cert.generate.title"),
                failedIcon, lex.get("cert.generate.failed"),
                lex.getText("cert.generate.failed.msg", new String[] {cgr.getAlias()}));

            }
            else if (status == 2)
            {
              table.certGenRequests.remove(cgr.requestId);
              log.message("cert generation succeeded for "+cgr.getAlias());
              table.notify(lex.get("cert.generate.title"), successIcon,
                lex.get("cert.generate.success"), 
                lex.getText("cert.generate.success.msg", new String[] {cgr.getAlias()}));
              // Reloads so the newly generated entry appears in the table.
              table.certModel().load();
            }
            else
            {
              long now = PlatformUtil.ticks();
              // Example: a request submitted at tick t is still pending at t + 3,600,001, so the
              // model reloads; the request stays in the map, so this reload repeats on every pass
              // until the status becomes -1 or 2.
              if ((now - cgr.submitted) > (60L * 60L * 1000L)) // 60 minutes
                table.certModel().load();
            }
          }
          catch (NotConnectedException e)
          {
            // A lost connection ends the current pass; the thread still sleeps and retries while
            // requests remain.
            break;
          }
          catch (Exception e)
          {
            // Other errors are printed and the next request is checked.
            e.printStackTrace();
          }
        }

        // An interrupted sleep is ignored and polling carries on.
        try { Thread.sleep(2500); } catch (Exception e) { }

      } while (!table.certGenRequests.isEmpty());
    }
  
    public CertGenMonitor()
    {
      // The thread is named tCertGenMonitor and reads requests and the store through the enclosing
      // table.
      super("tCertGenMonitor");
      table = BCertsTable.this;
    }
  }
  
  ////////////////////////////////////////////////////////////////
  // Import Command
  ////////////////////////////////////////////////////////////////
  
  protected abstract class ImportCommand extends Command
  {
    final BCertsTable table;
    
    public ImportCommand()
    {
      super(BCertsTable.this, lex, "cert.button.import");
      table = BCertsTable.this;
    }
  
    public CommandArtifact doInvoke()
    {
      try
      {
        // Reads every object from the chosen file into a certificate list and at most one private
        // key, derives the alias from the file name, hands them to the subclass's importCertData,
        // then saves the store and reloads.
        BFileChooser chooser = BFileChooser.makeOpen(getOwner());
        chooser.setTitle(lex.getText("cert.import.chooser.title"));
        chooser.addFilter(new ExtFileFilter(lex.getText("cert.extension.info"),
          "pem,p12,crt,cer,cert"));
        chooser.setCurrentDirectory(BOrd.make("file:/" + certsDirectoryPath));
        BOrd newFileOrd = chooser.show();
        if (newFileOrd == null)
          return null;
        BIFile newFile = (BIFile)newFileOrd.get();
        if (newFile == null)
          return null;
        // Array whose component class is X509Certificate, resolved through the descriptor helper.
        Array certs = new Array(classForName("[Ljava.security.cert.X509Certificate;", false));
        String alias = "";
        PrivateKey key = null;
        InputStreamReader isr = new InputStreamReader(newFile.getInputStream());
        FriendlyPemReader fpr = new FriendlyPemReader(isr);
        PEMParser pemPrsr = new PEMParser(fpr);
        Object certOrKeyOrWhatever;
        try
        {
          // readObject returns null at the end of the input, which ends the loop.
          while ((certOrKeyOrWhatever = pemPrsr.readObject()) != null)
          {
            if (certOrKeyOrWhatever instanceof X509Certificate)
            {
              certs.add(certOrKeyOrWhatever);
            }
            else if (certOrKeyOrWhatever instanceof X509CertificateHolder)
            {
              // Certificate holders are converted so the list holds only X509Certificate objects.
              X509Certificate xcert = new JcaX509CertificateConverter().getCertificate((X509CertificateHolder)certOrKeyOrWhatever);
              certs.add(xcert);
            }
            else if (certOrKeyOrWhatever instanceof PrivateKey)
            {
              // A second private key in any form aborts the import with an IOException, which
              // CommandUtil reports.
              if (key != null) throw new IOException("can't import multiple private keys from one file");
              key = (PrivateKey)certOrKeyOrWhatever;
            }
            else if (certOrKeyOrWhatever instanceof KeyPair)
            {
              if (key != null) throw new IOException("can't import multiple private keys from one file");
              key = ((KeyPair)certOrKeyOrWhatever).getPrivate();
            }
            else if (certOrKeyOrWhatever instanceof PEMKeyPair)
            {
              if (key != null) throw new IOException("can't import multiple private keys from one file");
              key = new JcaPEMKeyConverter().setProvider(new BouncyCastleProvider()).getPrivateKey(((PEMKeyPair)certOrKeyOrWhatever).getPrivateKeyInfo());
            }
            else if (certOrKeyOrWhatever instanceof PEMEncryptedKeyPair)
            {
              if (key != null) throw new IOException("can't import multiple private keys from one file");
              // The password for an encrypted key pair comes from a PrivateKeyPasswordFinder for
              // this command's owner; a wrong one surfaces as PasswordException or
              // EncryptionException, and both show the bad-password error.
              PEMDecryptorProvider decProv = new JcePEMDecryptorProviderBuilder().setProvider(new BouncyCastleProvider()).build(new PrivateKeyPasswordFinder(getOwner()).getPassword());
              key = new JcaPEMKeyConverter().setProvider(new BouncyCastleProvider()).getPrivateKey(((PEMEncryptedKeyPair)certOrKeyOrWhatever).decryptKeyPair(decProv).getPrivateKeyInfo());
            }
            else
            {
              // Any other object type aborts the import before importCertData runs, so the store
              // is left unchanged.
              throw new IOException("unsupported object type: "+certOrKeyOrWhatever.getClass().getName());
            }
          }
        }
        catch (PasswordException ex)
        {
          BDialog.error(getOwner(), lex.get("cert.import.privatekey.badpassword"));
          return null;
        }
        finally
        {
          // The parser is closed whatever happens; errors while closing are ignored.
          try { pemPrsr.close(); }
          catch (Exception e) { }
        }
        alias = newFile.getFileName();
        // Strips the extension and its dot, e.g. "server.pem" has length 10 and extension length
        // 3, so substring(0, 6) gives "server".
        alias = alias.substring(0, alias.length() - newFile.getExtension().length() - 1);
        // A file with no objects passes an empty list and a null key on to the subclass.
        importCertData(certs, key, alias);
        // The store is saved only after the subclass has added the data, then the table is
        // reloaded.
        table.mgr.save();
        table.certModel().load();
      }
      catch (EncryptionException ex)
      {
        BDialog.error(getOwner(), lex.get("cert.import.privatekey.badpassword"));
      }
      catch (Exception e)
      {
        CommandUtil.error(this, e);
      }
      return null;
    }
  
    protected abstract void importCertData(Array certs, PrivateKey key, String alias)
      throws Exception;
  }
  
  ////////////////////////////////////////////////////////////////
  // DeleteCommand
  ////////////////////////////////////////////////////////////////
  
  protected class DeleteCommand extends Command
  {
    final BCertsTable table;
    
    public DeleteCommand()
    {
      super(BCertsTable.this, lex, "cert.button.delete");
      table = BCertsTable.this;
    }
  
    public CommandArtifact doInvoke()
    {
      try
      {
        // only delete when the user confirms
        if (4 != BDialog.confirm(table,
          lex.getText("cert.delete.dialog.title"),
          lex.getText("cert.delete.dialog.info"),
          12))
        {
          return null;
        }
        // All aliases are collected before deleting, so the selected row indexes still match their
        // entries; the store then deletes them in one call, is saved and reloaded.
        int[] rows = table.getSelection().getRows();
        String[] aliases = new String[rows.length];
  
        for (int i = 0; i < rows.length; i++)
        {
          aliases[i] = table.certModel().cert(rows[i]).getAlias();
          // Each alias is traced before anything is deleted.
          log.trace("request to delete alias "+aliases[i]);
        }
        table.mgr.deleteEntries(aliases);
        table.mgr.save();
        table.certModel().load();
      }
      catch (Exception e)
      {
        CommandUtil.error(this, e);
      }
      return null;
    }
  }
  
}
