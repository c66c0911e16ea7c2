/*
 * Lists the certificate files in the "!certificates" directory of a daemon session's file space,
 * each row pairing the file with a CertificateInfo parsed from it. loadValue must be called before
 * the daemon is touched: it gives the session and a BLicenseManager to the nested Model, which
 * lists the directory, keeps files the certificate filter accepts and refreshes the list. A pasted
 * or dropped certificate is not copied directly; a sync is built from the current certificates
 * plus the new one and handed to the manager. The delete and view commands act on the selection,
 * and deletes go to the daemon as one file transfer followed by a reload.
 */
package com.tridium.platDaemon.ui.licenseinstall;

import com.tridium.platDaemon.ui.BDaemonSessionView;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.DaemonFileUtil;
import com.tridium.platform.daemon.message.FileTransferMessage;
import com.tridium.platform.daemon.message.GetFileMessage;
import com.tridium.platform.license.CertificateInfo;
import com.tridium.platform.license.LicenseSync;
import com.tridium.platform.license.PortalLicenseUtil;
import com.tridium.platform.ui.util.CommandUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ConnectException;

import javax.baja.file.BDirectory;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.file.IFileFilter;
import javax.baja.nre.util.Array;
import javax.baja.security.AuthenticationException;
import javax.baja.space.Mark;
import javax.baja.sys.BObject;
import javax.baja.sys.BajaRuntimeException;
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

public class BCertList
  extends BList
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public BCertList()
  {
    // The model is always a Model created here, which is why the accessors below cast getModel to
    // it.
    super(new Model());
    setPasteEnabled(true);
    deleteCommand = new DeleteFileCommand(this);
    viewCommand = new ViewFileCommand(this);
  }
  
////////////////////////////////////////////////////////////////
// Commands
////////////////////////////////////////////////////////////////

  public CommandArtifact doDelete()
    throws Exception
  {
    // Routes through the delete command so the delete key gets the same confirmation dialog and
    // error reporting as the command itself.
    deleteCommand.invoke();
    return null;
  }

  
////////////////////////////////////////////////////////////////
// Transfer methods
////////////////////////////////////////////////////////////////

  public CommandArtifact insertTransferData(TransferContext cx)
    throws Exception
  {                                                         
    // Paste uses the current global mark, and only its first value is used, and only when it is a
    // file the certificate filter accepts.
    Mark mark = Mark.getCurrent();
    if(mark != null)
    {
      BObject[] data = mark.getValues();
      if (data[0] instanceof BIFile && filter.accept((BIFile)data[0]) && filter.accept((BIFile)data[0]))
        transferFile((BIFile) data[0]);
    }
    return null;
  }  
  
  public int dragOver(TransferContext cx)
  {
    if (cx.getEnvelope().supports(TransferFormat.mark))
    {
      Mark mark = (Mark)cx.getEnvelope().getData(TransferFormat.mark);
      // A drag is accepted with 16 only for a single accepted certificate file in the first mark
      // slot; anything else gives 0.
      if ((mark.getValues()[0] instanceof BIFile) && filter.accept((BIFile)mark.getValues()[0]))
        return 16;
    }
    
    return 0;
  }
  
  public CommandArtifact drop(TransferContext cx)
    throws Exception
  {
    // The envelope format is not checked before the mark is read, unlike in dragOver.
    Mark mark = (Mark)cx.getEnvelope().getData(TransferFormat.mark);
    if ((mark.getValues()[0] instanceof BIFile) && filter.accept((BIFile)mark.getValues()[0]) && filter.accept((BIFile)mark.getValues()[0]))
      transferFile((BIFile)mark.getValues()[0]);
    return null;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public Command             getDeleteCommand()    { return deleteCommand; }
  public Command             getViewCommand()      { return viewCommand; }
  public String              getFileName(int row)  { return ((Model)getModel()).getFileName(row);  }
  public long                getFileSize(int row)  { return ((Model)getModel()).getFileSize(row);  }
  public FilePath            getFilePath(int row)  { return ((Model)getModel()).getFilePath(row);  }

////////////////////////////////////////////////////////////////
// File utilities
////////////////////////////////////////////////////////////////
  
  public void transferFile(BIFile file)
    throws Exception
  {
    // Building CertificateInfo parses the dropped file, so an unreadable certificate throws out of
    // drop or paste before any sync is made.
    CertificateInfo[] addCerts = new CertificateInfo[] { new CertificateInfo(file) };
    LicenseSync sync = PortalLicenseUtil.syncCertificates(getCertificates(), addCerts);
    // The sync goes to the manager stored by the last loadValue call.
    manager.sync(null,sync);
  }
  
  public boolean deleteFiles(int[] files)
    throws AuthenticationException
  {
    if (((Model)getModel()).deleteFiles(files))
    {
      // Selection is cleared after a successful delete because the reload rebuilds the rows, and
      // old indices could then point at other certificates or past the end.
      getSelection().deselectAll();
      return true;
    }
    return false;

  }
  
  public boolean deleteFile(int file)
    throws AuthenticationException
  {
    if (((Model)getModel()).deleteFile(file))
    {
      getSelection().deselectAll();
      return true;
    }
    return false;

  }
  
  public String getFileContents(int row)
  {                                               
    return ((Model)getModel()).getFileContents(row);
  }


////////////////////////////////////////////////////////////////
// ListModel implementation
////////////////////////////////////////////////////////////////

  public void loadValue(BDaemonSession session, final BLicenseManager manager)
    throws AuthenticationException
  {            
    ((Model)getModel()).loadValue(session, manager);
    // The manager is stored only after the model load returns, so an AuthenticationException from
    // the load leaves the earlier manager in place.
    this.manager = manager;
  }
  
  public synchronized CertificateInfo[] getCertificates()
    throws Exception
  {
    Model model = (Model) getModel();
    // A snapshot in row order; its length follows getItemCount at the moment of the call.
    CertificateInfo[] certs = new CertificateInfo[model.getItemCount()];
    for (int i=0; i<certs.length; i++)
    {
      certs[i] = model.getCert(i);
    }
    return certs;      
  }       


////////////////////////////////////////////////////////////////
// Support classes
////////////////////////////////////////////////////////////////
  
  private static class ViewFileCommand
    extends Command
  {
    public ViewFileCommand(BCertList pane)
    {
      super(pane, TYPE.getModule(), "LicenseManager.view");
      certList = pane;
      setEnabled(false);
    }
    
    public CommandArtifact doInvoke()
    {
      try
      {
        // Only the single selected index is shown; any failure, including no selection, is
        // reported through CommandUtil.error instead of propagating.
        int file = certList.getSelectedIndex();
        BDialog.message(certList, certList.getFileName(file), new BTextEditorPane(certList.getFileContents(file), 20, 80, false));
      }
      catch (Throwable e) { CommandUtil.error(this, e); }
      return null;
    }
    private final BCertList certList;
  }

  private static class DeleteFileCommand
    extends Command
  {
    public DeleteFileCommand(BCertList pane)
    {
      super(pane, TYPE.getModule(), "LicenseManager.delete");
      certList = pane;
      setEnabled(false);
    }
    
    public CommandArtifact doInvoke()
    {
      try
      {
        // Indices are captured before the dialog, and the files are deleted only when confirm
        // returns 4.
        int[] files = certList.getSelectedIndices();
        if (4 == 
              BDialog.confirm(
                  certList, 
                  certList.getLexicon().getText("LicenseManager.delete.confirmTitle"), 
                  certList.getLexicon().getText("LicenseManager.delete.confirmMessage")))
          certList.deleteFiles(files);
      }
      catch (Throwable e) { CommandUtil.error(this, e); }
      return null;
    }
    private final BCertList certList;
  }

////////////////////////////////////////////////////////////////
// Support classes
////////////////////////////////////////////////////////////////
  
  private static class Row
  {
    public Row(BIFile file)
      throws Exception
    {
      this.file = file;
      // The certificate is parsed eagerly, so a file that fails to parse throws here, and in
      // loadValue that stops the listing loop with the rows added so far kept.
      cert = new CertificateInfo(file);
    }
    
    public BIFile file;
    public CertificateInfo cert;
  }
 
  public static class Model
    extends ListModel
  {                          
    public int getItemCount()
    {
      return rows.size();
    }

    public Object getItem(int row)            { return getCert(row); }
    public String getFileName(int row)        { return getFile(row).getFileName(); }
    public long getFileSize(int row)          { return getFile(row).getSize(); }
    public FilePath getFilePath(int row)      { return getFile(row).getFilePath(); }
    
    public InputStream getFileContentStream(int row)
        throws AuthenticationException
    {                  
      try {
        // A ConnectException yields null instead of a stream.
        return session.getInputStream(new GetFileMessage(getFilePath(row), session.getFileSpace()));        
      }
      catch (ConnectException e)
      {
        return null;
      }
    }

    public boolean deleteFiles(int[] files)
    throws AuthenticationException
    {
      try {
        if (session == null) return false;
        // All selected deletes travel in one message, so a selection of rows 0 and 2 adds two
        // delete entries, sends a single transfer and reloads once.
        FileTransferMessage ftm = new FileTransferMessage(session.getFileSpace());
        for (int i=0; i<files.length; i++)
        {
          ftm.addDelete(getFilePath(files[i]));
        }
        if (DaemonFileUtil.transfer(session, ftm, null, manager))
        { 
          loadValue(session, manager);
          return true;
        }
        return false;
      }
      catch (ConnectException e) { return false; }
    }

    /**
     * Deletes the file at the given index.
     */
    public boolean deleteFile(int file)
      throws AuthenticationException
    {
      try {
        if (session == null) return false;
        if (DaemonFileUtil.transfer(
            session, 
            FileTransferMessage.makeDelete(getFilePath(file), session.getFileSpace()), 
            null, 
            manager))
        { 
          loadValue(session, manager);
          return true;
        }
        return false;
      }
      catch (ConnectException e) { return false; }
    }
    
    public Row getRow(int row) { return (Row)rows.get(row); }
    public CertificateInfo getCert(int row)     { return getRow(row).cert; }
    public BIFile getFile(int row)             { return getRow(row).file; }
    
    public String getFileContents(int row)
    {
      // Without a session the result is an empty string; otherwise the text comes from the
      // certificate already parsed into memory, written to a buffer and decoded with the platform
      // default charset, not re-read from the daemon.
      if(session == null) 
        return "";

      try
      {                               
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        getCert(row).vendorCertificate.save(o);
        return o.toString();
      }
      catch(RuntimeException e)
      {
        // Runtime exceptions pass through unchanged, while checked ones from save are wrapped in
        // BajaRuntimeException.
        throw e;
      }
      catch(Exception e)
      {
        throw new BajaRuntimeException(e);
      }
    }

    /**
     * Gets list items.
     */
    public void loadValue(BDaemonSession session, BLicenseManager manager)
      throws AuthenticationException
    {            
      this.session = session;
      this.manager = manager;
      try 
      {
        // Rows are cleared before the lookup, so a failed load leaves an empty or partial list
        // instead of the old one.
        rows.clear();
        // A missing directory gives null and an empty list; the result is cast to BDirectory, so
        // any other file type would fail the cast and be logged below.
        BDirectory dir = (BDirectory)session.getFileSpace().findFile(directoryPath);
        if (dir != null)
        {
          BIFile[] files = dir.listFiles();
          for(int i=0; i< files.length; i++)
          {             
            // Only files the shared certificate filter accepts become rows, the same test used for
            // drag and paste.
            if(filter.accept(files[i])) 
            {
              rows.add(new Row(files[i]));
            }
          }
        }
      }
      catch (AuthenticationException e) { throw e; }
      catch (Exception e) { BDaemonSessionView.log.error("error loading file list", e); }
      updateList();
    }
     
    /**
     * Rows live in a typed Array whose component class is the nested Row, resolved once and cached
     * in rowClass.
     */
    private Array rows = new Array(rowClass == null ? (rowClass = classForName("com.tridium.platDaemon.ui.licenseinstall.BCertList$Row")) : rowClass);  
    private FilePath directoryPath = CERTIFICATE_HOME_PATH;
    private BDaemonSession session;
    private BLicenseManager manager;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public final static FilePath CERTIFICATE_HOME_PATH = new FilePath("!certificates");
  /**
   * Files are accepted by the "certificate" extension; the same filter gates loading, dragging,
   * dropping and pasting.
   */
  public final static IFileFilter filter = new ExtFileFilter("TODO", "certificate");
 
  private Command deleteCommand;
  private Command viewCommand;
  /**
   * A separate reference from the Model's own manager; both are set from the same loadValue call,
   * and transferFile uses this one.
   */
  private BLicenseManager manager;

////////////////////////////////////////////////////////////////
// Meta-Data
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCertList.certListClass == null ? (BCertList.certListClass = classForName("com.tridium.platDaemon.ui.licenseinstall.BCertList")) : BCertList.certListClass);
  static Class certListClass;
  static Class rowClass;
  static Class classForName(String s) { try { return Class.forName(s); } catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); } }
  
}
