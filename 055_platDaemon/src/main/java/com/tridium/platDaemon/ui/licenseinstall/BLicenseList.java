/*
 * Shows the license files from a daemon session's licenses directory as a list, one row per
 * license for this host, and lets the user add, view and delete them. loadValue stores the session
 * and manager and then has the nested Model rescan the directory. Pasted or dropped files must
 * pass the extension filter and then the Validator before transferFile builds a LicenseSync from
 * the old and new licenses and hands it to the manager. Delete and view run as commands on the
 * current selection. Most calls read the session and manager fields, so they need loadValue to
 * have run first.
 */
package com.tridium.platDaemon.ui.licenseinstall;

import com.tridium.file.types.text.BLicenseFile;
import com.tridium.install.BRemoteDaemonPlatform;
import com.tridium.platDaemon.ui.BDaemonSessionView;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.DaemonFileUtil;
import com.tridium.platform.daemon.message.FileTransferMessage;
import com.tridium.platform.license.BLicenseArchiveFile;
import com.tridium.platform.license.LicenseInfo;
import com.tridium.platform.license.LicenseSync;
import com.tridium.platform.license.PortalLicenseUtil;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.platform.ui.util.ExtPathFilter;
import com.tridium.platform.ui.util.IFilePathFilter;
import com.tridium.sys.license.dom.LicenseDatabase;
import com.tridium.sys.license.dom.VendorLicense;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.util.Properties;

import javax.baja.file.BDirectory;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.file.IFileFilter;
import javax.baja.nre.util.Array;
import javax.baja.security.AuthenticationException;
import javax.baja.space.Mark;
import javax.baja.sys.BObject;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.file.ExtFileFilter;
import javax.baja.ui.list.BList;
import javax.baja.ui.list.ListModel;
import javax.baja.ui.pane.BTextEditorPane;
import javax.baja.ui.transfer.TransferContext;
import javax.baja.ui.transfer.TransferFormat;
import javax.baja.util.Lexicon;

/**
 * BLicenseList
 */
public class BLicenseList
   extends BList
{
  //////////////////////////////////////////////////////////////////////////
  // Generic
  //////////////////////////////////////////////////////////////////////////

  public BLicenseList()
  {
    // The model is installed before anything else because every accessor below casts getModel() to
    // Model.
    setModel(new Model(this));
    validator = new Validator();
    setPasteEnabled(true);

    // Both commands start disabled in their own constructors, so they stay inert until other code
    // enables them.
    deleteCommand = new DeleteFileCommand(this);
    viewCommand = new ViewFileCommand(this);
  }
  
  //////////////////////////////////////////////////////////////////////////
  // Transfer
  //////////////////////////////////////////////////////////////////////////
  
  public CommandArtifact doDelete()
  throws Exception
  {
    // Delete goes through the command so the user sees the confirm dialog before any file is
    // removed.
    deleteCommand.invoke();
    return null;
  }
  
  public CommandArtifact insertTransferData(TransferContext cx)
    throws Exception 
  {
    // Paste reads the global current mark rather than the transfer context, and only its first
    // value is imported.
    Mark mk = Mark.getCurrent();
    
    if(mk != null) 
    {
      BObject[] vals = mk.getValues();
      if (vals[0] instanceof BIFile)
      {
        // The cheap extension check runs first, so the Validator, which can open error dialogs,
        // only sees .license and .lar files.
        if (importFilter.accept((BIFile)vals[0]) && validator.accept((BIFile)vals[0]))
        {
          transferFile((BIFile)vals[0]);
        }
      }
    }
    return null;    
  }
  
  public IFileFilter getValidator()
  {
    return validator;
  }

  public int dragOver(TransferContext cx) 
  {
    // Dragging tests only the extension, not the Validator, so no dialogs pop up while the pointer
    // moves. Full validation waits for the drop.
    if (cx.getEnvelope().supports(TransferFormat.mark))
    {
      Mark mk = (Mark)cx.getEnvelope().getData(TransferFormat.mark);
      if (mk.getValues()[0] instanceof BIFile && importFilter.accept((BIFile)mk.getValues()[0]))
      {
        // copy drop action
        return 16;
      }
    }
    // no drop action
    return 0;
  }

  /**
   * Accept the drop.
   */
  public CommandArtifact drop(TransferContext cx)
    throws Exception
  {
    Mark mk = (Mark)cx.getEnvelope().getData(TransferFormat.mark);
    // Same two-stage check as paste: the extension filter first, then the Validator, on the first
    // marked object.
    if  (mk.getValues()[0] instanceof BIFile && importFilter.accept((BIFile)mk.getValues()[0]) && validator.accept((BIFile)mk.getValues()[0]))
    {
      transferFile((BIFile)mk.getValues()[0]);
    }
    return null;
  }
  
  public Command getDeleteCommand()
  {
    return deleteCommand;
  }

  public Command getViewCommand()
  {
    return viewCommand;
  }
  
  /**
   * Load the model value.
   */
  public void loadValue(BDaemonSession session, BLicenseManager manager)
     throws AuthenticationException
  {
    // Both fields must be set before the model reloads, because Model.loadValue reads list.session
    // and calls getHostId through this list.
    this.manager = manager;
    this.session = session;
    ((Model)getModel()).loadValue();
  }
  
  /**
   * Get the value at the index
   */
  public LicenseInfo getLicenseInfo(int index)
  {
    return ((Model)getModel()).getLicenseInfo(index);
  }
  
  /**
   * Get the file path at the specified index
   */
  public FilePath getFilePath(int index)
  {
    return ((Model)getModel()).getFilePath(index);
  }
  
  /**
   * Get the file name at the specified index
   */
  public String getFileName(int index)
  {
    return ((Model)getModel()).getFileName(index);
  }

  /**
   * Get the file contents for the file at the specified index
   */
  public String getFileContents(int index)
  {
    return ((Model)getModel()).getFileContents(index);
  }

  public BDaemonSession getDaemonSession()
  {
    return this.session;
  }

  public String getHostId()
  {
    return getDaemonSession().getHostProperties().getHostId();
  }
  
  public String getBrandId()
  {
    return ((Model)getModel()).getBrandId();
  }
  
  /**
   * Snapshot of the loaded licenses in row order. It is empty when no rows were loaded.
   */
  public synchronized LicenseInfo[] getLicenses()
     throws Exception
  {
    Model model = (Model)getModel();
    LicenseInfo[] licenses = new LicenseInfo[model.getItemCount()];
    for (int i = 0; i < licenses.length; i++)
    {
      licenses[i] = model.getLicenseInfo(i);
    }
    return licenses;
  }

  public void transferFile(BIFile f)
     throws Exception
  {
    // The file is parsed against this host and brand. The result is compared with the current
    // licenses, and the manager applies the resulting sync.
    LicenseInfo[] newLicenses = PortalLicenseUtil.getLicenseInfo(f, getHostId(), getBrandId());
    LicenseInfo[] oldLicenses = getLicenses();
    LicenseSync sync = PortalLicenseUtil.syncLicenses(getHostId(), oldLicenses, newLicenses);
    manager.sync(sync, null);
  }
  
  /**
   * All selected paths go into one FileTransferMessage, so the deletes are sent as a single
   * transfer. The method returns false when there is no session, when the transfer reports failure
   * or when the connection drops.
   */
  public boolean deleteFiles(int[] selectedIndices) 
     throws AuthenticationException
  {
    try
    {
      if (this.session == null)
      {
        return false;
      }

      FileTransferMessage msg = new FileTransferMessage(this.session.getFileSpace());
      for (int i = 0; i < selectedIndices.length; i++)
      {
        msg.addDelete(((Model)getModel()).getFilePath(selectedIndices[i]));
      }
      if (DaemonFileUtil.transfer(this.session, msg, null, manager))
      {
        // After a successful delete the rows are reloaded, and the selection is cleared because
        // its indices no longer match. The daemon is then told to reload licenses and the platform
        // is asked to reload.
        this.loadValue(session, manager);
        getSelection().deselectAll();
        this.session.sendMessage(new BLicenseManager.ReloadLicenseMessage());
        BRemoteDaemonPlatform.make(session, null).requestReload();
        return true;
      }
    }
    catch (ConnectException e)
    {
    }
    // A ConnectException from the transfer is swallowed and falls through to here as a plain
    // failure.
    return false;
  }  
  
  public boolean deleteFile(int index) 
     throws AuthenticationException
  {
    try
    {
      if (this.session == null)
      {
        return false;
      }
      
      // Single-row form of deleteFiles: it builds one delete message for the row's file path and
      // follows the same reload sequence on success.
      if (DaemonFileUtil.transfer(this.session, FileTransferMessage.makeDelete(((Model)getModel()).getFilePath(index), this.session.getFileSpace()), null, manager))
      {
        this.loadValue(session, manager);
        getSelection().deselectAll();
        this.session.sendMessage(new BLicenseManager.ReloadLicenseMessage());
        BRemoteDaemonPlatform.make(session, null).requestReload();
        return true;
      }
    }
    catch (ConnectException e)
    {
    }
    return false;
  }
  
  /**
   * {@inheritDoc}
   */
  public Type getType()
  {
    return TYPE;
  }
  
  //////////////////////////////////////////////////////////////////////////
  // Class model
  //////////////////////////////////////////////////////////////////////////
  
  public static class Model
    extends ListModel
  {
    /**
     * Rows hold Row objects. brandId stays null until loadValue finds a brand in a license or in
     * brand.properties.
     */
    public Model(BLicenseList list)
    {
      this.list = list;
      rows = new Array(Row.class);
      brandId = null;
    }

    /** Return number of lines. */
    public int getItemCount()
    {
      return rows.size();
    }
    
    /** Return a line from this list. */
    public Object getItem(int i)
    {
      // The label is the license text when its host id matches the session's, otherwise a
      // localized bad-host label that names the vendor.
      String hostId = getLicenseInfo(i).vendorLicense.getHostId();
      if (hostId.equals(list.getHostId()))
      {
        return getLicenseInfo(i).toString();
      }
      else
      {
        return getLexicon().getText("LicenseManager.badHostId.label", new Object[]{getLicenseInfo(i).vendorLicense.getVendor()});	
      }
    }
    
    /** Get the row of the item. */
    public Row getRow(int i)
    {
      return (Row)rows.get(i);
    }
    
    /** Get the file of the item. */
    public BIFile getFile(int i)
    {
      return getRow(i).licenseInfo.file;
    }
    
    /** Get the file name of the item. */
    public String getFileName(int i)
    {
      return getFile(i).getFileName();
    }
    
    /** Get the file path of the item. */
    public FilePath getFilePath(int i)
    {
      return getFile(i).getFilePath();
    }
    
    public LicenseInfo getLicenseInfo(int i)
    {
      return getRow(i).licenseInfo;
    }

    /** Get contents of the file as a string. */
    public String getFileContents(int i)
    {
      // With no session there is nothing to show, so an empty string is returned instead of
      // touching the license.
      if (list.session == null)  {
        return "";
      }
      try
      {
        // Write the license into an in-memory stream.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The vendor license is serialized into memory and decoded with the default charset.
        // Checked exceptions are wrapped in BajaRuntimeException, while runtime ones pass through
        // unchanged.
        getLicenseInfo(i).vendorLicense.save(out);
        return out.toString();
      }
      catch (RuntimeException e)
      {
        throw e;
      }
      catch (Exception e)
      {       
        throw new BajaRuntimeException(e);
      }
    }

    /**
     * Load the model value.
     */
    public void loadValue()
       throws AuthenticationException
    {
      try
      {
        // Rows and brand are reset before reading. If an error stops the scan, the list shows only
        // what was read up to that point, since updateList still runs.
        rows.clear();
        brandId = null;
        BDirectory dir = (BDirectory)list.session.getFileSpace().findFile(LicenseInfo.LICENSES_PATH);
        if (dir != null)
        {
          BIFile[] files = dir.listFiles();
          for (int i = 0; i < files.length; i++)
          {
            // Only BLicenseFile entries are parsed, and any other file in the directory is
            // skipped.
            if (files[i] instanceof BLicenseFile)
            {
              VendorLicense vl = VendorLicense.make(files[i]);
              if (vl.getHostId().equals(list.getHostId()))
              {
                // The first license that carries a brand fixes brandId, and later licenses are
                // kept only if they have no brand or the same one. Example with files A (no
                // brand), B (brand x) and C (brand y) in that order: A is kept and brandId stays
                // null; B is kept and brandId becomes x; C is dropped.
                if (vl.getBrandId() == null || brandId == null || vl.getBrandId().equals(brandId))
                {
                  rows.add(new Row(vl, files[i]));
                  if (brandId == null)
                  {
                	brandId = vl.getBrandId();
                  }
                }
              }
            }
          }
        }
        // If no kept license supplied a brand, brand.id from brand.properties is used. brandId
        // stays null when that file or key is missing.
        if (brandId == null)
        {
          BIFile brandFile = list.session.getFileSpace().findFile(new FilePath("!lib/brand.properties"));
          if (brandFile != null)
          {
            Properties props = new Properties();
            InputStream in = brandFile.getInputStream();
            try
            {
              props.load(in);
              brandId = props.getProperty("brand.id", null);
            }
            finally
            {
              // Close failures are ignored so they cannot discard a brand that was already read.
              try
              {
                in.close();
              }
              catch (Exception e) {}
            }
          }
        }
      }
      catch (AuthenticationException e)
      {
        // AuthenticationException is passed up to the caller. Any other failure is only logged,
        // and the list is still refreshed.
        throw e;
      }
      catch (Exception e)
      {
        BDaemonSessionView.log.error("error loading file list", e);
      }
      updateList();      
    }
    
    public String getBrandId()
    {
      return brandId;
    }

    private Lexicon getLexicon()
    {
      return BDaemonSessionView.TYPE.getModule().getLexicon();
    }
    
    private Array rows;
    private String brandId;
    private final BLicenseList list;
  }
  
  //////////////////////////////////////////////////////////////////////////
  // Private Class Row
  //////////////////////////////////////////////////////////////////////////  
  
  private static class Row
  {
    /**
     * Besides wrapping the license and file, each constructed Row registers its vendor license
     * with the local license database, so every load feeds that database.
     */
    public Row(VendorLicense vl, BIFile file)
       throws Exception
    {
      licenseInfo = new LicenseInfo(vl, file);
      LicenseDatabase.LOCAL_INSTANCE.add(vl);
    }

    public LicenseInfo licenseInfo;
  }

  //////////////////////////////////////////////////////////////////////////
  // Private Class Delete Action
  //////////////////////////////////////////////////////////////////////////  

  private static class DeleteFileCommand extends Command
  {    
    public DeleteFileCommand(BLicenseList list)
    {
      // The label key selects the command's lexicon entries, and the command begins disabled.
      super(list, TYPE.getModule(), "LicenseManager.delete");
      this.list = list;      
      setEnabled(false);
    }
    
    public CommandArtifact doInvoke()
    {
      try
      {
        // The selection is read before the modal confirm. Any error, including from the delete
        // itself, goes to CommandUtil.error instead of propagating.
        int [] selectedIndices = list.getSelectedIndices();
        // 4 is the "yes" answer of the confirm dialog
        if (4 == BDialog.confirm(list, list.getLexicon().getText("LicenseManager.delete.confirmTitle"), list.getLexicon().getText("LicenseManager.delete.confirmMessage")))
        {
          list.deleteFiles(selectedIndices);
        }
      }
      catch (Throwable e) 
      {
          CommandUtil.error(this, e);
      }
      return null;
    }
    private final BLicenseList list;     
  }
  
  //////////////////////////////////////////////////////////////////////////
  // Private Class View Action
  //////////////////////////////////////////////////////////////////////////   
  
  private static class ViewFileCommand extends Command
  {    
    public ViewFileCommand(BLicenseList list)
    {
      super(list, TYPE.getModule(), "LicenseManager.view");
      this.list = list;
      setEnabled(false);
    }
    
    public CommandArtifact doInvoke()
    {
      try
      {
        // Only the single selected index is used. The license text is shown in a message dialog
        // titled with the file name, and failures such as a bad index are reported through
        // CommandUtil.error.
        int selectedIndex = list.getSelectedIndex();
        BDialog.message(list,
                        list.getFileName(selectedIndex),
                        new BTextEditorPane(list.getFileContents(selectedIndex), 20, 80, false));
      }
      catch (Throwable e) 
      {
        CommandUtil.error(this, e);
      }
      return null;
    }
    private final BLicenseList list;     
  }
  
  //////////////////////////////////////////////////////////////////////////
  // Private Class Validator
  //////////////////////////////////////////////////////////////////////////   

  private class Validator
     implements IFileFilter
  {

    /**
     * A .license file is rejected if its host differs, if its brand differs while both brands are
     * known, or if it lacks local workbench access. An archive is rejected if any compatible
     * license lacks access or if none is compatible. Every rejection shows a dialog, other file
     * types are rejected silently, and any exception becomes a LocalizableRuntimeException.
     */
    @Override
    public boolean accept(BIFile file)
    {
      try
      {
        if (file instanceof BLicenseFile)
        {
          LicenseInfo info = new LicenseInfo(file);
          if (!getHostId().equals(info.vendorLicense.getHostId()))
          {
            BDialog.error(BLicenseList.this, getLexicon().getText("LicenseManager.badHostId.title"),
                          getLexicon().getText("LicenseManager.badHostId.message"));
            return false;
          }                
          if ( (getBrandId() != null && info.vendorLicense.getBrandId() != null) && !getBrandId().equals(info.vendorLicense.getBrandId()))
          {
            BDialog.error(BLicenseList.this, getLexicon().getText("LicenseManager.cantChangeBrand.title"),
                          getLexicon().getText("LicenseManager.cantChangeBrand.message", new Object[]{info}));

            return false;
          }
          if (!info.allowsLocalWbAccess())
          {
            BDialog.error(BLicenseList.this, getLexicon().getText("LicenseManager.noAccess.title"),
                          getLexicon().getText("LicenseManager.noAccess.message", new Object[]{file.getFilePath().getBody()}));
            return false;
          }
        }
        else if (file instanceof BLicenseArchiveFile)
        {
          // Example: the current brand is x and the archive's licenses for this host have brands
          // x, none and y. The first two count as accepted, y is skipped silently, and one
          // accepted license lacking access rejects the whole archive.
          VendorLicense[] vls = ((BLicenseArchiveFile)file).getLicenses(getHostId());
          int acceptedFiles = 0;
          for (int i = 0; i < vls.length; i++)
          {
            if (getBrandId() == null || vls[i].getBrandId() == null || getBrandId().equals(vls[i].getBrandId()))
            {
              LicenseInfo info = new LicenseInfo(vls[i], file);                
              if (!info.allowsLocalWbAccess())
              {
                BDialog.error(BLicenseList.this, getLexicon().getText("LicenseManager.noAccess.title"),
                              getLexicon().getText("LicenseManager.noAccess.message", new Object[]{info}));
                return false;
              }
              acceptedFiles++;
            }
          }
          // An archive with no license usable on this host and brand is refused rather than
          // applied as an empty sync.
          if (acceptedFiles == 0)
          {
            BDialog.error(BLicenseList.this, getLexicon().getText("LicenseManager.noHostLicenses.title"), getLexicon().getText("LicenseManager.noHostLicenses.message"));
            return false;
          }
        }
        else
        {
          return false;
        }

        return true;
      }
      catch (Exception e)
      {
        throw new LocalizableRuntimeException("platDaemon", "LicenseManager.addLicenseException", e);
      }
    }

    @Override
    public String getDescription(Context cx)
    {
      return "TODO";
    }   
  }
    
  /**
   * Type registration for this class, returned by getType.
   */
  public static final Type TYPE = Sys.loadType(BLicenseList.class);
  
  public static final FilePath LICENSE_HOME_PATH = new FilePath("!licenses");
  
  /**
   * importFilter accepts both extensions and gates paste, drag and drop. The other three filters
   * each match a single extension.
   */
  public static final IFileFilter importFilter = new ExtFileFilter("TODO", "license,lar");
  public static final IFileFilter filter = new ExtFileFilter("TODO", "license");
  public static final IFileFilter larFilter = new ExtFileFilter("TODO", "lar");
  public static final IFilePathFilter larPathFilter = new ExtPathFilter("lar");
  
  /**
   * The Validator is an inner instance, so it reads this list's current host id and brand at the
   * time each file is checked.
   */
  private Validator validator;
  private Command deleteCommand;
  private Command viewCommand;
  /**
   * Both are null until loadValue runs. While session is null, the delete methods return false and
   * getFileContents returns an empty string.
   */
  private BLicenseManager manager;
  private BDaemonSession session;
}
